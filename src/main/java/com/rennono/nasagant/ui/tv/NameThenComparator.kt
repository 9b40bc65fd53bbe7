/*
 * Wraps another entry comparator and breaks its ties by name.
 */
package com.rennono.nasagant.ui.tv

import java.util.Comparator
import kotlin.comparisons.compareValues
import org.json.JSONObject

// 次要条件：前一条件相等时按名称升序兜底
internal class NameThenComparator(private val previous: Comparator<JSONObject>) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val r = previous.compare(a, b)
        // Names compare with String.compareTo, so the order is case-sensitive: "B" sorts before
        // "a".
        return if (r != 0) r else compareValues(a.optString("name"), b.optString("name"))
    }
}
