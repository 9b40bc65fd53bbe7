/*
 * Maps an index to contentType(items[index]); out-of-range indices throw.
 */
package com.rennono.nasagant.ui.tv

internal class GridItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
