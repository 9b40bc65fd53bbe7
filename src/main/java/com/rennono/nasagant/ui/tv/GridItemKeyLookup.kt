/*
 * Maps an index to key(items[index]); out-of-range indices throw.
 */
package com.rennono.nasagant.ui.tv

internal class GridItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
