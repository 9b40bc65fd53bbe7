/*
 * Resolves a stable per-device uid and uses it with one HTTP endpoint, chosen by an action query
 * parameter, to fetch, bind and unbind a device code and to list or delete bind history. Each
 * network method switches to Dispatchers.IO and runs a blocking call on the shared App.okHttp
 * client, so callers must use a coroutine. State is shared through Prefs: deviceUid holds the uid,
 * while serverUserCode, serverUserCodeUid and serverUserCodeBound cache the last issued code, its
 * uid and the bound flag. fetchAndCache, bind and unbind write those keys, and currentCode and
 * ensureCode read them, falling back to Prefs.clubUserCode. Failures are not thrown to the caller;
 * they become fallback codes, empty lists, false or a BindResult with a message.
 */
package com.rennono.nasagant.net

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.rennono.nasagant.App
import com.rennono.nasagant.data.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder

/**
 * 唯一码：按本机设备 uid 从后端推送同步接口获取设备码，
 * 并支持与鸿蒙端绑定、解绑，以及查询/删除绑定历史（响应为 JSON）。
 */
object UniqueCode {
    /**
     * Sent as the X-Api-Key header on every request below.
     */
    private const val API_KEY = "YOUR_API_KEY"
    private const val ENDPOINT =
        "https://sync.example/hw_auth/push_sync_android.php"
    /**
     * Content type for the JSON bodies posted by bind, unbind and deleteBindHistory.
     */
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * 返回本机设备 uid。
     * 优先已存的 deviceUid → 服务端 serverUserCodeUid → ANDROID_ID（加 ad_ 前缀）
     * → 随机 16 位 hex 兜底。确定后存到 deviceUid。
     */
    fun deviceUid(context: Context): String {
        // A stored uid wins, so once any branch below has saved one, later calls return the same
        // value.
        val myUid = Prefs.get(context, "deviceUid", "")
        if (myUid.isNotEmpty()) return myUid
        // A server uid is copied into deviceUid so that the next call takes the first branch.
        val serverUid = Prefs.get(context, "serverUserCodeUid", "")
        if (serverUid.isNotEmpty()) {
            Prefs.set(context, "deviceUid", serverUid)
            return serverUid
        }
        // An exception or a null from the secure settings lookup becomes an empty string, which
        // fails the regex below and takes the random branch.
        val androidId = try {
            @SuppressLint("HardwareIds")
            val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: ""
            id
        } catch (e: Exception) {
            ""
        }
        // Only 1 to 120 letters, digits, underscores or hyphens pass. An ANDROID_ID of "abc123"
        // yields "ad_abc123", while an empty one yields "ad_" plus 16 random lowercase hex
        // characters, 19 characters in all.
        val key = if (androidId.matches(Regex("^[A-Za-z0-9_-]{1,120}$")))
            "ad_$androidId"
        else
            "ad_" + (1..16).map { "0123456789abcdef".random() }.joinToString("")
        // Saving the random key keeps it from changing on the next call.
        Prefs.set(context, "deviceUid", key)
        return key
    }

    /** 是否已绑定鸿蒙端。 */
    fun isBound(context: Context): Boolean =
        Prefs.get(context, "serverUserCodeBound", "") == "1"

    /** 当前展示/复制用的设备码：服务端为本机 uid 下发过的码优先，否则用 Prefs.clubUserCode。 */
    fun currentCode(context: Context): String {
        val uid = deviceUid(context)
        // The cached server code is used only when it was issued for this same uid, so a code
        // cached under another uid is ignored.
        if (uid.isNotEmpty() &&
            Prefs.get(context, "serverUserCodeUid", "") == uid
        ) {
            val serverCode = Prefs.get(context, "serverUserCode", "")
            if (serverCode.isNotEmpty()) return serverCode
        }
        return Prefs.clubUserCode(context)
    }

    /**
     * 确保拿到当前 uid 的设备码：未绑定且已有缓存时直接用缓存，否则调 fetchAndCache 拉取；
     * 拉取失败时回退到缓存或 clubUserCode。在 IO 调度器上执行。
     */
    suspend fun ensureCode(context: Context): String = withContext(Dispatchers.IO) {
        val uid = deviceUid(context)
        if (uid.isEmpty()) return@withContext Prefs.clubUserCode(context)
        val cachedUid = Prefs.get(context, "serverUserCodeUid", "")
        // With a matching cache and bound not "1", the cached code returns without a request. When
        // bound is "1", the server is asked again, and the cache serves only as the fallback if
        // fetchAndCache returns null.
        val cached = if (cachedUid == uid) Prefs.get(context, "serverUserCode", "") else ""
        // 未绑定且已有缓存：直接复用
        if (cached.isNotEmpty() && !isBound(context)) return@withContext cached
        // 其余情况（已绑定或无缓存）向服务端拉取
        fetchAndCache(context, uid) ?: cached.ifEmpty { Prefs.clubUserCode(context) }
    }

