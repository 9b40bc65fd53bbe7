/*
 * Synchronizes this device's settings with a per-account JSON object on one HTTP endpoint,
 * identified by the account uid and an X-Api-Key header. pullData fetches that object,
 * pullNavLinks reads one field from it, and pullSettings copies the non-empty fields into Prefs.
 * The push functions first pull the current object, overwrite the fields they own with local
 * values, and send the whole object through postPush, so keys this code does not manage are kept.
 * Network and JSON failures inside pullData and postPush are caught and returned as null or false.
 */
package com.rennono.nasagant.net

import android.content.Context
import android.os.Build

import com.rennono.nasagant.App
import com.rennono.nasagant.data.NavLinks
import com.rennono.nasagant.data.Prefs

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * 跨设备配置同步。
 *
 * 端点：`GET/POST /hw_auth/config_sync.php`，鉴权 = 内置 X-Api-Key + 账号 uid（取自 [PushRepo.accountUid]）。
 * 数据形态是结构化 JSON：
 * 把 WebDAV 地址 / 服务器地址 / 首页排序 / 隐藏集合 / 导航栏 / 设备型号聚成一份 JSON 同步。
 *
 * 合并语义：写回前**先 pull 服务器原 data**，再把"本机现值"覆盖上去再 push，
 * 等于本次用户改动 + 服务器其它未知字段一并保存（防覆盖服务器上已有的别的 key）。
 */
object SettingsSync {

