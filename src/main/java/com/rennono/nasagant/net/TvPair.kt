/*
 * Relays TV setup through a remote HTTP endpoint. The TV registers a short pair code with create,
 * shows it as a QR link built by qrContent, polls status until a payload arrives, and then calls
 * ack. The phone scans that QR, pulls the code out with parsePairCode, and sends its stored server
 * settings and profile with push. Every network call runs on Dispatchers.IO and sends the same
 * X-Api-Key header. Each call reads a JSON reply where code 0 means success, and turns any
 * exception into a null, a message or Waiting instead of throwing.
 */
package com.rennono.nasagant.net

import android.content.Context
import android.net.Uri
import com.rennono.nasagant.App
import com.rennono.nasagant.data.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 鸿蒙端"扫码配置TV"的服务器中转：手机 push / TV create→status→ack。 */
object TvPair {
    private const val ENDPOINT = "https://tvpair-host.example/hw_auth/tv_pair.php"
    private const val API_KEY = "YOUR_API_KEY"
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /** 从扫描到的二维码文本里提取 pair；不是本站的 tv_pair 链接返回 null。 */
    fun parsePairCode(text: String): String? {
        val t = text.trim()
        // A cheap prefix check rejects plain text before Uri parsing; "https" links also pass it.
        if (!t.startsWith("http")) return null
        return try {
            val uri = Uri.parse(t)
            // Host and path use substring matches, so any host whose name contains the site name
            // is accepted.
            if (!(uri.host ?: "").contains("tvpair-host.example")) return null
            if (!(uri.path ?: "").contains("tv_pair.php")) return null
            val p = uri.getQueryParameter("pair") ?: ""
            // The code must be 1 to 16 ASCII letters or digits. For example, pair=AB12 returns
            // "AB12", while a missing parameter becomes "", fails the match and gives null.
            if (p.matches(Regex("^[A-Za-z0-9]{1,16}$"))) p else null
        } catch (e: Exception) {
            null
        }
    }

    /** 生成 TV 端二维码内容。 */
    fun qrContent(pair: String): String = "$ENDPOINT?pair=$pair"

    /**
     * Mirrors the payload object that push writes. jellyfinServerUrl defaults to "" so the type
     * can be built without it.
     */
    data class TvPayload(
        val serverUrl: String,
        val webdavUrl: String,
        val navLinks: String,
        val nickname: String,
        val avatar: String,
        val jellyfinServerUrl: String = ""
    )

    /**
     * Result of one status poll: Waiting means poll again, Ready carries the config, and Failed
     * carries a message to show.
     */
    sealed class Status {
        object Waiting : Status()
        data class Ready(val payload: TvPayload) : Status()
        data class Failed(val msg: String) : Status()
    }

    /** 手机端：把当前服务器配置 + 登录信息推送到服务器，供该 pair 的 TV 拉取。 */
    suspend fun push(context: Context, pair: String): String? = withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("serverUrl", Prefs.serverUrl(context))
                put("webdavUrl", Prefs.get(context, "webdavUrl", ""))
                put("jellyfinServerUrl", Prefs.jellyfinUrl(context))
                put("navLinks", Prefs.get(context, "navLinks", ""))
                val avatar = ProfileSync.avatarForPairPush(context)
                put("nickname", ProfileSync.cachedNickname(context))
                // The avatar is sent only when it is at most 48,000 characters long. A longer one
                // is left out, and status then reads it as "".
                if (avatar.length <= 48_000) put("avatar", avatar)
            }
            val body = JSONObject().apply {
                put("pair", pair)
                put("payload", payload)
            }
            // An error while fetching the uid becomes "", so the push still goes out, just without
            // harmonyUid.
            val uid = try { PushRepo.accountUid(context) } catch (e: Exception) { "" }
            if (uid.isNotEmpty()) body.put("harmonyUid", uid)
            val req = Request.Builder()
                .url("$ENDPOINT?action=push")
                .header("X-Api-Key", API_KEY)
                .post(body.toString().toRequestBody(JSON_TYPE))
                .build()
            App.okHttp.newCall(req).execute().use { r ->
                val text = r.body?.string() ?: return@use "服务器无响应"
                val j = JSONObject(text)
                // Returns null on success and a message otherwise. A reply with no code field
                // reads as 0 through optInt and so counts as success.
                if (j.optInt("code") == 0) null else j.optString("msg", "推送失败")
            }
        } catch (e: Exception) {
            "网络异常，推送失败"
        }
    }

    /** TV 端：向服务器注册一个新配对码，返回短码（失败为 null）。 */
    suspend fun create(context: Context): String? = withContext(Dispatchers.IO) {
        try {
            // The request body carries only the device uid from UniqueCode.
            val body = JSONObject().put("uid", UniqueCode.deviceUid(context))
            val req = Request.Builder()
                .url("$ENDPOINT?action=create")
                .header("X-Api-Key", API_KEY)
                .post(body.toString().toRequestBody(JSON_TYPE))
                .build()
            App.okHttp.newCall(req).execute().use { r ->
                val text = r.body?.string() ?: return@use null
                val j = JSONObject(text)
                if (j.optInt("code") == 0) {
                    // An empty pair in a successful reply becomes null, so callers cannot tell it
                    // apart from a failure.
                    j.optString("pair", "").ifEmpty { null }
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * TV 端确认：通知服务器消费该 pair，返回服务器给出的 consumed（失败为 null）。
     */
    suspend fun ack(pair: String): Boolean? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$ENDPOINT?action=ack&pair=$pair")
                .header("X-Api-Key", API_KEY)
                .get()
                .build()
            App.okHttp.newCall(req).execute().use { r ->
                val text = r.body?.string() ?: return@use null
                val j = JSONObject(text)
                // The result is null unless code is 0 and consumed is present, so null means
                // "unknown" and is distinct from false.
                if (j.optInt("code") == 0 && j.has("consumed")) j.optBoolean("consumed") else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /** TV 端轮询：配置未到（code=0 且 ready=false）返回 Waiting。 */
    suspend fun status(pair: String): Status = withContext(Dispatchers.IO) {
        // A caught exception, including one from malformed JSON, yields Waiting, so polling
        // continues.
        try {
            val req = Request.Builder()
                .url("$ENDPOINT?action=status&pair=$pair")
                .header("X-Api-Key", API_KEY)
                .get()
                .build()
            App.okHttp.newCall(req).execute().use { r ->
                val text = r.body?.string() ?: return@withContext Status.Failed("服务器无响应")
                val j = JSONObject(text)
                when (j.optInt("code")) {
                    0 -> {
                        // A missing ready field reads as false, so the reply is treated as still
                        // waiting.
                        if (!j.optBoolean("ready")) return@withContext Status.Waiting
                        val p = j.optJSONObject("payload")
                            ?: return@withContext Status.Failed("配置数据格式有误")
                        Status.Ready(
                            TvPayload(
                                serverUrl = p.optString("serverUrl", ""),
                                webdavUrl = p.optString("webdavUrl", ""),
                                jellyfinServerUrl = p.optString("jellyfinServerUrl", ""),
                                navLinks = p.optString("navLinks", ""),
                                nickname = p.optString("nickname", ""),
                                avatar = p.optString("avatar", ""),
                            )
                        )
                    }
                    // Code 7 always gets the fixed expiry message and ignores any msg the server
                    // sent.
                    7 -> Status.Failed("配对码已过期，请重新生成")
                    else -> Status.Failed(j.optString("msg", "配对失败"))
                }
            }
        } catch (e: Exception) {
            // 网络抖动不算失败，让轮询继续
            Status.Waiting
        }
    }
}
