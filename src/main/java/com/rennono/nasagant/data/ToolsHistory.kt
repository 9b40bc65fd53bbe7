/*
 * Keeps a newest-first history of tool queries, at most 30 entries, as a JSON array string in
 * Prefs. load parses that string and returns an empty list if parsing fails. add reloads the list,
 * drops any entry for the same target, puts the new entry first and saves the result.
 */
package com.rennono.nasagant.data

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object ToolsHistory {
    private const val KEY = "toolsQueryHistory"
    private const val MAX = 30

    fun load(context: Context): List<ToolHistoryEntry> {
        val raw = Prefs.get(context, KEY, "")
        if (raw.isEmpty()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val tool = o.optString("t", "")
                val target = o.optString("g", "")
                val ts = o.optLong("s", 0)
                // Entries missing a tool or target are skipped; a missing timestamp becomes 0 and
                // sorts last.
                if (tool.isEmpty() || target.isEmpty()) null
                else ToolHistoryEntry(tool, target, ts)
            }.sortedByDescending { it.ts }
        } catch (_: Exception) { emptyList() }
    }

    fun add(context: Context, tool: String, target: String): List<ToolHistoryEntry> {
        // Entries are matched only by target, so querying a target again with a different tool
        // replaces its old entry.
        val list = load(context).filterNot { it.target == target }.toMutableList()
        list.add(0, ToolHistoryEntry(tool, target, System.currentTimeMillis()))
        // Because the new entry is at index 0, trimming from the tail drops the oldest entries.
        while (list.size > MAX) list.removeAt(list.size - 1)
        persist(context, list)
        return list
    }

    fun clear(context: Context) {
        persist(context, emptyList())
    }

    private fun persist(ctx: Context, list: List<ToolHistoryEntry>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("t", it.tool).put("g", it.target).put("s", it.ts))
        }
        Prefs.set(ctx, KEY, arr.toString())
    }
}
