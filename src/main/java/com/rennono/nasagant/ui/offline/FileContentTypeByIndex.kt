/*
 * Wraps an item-to-content-type function so it can be looked up by list index.
 */
package com.rennono.nasagant.ui.offline

private class FileContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
