/*
 * Turns an item-to-key function into a key lookup by list index.
 */
package com.rennono.nasagant.ui.offline

private class FileItemKeyByIndex(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
