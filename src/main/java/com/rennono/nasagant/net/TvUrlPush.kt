/*
 * Moves a link from the phone to the TV bound to the same account. pushToTv posts the account uid
 * and URL as JSON on the IO dispatcher and returns null on success or a user-facing message on
 * failure. pollLatest asks for records after the id saved under "tvLastPushId", saves the server's
 * lastId and returns the last non-empty URL; any failure yields null.
 */
package com.rennono.nasagant.net

import android.content.Context
import com.rennono.nasagant.App
import com.rennono.nasagant.data.Prefs
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 链接推送到鸿蒙电视：手机端把链接 POST 到 push_sync；电视端轮询最新记录。
 */
object TvUrlPush {

    private const val ENDPOINT =
        "https://sync.example/hw_auth/push_sync_android.php"
    private const val API_KEY = "YOUR_API_KEY"

    /** 手机：推送链接到账号已绑定的鸿蒙端。成功返回 null，否则返回错误原因（展示给用户）。 */
    suspend fun pushToTv(ctx: Context, url: String): String? =
        withContext(Dispatchers.IO) {
            // Any exception from PushRepo.accountUid becomes the "not ready" message instead of
            // propagating.
            val harmonyUid = runCatching { PushRepo.accountUid(ctx) }.getOrElse {
                return@withContext "账号标识未就绪，请稍后重试"
            }
            if (harmonyUid.isEmpty()) return@withContext "尚未绑定账号，请先在「我的」页绑定"
            val body = JSONObject()
                .put("harmonyUid", harmonyUid)
                .put("url", url)
                .toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            // Covers the network call and JSON parsing, so a non-JSON reply also ends as the
            // network-error message.
            runCatching {
                val req = Request.Builder()
                    .url("$ENDPOINT?action=tvurl_push")
                    .header("X-Api-Key", API_KEY)
                    .post(body)
                    .build()
                App.okHttp.newCall(req).execute().use { r ->
                    val text = r.body?.string() ?: return@withContext "服务器无响应"
                    val o = JSONObject(text)
                    // Only code 0 means success; otherwise the server's msg is shown, with a fixed
                    // fallback.
                    if (o.optInt("code") == 0) null
                    else o.optString("msg", "推送失败")
                }
            }.getOrElse { "网络异常，推送失败" }
        }

    /**
     * 电视：拉取 id > 上次消费 id 的推送，返回最新一条的链接（没有新推送返回 null）。
     * 成功后把 lastId 持久化。
     */
    suspend fun pollLatest(ctx: Context): String? = withContext(Dispatchers.IO) {
        val uid = runCatching { UniqueCode.deviceUid(ctx) }.getOrElse { return@withContext null }
        if (uid.isEmpty()) return@withContext null
        val app = ctx.applicationContext
        // A missing or non-numeric stored value becomes 0, so the first poll asks for every
        // record.
        var lastId = Prefs.get(app, "tvLastPushId", "0").toIntOrNull() ?: 0
        val body = runCatching {
            val url = "$ENDPOINT?action=tvurl_pull" +
                "&uid=${URLEncoder.encode(uid, "UTF-8")}&afterId=$lastId"
            val req = Request.Builder().url(url).header("X-Api-Key", API_KEY).get().build()
            App.okHttp.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                r.body?.string() ?: return@withContext null
            }
        }.getOrElse { return@withContext null }
        val o = runCatching { JSONObject(body) }.getOrElse { return@withContext null }
        if (o.optInt("code") != 0) return@withContext null
        // The cursor is saved before the list is read; stored 5 and reply lastId 8 saves "8" even
        // if "list" is missing.
        val newLast = o.optInt("lastId", lastId)
        if (newLast != lastId) Prefs.set(app, "tvLastPushId", newLast.toString())
        val list = o.optJSONArray("list") ?: return@withContext null
        // 取列表中最后一个非空链接
        var latestUrl: String? = null
        // Each non-empty url overwrites the previous one, so the last in array order wins; all
        // empty gives null.
        for (i in 0 until list.length()) {
            val u = list.optJSONObject(i)?.optString("url", "").orEmpty()
            if (u.isNotEmpty()) latestUrl = u
        }
        latestUrl
    }
}
