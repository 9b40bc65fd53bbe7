package com.rennono.nasagant.ui.offline

/**
 * Maps every argument to null, whatever it is passed.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