    /**
     * 绑定结果：[ok]=true 时 [code] 为服务端下发的设备码；失败时 [reason] 为提示文案。
     */
    data class BindResult(val ok: Boolean, val code: String, val reason: String)

    /**
     * 把鸿蒙端的身份码 [harmonyCode] 与本机 uid 一起提交给服务端进行绑定。
     * 成功时落盘新码并置 bound=1。在 IO 调度器上执行。
     */
    suspend fun bind(context: Context, harmonyCode: String): BindResult =
        withContext(Dispatchers.IO) {
            val uid = deviceUid(context)
            if (uid.isEmpty()) return@withContext BindResult(false, "", "设备标识未就绪，请稍后重试")
            /**
             * The uid and harmony code go in a JSON body rather than in the query string.
             */
            val body = JSONObject().apply {
                put("uid", uid)
                put("code", harmonyCode)
            }.toString()
            try {
                val req = Request.Builder()
                    .url("$ENDPOINT?action=bind")
                    .header("X-Api-Key", API_KEY)
                    .post(body.toRequestBody(JSON_TYPE))
                    .build()
                // use closes the response on every path, including the early returns out of
                // withContext inside it.
                App.okHttp.newCall(req).execute().use { resp ->
                    // 非 2xx 时也可能带 JSON 错误体，读出来按 code 映射原因；读不到响应体才回退"检查网络"。
                    val text: String? = try { resp.body?.string() } catch (e: Exception) { null }
                    // An empty or unreadable body gives the network message whatever the status
                    // code is.
                    if (text.isNullOrEmpty()) {
                        return@withContext BindResult(false, "", "绑定失败，请检查网络")
                    }
                    // If the body is not JSON, the status picks the message: a non-2xx status
                    // reads as a network problem, and a 2xx status as a retry.
                    val json = try { JSONObject(text) } catch (e: Exception) { null }
                        ?: // 连 JSON 都不是：若非 2xx 只能当网络/服务异常，否则按"重试"兜底
                        return@withContext if (!resp.isSuccessful)
                            BindResult(false, "", "绑定失败，请检查网络")
                        else BindResult(false, "", "绑定失败，请稍后重试")
                    // optInt gives 0 when "code" is absent, so such a body enters the success
                    // branch and fails there only if pushCode is empty.
                    return@withContext when (json.optInt("code")) {
                        0 -> {
                            val push = json.optString("pushCode", "")
                            if (push.isEmpty()) BindResult(false, "", "绑定失败，请稍后重试")
                            else {
                                // Writing the code, its uid and bound=1 together makes currentCode
                                // return this code, and ensureCode will refresh from the server on
                                // later calls.
                                Prefs.set(context, "serverUserCode", push)
                                Prefs.set(context, "serverUserCodeUid", uid)
                                Prefs.set(context, "serverUserCodeBound", "1")
                                // 清空本地记录的 harmonyUid
                                Prefs.set(context, "harmonyUid", "")
                                BindResult(true, push, "")
                            }
                        }
                        // Codes 3, 4 and 5 map to specific messages, and any other nonzero code
                        // gives the generic retry message.
                        3 -> BindResult(false, "", "身份码格式不正确（4-20位英文字母或数字）")
                        4 -> BindResult(false, "", "身份码不存在，请核对鸿蒙端个人信息页的身份码")
                        5 -> BindResult(false, "", "账号服务暂不可用，请稍后重试")
                        else -> BindResult(false, "", "绑定失败，请稍后重试")
                    }
                }
            } catch (e: Exception) {
                // Exceptions from building or executing the request end here with the network
                // message.
                BindResult(false, "", "绑定失败，请检查网络")
            }
        }

