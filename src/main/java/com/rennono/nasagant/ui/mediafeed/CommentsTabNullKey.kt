package com.rennono.nasagant.ui.mediafeed

/**
 * Key function that returns null for every item, whatever it holds.
 */
internal object CommentsTabNullKey : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Any? = null
}