    private const val ENDPOINT = "https://sync.example/hw_auth/config_sync.php"
    private const val API_KEY = "YOUR_API_KEY"
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /** pull 结果：拿回的 data 对象（无账号 / 失败 → null；服务器尚无数据 → 空对象）。 */
    suspend fun pullData(context: Context): JSONObject? = withContext(Dispatchers.IO) {
        val uid = PushRepo.accountUid(context)
        // Without a uid no request is sent, and null tells callers to keep their local values.
        if (uid.isEmpty()) return@withContext null
        try {
            // The uid is URL-encoded so characters such as & or spaces cannot break the query
            // string.
            val url = "$ENDPOINT?action=pull&uid=${URLEncoder.encode(uid, "UTF-8")}"
            val req = Request.Builder().url(url)
                .header("X-Api-Key", API_KEY)
                .get().build()
            // The use block closes the response even on the early returns inside it.
            App.okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val text = resp.body?.string() ?: return@withContext null
                val root = JSONObject(text)
                // optInt returns 0 when "code" is absent, so a reply with no code is treated as
                // success.
                if (root.optInt("code") != 0) return@withContext null
                // A missing or non-object "data" becomes an empty object, which separates "nothing
                // stored yet" from failure and lets a first push proceed.
                root.optJSONObject("data") ?: JSONObject()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 拉取 navLinks。无账号 / 失败 / 无数据 → null（调用方用本地值）。
     */
    suspend fun pullNavLinks(context: Context): String? = withContext(Dispatchers.IO) {
        val data = pullData(context) ?: return@withContext null
        // An absent or empty navLinks value becomes null, so callers fall back to the local value.
        data.optString("navLinks", "").takeIf { it.isNotEmpty() }
    }

    /** pullSettings 结果：applied = 写入本机 Prefs 的字段数；serverUrlInvalid = 拉到的服务器地址格式非法。 */
    class PullSettingsResult(val applied: Int, val serverUrl: String, val serverUrlInvalid: Boolean)

    /**
     * 拉取全套配置并写入本机 Prefs（跨设备同步的"拉"侧）。返回 [PullSettingsResult]（applied=0 表示无数据/未登录）。
     * 仅写服务器有值的字段；服务器地址未通过 [AutoLogin.isServerConfigured] 校验时在结果中标记 serverUrlInvalid。
     */
    suspend fun pullSettings(context: Context): PullSettingsResult = withContext(Dispatchers.IO) {
        val data = pullData(context) ?: return@withContext PullSettingsResult(0, "", false)
        var n = 0
        val serverUrl = data.optString("serverUrl", "")
        if (serverUrl.isNotEmpty()) {
            // The value is stored trimmed, but the validity check and the returned serverUrl use
            // the untrimmed server value.
            Prefs.set(context, "serverUrl", serverUrl.trim())
            n++
        }
        /**
         * An invalid address is still written to Prefs, and the flag only reports it to the
         * caller.
         */
        val serverUrlInvalid = serverUrl.isNotEmpty() && !AutoLogin.isServerConfigured(serverUrl)
        data.optString("webdavUrl", "").takeIf { it.isNotEmpty() }?.let {
            Prefs.set(context, "webdavUrl", it); n++
        }
        data.optString("gridOrder", "").takeIf { it.isNotEmpty() }?.let {
            Prefs.set(context, "gridOrder", it); n++
        }
        data.optString("hiddenGridIds", "").takeIf { it.isNotEmpty() }?.let {
            Prefs.set(context, "hiddenGridIds", it); n++
        }
        data.optString("navLinks", "").takeIf { it.isNotEmpty() }?.let {
            Prefs.set(context, "navLinks", it); n++
        }
        /**
         * applied ranges from 0 to 5, one for each field written; deviceModel is never pulled
         * back.
         */
        PullSettingsResult(n, serverUrl, serverUrlInvalid)
    }

    /** 推 navLinks：先拉现有 data → 覆盖 navLinks → 写回（保留其它字段）。 */
    suspend fun pushNavLinks(context: Context): Boolean = withContext(Dispatchers.IO) {
        val uid = PushRepo.accountUid(context); if (uid.isEmpty()) return@withContext false
        // Pushing stops if the pull fails, so the server object is never replaced by one that
        // lacks its other keys.
        val data = pullData(context) ?: return@withContext false
        data.put("navLinks", NavLinks.raw(context))
        postPush(uid, data)
    }

    /**
     * 推全套：先拉现有 data → 把**本机现值**（serverUrl / webdavUrl / gridOrder / hiddenGridIds / navLinks / deviceModel）
     * 覆盖上去 → 写回（保留服务器上已有但本机未管的字段，不丢别的设备/未知 key）。
     */
    suspend fun pushSettings(context: Context): Boolean = withContext(Dispatchers.IO) {
        val uid = PushRepo.accountUid(context); if (uid.isEmpty()) return@withContext false
        val data = pullData(context) ?: return@withContext false
        // Local values overwrite unconditionally, so an empty local field replaces a non-empty
        // server value with "".
        data.put("serverUrl", Prefs.serverUrl(context).trim())
        data.put("webdavUrl", Prefs.get(context, "webdavUrl", "").trim())
        data.put("gridOrder", Prefs.get(context, Prefs.KEY_GRID_ORDER, ""))
        data.put("hiddenGridIds", Prefs.get(context, Prefs.KEY_HIDDEN_IDS, ""))
        data.put("navLinks", NavLinks.raw(context))
        // A manufacturer "Foo" and model "Bar 2" give "Foo Bar 2".
        data.put("deviceModel", Build.MANUFACTURER.trim() + " " + Build.MODEL.trim())
        postPush(uid, data)
    }

    /** push 共享：`{uid, data}` POST，code 为 0（缺省按 0）即成功。 */
    private suspend fun postPush(uid: String, data: JSONObject): Boolean = withContext(Dispatchers.IO) {
        // The uid goes in the JSON body here, while pull sends it in the query string.
        val body = JSONObject().apply {
            put("uid", uid)
            put("data", data)
        }.toString()
        try {
            val req = Request.Builder().url("$ENDPOINT?action=push")
                .header("X-Api-Key", API_KEY)
                .post(body.toRequestBody(JSON_TYPE)).build()
            App.okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                val text = resp.body?.string() ?: return@withContext false
                // A missing code counts as success, the same as in pullData, and a non-JSON body
                // throws and ends up as false below.
                JSONObject(text).optInt("code") == 0
            }
        } catch (e: Exception) {
            false
        }
    }
}