    /**
     * 取消绑定：服务端返回新的设备码后落盘，并置 bound=0、清空 harmonyUid。
     * 失败时返回 currentCode。在 IO 调度器上执行。
     */
    suspend fun unbind(context: Context): String = withContext(Dispatchers.IO) {
        val uid = deviceUid(context)
        if (uid.isEmpty()) return@withContext Prefs.clubUserCode(context)
        val body = JSONObject().apply { put("uid", uid) }.toString()
        try {
            val req = Request.Builder()
                .url("$ENDPOINT?action=unbind")
                .header("X-Api-Key", API_KEY)
                .post(body.toRequestBody(JSON_TYPE))
                .build()
            App.okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext currentCode(context)
                // An empty body makes the JSONObject constructor throw, and the catch below turns
                // that into currentCode.
                val json = JSONObject(resp.body?.string().orEmpty())
                if (json.optInt("code") != 0) return@withContext currentCode(context)
                val push = json.optString("pushCode", "")
                if (push.isEmpty()) return@withContext currentCode(context)
                // These writes mirror a successful bind but set bound=0, so ensureCode will reuse
                // this cached code without another request.
                Prefs.set(context, "serverUserCode", push)
                Prefs.set(context, "serverUserCodeUid", uid)
                Prefs.set(context, "serverUserCodeBound", "0")
                Prefs.set(context, "harmonyUid", "")
                push
            }
        } catch (e: Exception) {
            // 网络/解析异常，保持原样
            currentCode(context)
        }
    }

    /**
     * 取本机（按当前设备 uid 定位）的绑定历史：每条含鸿蒙端 uid、绑定的设备码、绑定时间。
     * 没绑过返回空 list。失败也返空。在 IO 调度器上执行。
     */
    suspend fun bindHistory(context: Context): List<BindHistoryItem> = withContext(Dispatchers.IO) {
        val uid = deviceUid(context)
        if (uid.isEmpty()) return@withContext emptyList()
        try {
            // The uid is URL-encoded because this request carries it in the query string instead
            // of a body.
            val req = Request.Builder()
                .url("$ENDPOINT?action=bind_history&uid=${URLEncoder.encode(uid, "UTF-8")}")
                .header("X-Api-Key", API_KEY)
                .get().build()
            App.okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext emptyList()
                val json = JSONObject(resp.body?.string().orEmpty())
                if (json.optInt("code") != 0) return@withContext emptyList()
                // A missing or non-array list yields an empty result, the same as having no
                // history.
                val arr = json.optJSONArray("list") ?: return@withContext emptyList()
                val out = mutableListOf<BindHistoryItem>()
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped, as are those that lack harmonyUid
                    // or code below.
                    val o = arr.optJSONObject(i) ?: continue
                    val harmonyUid = o.optString("harmonyUid", "")
                    val code = o.optString("code", "")
                    if (harmonyUid.isNotEmpty() && code.isNotEmpty()) {
                        // boundAt arrives in seconds and is stored in milliseconds, so 120 becomes
                        // 120000, and a missing value stays 0.
                        out.add(BindHistoryItem(harmonyUid, code, o.optLong("boundAt", 0) * 1000L))
                    }
                }
                out
            }
        } catch (e: Exception) { emptyList() }
    }

    /** 一条绑定历史：鸿蒙端 uid、设备码、绑定时间戳（毫秒）。 */
    data class BindHistoryItem(val harmonyUid: String, val code: String, val boundAt: Long)

    /**
     * 删除一条绑定历史记录，请求成功返回 true。在 IO 调度器上执行。
     */
    suspend fun deleteBindHistory(context: Context, harmonyUid: String): Boolean =
        withContext(Dispatchers.IO) {
            val uid = deviceUid(context)
            /**
             * An empty harmonyUid is rejected before any request is made.
             */
            if (uid.isEmpty() || harmonyUid.isEmpty()) return@withContext false
            try {
                val body = JSONObject().apply {
                    put("uid", uid)
                    put("harmonyUid", harmonyUid)
                }.toString()
                val req = Request.Builder()
                    .url("$ENDPOINT?action=del_bind_history")
                    .header("X-Api-Key", API_KEY)
                    .post(body.toRequestBody(JSON_TYPE))
                    .build()
                // Only the HTTP status decides the result; the response body is not read.
                App.okHttp.newCall(req).execute().use { resp -> resp.isSuccessful }
            } catch (e: Exception) { false }
        }

    // Request 构建也放在 try 内：.url() 遇非法 URL 会抛 IllegalArgumentException。
    private fun fetchAndCache(context: Context, uid: String): String? {
        return try {
            val req = Request.Builder()
                .url("$ENDPOINT?action=push_code&uid=${URLEncoder.encode(uid, "UTF-8")}")
                .header("X-Api-Key", API_KEY)
                .get()
                .build()
            App.okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                // As in unbind, a non-2xx status, an unparseable body, a nonzero code or an empty
                // pushCode each yield null and leave the cache untouched.
                val json = JSONObject(resp.body?.string().orEmpty())
                if (json.optInt("code") != 0) return@use null
                val code = json.optString("pushCode", "")
                if (code.isEmpty()) return@use null
                Prefs.set(context, "serverUserCode", code)
                Prefs.set(context, "serverUserCodeUid", uid)
                // The bound flag follows the server's boolean, with a missing value read as false,
                // so a fetch can also mark the device unbound.
                Prefs.set(context, "serverUserCodeBound", if (json.optBoolean("bound")) "1" else "0")
                code
            }
        } catch (e: Exception) {
            null
        }
    }
}
