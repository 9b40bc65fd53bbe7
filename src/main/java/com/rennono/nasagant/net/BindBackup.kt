package com.rennono.nasagant.net

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.UniqueCode.BindHistoryItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * 绑定码备份（Android 10 / API 29 及以上生效，更低版本不读写）。
 *
 * 把绑定记录（鸿蒙账号 uid + 绑定码，可有多条）存到
 * {@code Documents/NAS助手/bind_backup.json}
 * （MediaStore Files.getContentUri("external") 走 relative_path）。
 */
object BindBackup {

    private const val REL_PATH = "Documents/NAS助手"
    private const val FILE_NAME = "bind_backup.json"

    /** 把"服务器还原历史 + 本地当前绑定"快照为可写入的列表（当前绑定缺 uid/code 或 uid 已在历史中则不加入）。 */
    suspend fun snapshot(context: Context, serverHistory: List<BindHistoryItem>): List<BindHistoryItem> {
        // This copy keeps the caller's list unmodified.
        val list = serverHistory.toMutableList()
        if (UniqueCode.isBound(context)) {
            val uid = Prefs.get(context, "harmonyUid", "").ifEmpty { PushRepo.accountUid(context) }
            val code = UniqueCode.currentCode(context)
            // The server entry wins for a uid that is already listed. The local binding is only
            // prepended when its uid is new.
            if (uid.isNotEmpty() && code.isNotEmpty() && list.none { it.harmonyUid == uid }) {
                list.add(0, BindHistoryItem(uid, code, System.currentTimeMillis()))
            }
        }
        return list
    }

    /** 写入备份文件（已存在则覆写）。低版本 / 失败静默。 */
    fun save(context: Context, items: List<BindHistoryItem>) {
        // RELATIVE_PATH exists only from API 29. An empty list returns early, so an existing
        // backup is never overwritten with nothing.
        if (Build.VERSION.SDK_INT < 29 || items.isEmpty()) return
        try {
            val arr = JSONArray()
            // boundAt is stored in seconds, and restore multiplies by 1000, so milliseconds are
            // lost: 12345 becomes 12, then 12000.
            items.forEach { arr.put(JSONObject().put("harmonyUid", it.harmonyUid).put("code", it.code).put("boundAt", it.boundAt / 1000)) }
            val json = JSONObject().put("list", arr).toString()
            val resolver = context.contentResolver
            val collection = MediaStore.Files.getContentUri("external")
            // 已存在 → 直接以 "wt" 覆写同一条；不存在 → 新建
            val uri: Uri = findFileUri(resolver) ?: run {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, FILE_NAME)
                    put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, REL_PATH)
                }
                // If insert returns null, nothing is written.
                resolver.insert(collection, values) ?: return
            }
            // "wt" truncates the file, so a shorter JSON leaves no trailing bytes from the old
            // content.
            resolver.openOutputStream(uri, "wt")?.use { it.write(json.toByteArray(Charsets.UTF_8)); it.flush() }
        } catch (_: Exception) {
            // 权限/磁盘等异常不影响主流程
        }
    }

    /** 读回备份文件。低版本 / 失败 → 空列表。 */
    fun restore(context: Context): List<BindHistoryItem> {
        if (Build.VERSION.SDK_INT < 29) return emptyList()
        return try {
            val resolver = context.contentResolver
            val uri = findFileUri(resolver) ?: return emptyList()
            val text = resolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: return emptyList()
            val arr = JSONObject(text).optJSONArray("list") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    val uid = it.optString("harmonyUid", ""); val code = it.optString("code", "")
                    // A missing boundAt becomes 0. Entries lacking uid or code are dropped, while
                    // any parse error empties the whole result.
                    if (uid.isNotEmpty() && code.isNotEmpty()) BindHistoryItem(uid, code, it.optLong("boundAt", 0) * 1000) else null
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /** 在 Documents/NAS助手/ 下按 DISPLAY_NAME 查备份文件 uri；没有 → null。 */
    private fun findFileUri(resolver: ContentResolver): Uri? {
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(MediaStore.MediaColumns._ID)
        val selection = "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=?"
        // MediaStore stores RELATIVE_PATH ending in "/", so the lookup must include the slash or
        // it matches nothing.
        resolver.query(collection, projection, selection, arrayOf("$REL_PATH/", FILE_NAME), null)?.use { c ->
            if (c.moveToFirst()) return ContentUris.withAppendedId(collection, c.getLong(0))
        }
        return null
    }
}
