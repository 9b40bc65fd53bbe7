/*
 * Stores exactly COUNT name/url shortcut pairs as one JSON array string in Prefs. load overlays
 * the stored entries it can parse onto blank slots, so it always returns COUNT items; save pads or
 * truncates to COUNT before writing.
 */
package com.rennono.nasagant.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Twelve editable shortcut links. Persisted as one JSON-array-encoded string
 *  in Prefs under [KEY]. A blank stored string gives 12 unnamed blank
 *  placeholders. */
data class NavLink(val name: String, val url: String)

object NavLinks {
    private const val KEY = "navLinks"
    const val COUNT = 12
    val DEFAULT_NAMES = List(COUNT) { "" }

    fun raw(context: Context): String = Prefs.get(context, KEY, "")

    fun load(context: Context): List<NavLink> {
        val out = List(COUNT) { NavLink(DEFAULT_NAMES[it], "") }.toMutableList()
        val s = raw(context)
        if (s.isEmpty()) return out
        try {
            val arr = JSONArray(s)
            for (i in 0 until minOf(COUNT, arr.length())) {
                // A non-object entry leaves that slot blank, and entries past COUNT are never
                // read.
                val obj = arr.optJSONObject(i) ?: continue
                val name = obj.optString("name", "").ifEmpty { DEFAULT_NAMES[i] }
                val url = obj.optString("url", "")
                out[i] = NavLink(name, url)
            }
        } catch (_: Exception) {}
        return out
    }

    fun save(context: Context, items: List<NavLink>) {
        val arr = JSONArray()
        for (i in 0 until COUNT) {
            // Missing positions are written as blank entries, so a list of 3 items still saves 12.
            val item = items.getOrNull(i) ?: NavLink(DEFAULT_NAMES[i], "")
            arr.put(JSONObject().put("name", item.name).put("url", item.url))
        }
        Prefs.set(context, KEY, arr.toString())
    }
}
