package com.rennono.nasagant.ui.tv

/**
 * Ignores its argument and always returns null, whatever the item.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
