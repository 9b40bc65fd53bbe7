/*
 * Adapts a content-type function that takes an item into one that takes an index into items.
 */
package com.rennono.nasagant.ui.tv

import org.json.JSONObject

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
