/*
 * Adapts a key function that takes an item into one that takes an index into items.
 */
package com.rennono.nasagant.ui.tv

import org.json.JSONObject

// 按下标取条目并计算其 key
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
