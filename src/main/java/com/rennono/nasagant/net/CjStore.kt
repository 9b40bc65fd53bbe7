/*
 * Keeps a newest-first list of decoded entries as observable Compose state and mirrors every
 * change into Prefs as a JSON array. The list is loaded once when the object is first used. add
 * and remove build a new list and hand it to save, which updates the state before writing.
 * syncFromCloud decodes account messages newer than the latest local entry in creation order, so
 * the newest ends up first. flashedKey lives only in memory.
 */
package com.rennono.nasagant.net

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.rennono.nasagant.App
import com.rennono.nasagant.data.Prefs
import org.json.JSONArray
import org.json.JSONObject

/** 宸极验证码解码记录：最新在前，存于 Prefs（cjDecodedJson），Compose 可观察。 */
object CjStore {
    var entries by mutableStateOf(load())
        private set

    /** 已闪烁提示过的记录 key，避免同一条重复闪烁。 */
    var flashedKey: String = ""
        private set

    /**
     * The key changes whenever the same raw code is decoded again with a new decodedAt, so a
     * replaced entry can flash again.
     */
    fun entryKey(entry: CjDecodedEntry): String = "${entry.raw}_${entry.decodedAt}"

    fun markFlashed(key: String) {
        flashedKey = key
    }

    /** 加到最前；同一验证码的旧记录被替换。 */
    fun add(entry: CjDecodedEntry) {
        save(listOf(entry) + entries.filter { it.raw != entry.raw })
    }

    fun remove(entry: CjDecodedEntry) {
        save(entries.filter { it != entry })
    }

    /** 从账号的云端推送消息中取出比本地最新记录更新的宸极验证码，解码后存入。 */
    suspend fun syncFromCloud(context: Context) {
        val uid = PushRepo.accountUid(context)
        if (uid.isEmpty()) return
        // Message createdAt is in seconds and decodedAt in milliseconds, hence the * 1000; with no
        // entries newest is 0 and every message qualifies.
        val newest = entries.maxOfOrNull { it.decodedAt } ?: 0L
        PushRepo.listMessages(context, uid)
            .filter { it.createdAt * 1000 > newest }
            .sortedBy { it.createdAt }
            .forEach { m -> CjCode.decodeCjEntry(m.message)?.let { add(it.copy(decodedAt = m.createdAt * 1000)) } }
    }

    private fun load(): List<CjDecodedEntry> = try {
        val arr = JSONArray(Prefs.get(App.instance, Prefs.KEY_CJ_DECODED, "[]"))
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { CjDecodedEntry(it.optString("raw"), it.optString("decoded"), it.optLong("decodedAt")) }
        }
    } catch (_: Exception) {
        emptyList()
    }

    private fun save(list: List<CjDecodedEntry>) {
        entries = list
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("raw", it.raw).put("decoded", it.decoded).put("decodedAt", it.decodedAt)) }
        Prefs.set(App.instance, Prefs.KEY_CJ_DECODED, arr.toString())
    }
}
