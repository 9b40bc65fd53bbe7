/*
 * Content-type function that returns null for any item, giving every item the same type.
 */
package com.rennono.nasagant.ui.tv

internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
