/*
 * Orders entries whose is_dir is true before those without it.
 */
package com.rennono.nasagant.ui.tv

import java.util.Comparator
import org.json.JSONObject

// 第一条件：目录在前
internal class DirFirstComparator : Comparator<JSONObject> {
    /**
     * The operands are swapped so that true sorts first.
     */
    override fun compare(a: JSONObject, b: JSONObject) = b.optBoolean("is_dir").compareTo(a.optBoolean("is_dir"))
}
