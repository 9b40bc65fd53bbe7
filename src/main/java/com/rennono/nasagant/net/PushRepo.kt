/*
 * Wraps a remote push-sync HTTP service so the app can list, add and delete scheduled plans, list
 * and delete messages, and list and delete an account's devices. Every call switches to
 * Dispatchers.IO and runs a blocking request on the shared App.okHttp client with the X-Api-Key
 * header. Reads are GET requests carrying an action and URL-encoded uid in the query, while writes
 * build a JSON body and go through postJson. Device calls first resolve the account uid through
 * accountUid, which checks the prefs cache before querying the Android endpoint. A service "code"
 * of 0 means success, and failures become "", an empty list, -1L or false instead of exceptions.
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
 * Holds no mutable state of its own; the only value it persists is the harmonyUid entry in Prefs.
 */
object PushRepo {
    private const val API_KEY = "YOUR_API_KEY"
    private const val SYNC_ENDPOINT = "https://push.example/hw_auth/push_sync.php"
    private const val ANDROID_ENDPOINT = "https://push.example/hw_auth/push_sync_android.php"
    /**
     * Content type for every POST body built in postJson.
     */
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Mirrors one object of the server's "plans" array; time, weekdays and fireDate stay raw
     * strings and are not parsed here.
     */
    data class PlanItem(
        val id: Long,
        val title: String,
        val content: String,
        val time: String,
        val cycleType: String,
        val weekdays: String,
        val fireDate: String,
        val createdAt: Long
    )

    data class MessageItem(
        val id: Long,
        val message: String,
        val createdAt: Long
    )

    data class DeviceItem(
        val deviceId: String,
        val updatedAt: Long,
        val current: Boolean
    )

    // Resolves the account uid for a bound device, caching it in prefs once fetched.
    suspend fun accountUid(context: Context): String = withContext(Dispatchers.IO) {
        // An unbound device gets "" with no network call, and listDevices and deleteDevice treat
        // "" as having no account.
        if (!UniqueCode.isBound(context)) return@withContext ""
        val cached = Prefs.get(context, "harmonyUid", "")
        // Only non-empty values are ever stored, so an earlier failed lookup is not cached and the
        // next call asks the server again.
        if (cached.isNotEmpty()) return@withContext cached
        runCatching {
            val uid = UniqueCode.deviceUid(context)
            val req = Request.Builder()
                .url("$ANDROID_ENDPOINT?action=harmony_uid&uid=${URLEncoder.encode(uid, "UTF-8")}")
                .header("X-Api-Key", API_KEY)
                .get()
                .build()
            // use closes the response even when return@withContext leaves early, which exits the
            // whole withContext block and skips getOrDefault.
            App.okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext ""
                // A null body returns ""; a body that is not valid JSON throws, and runCatching
                // turns that into "".
                val obj = JSONObject(resp.body?.string() ?: return@withContext "")
                // optInt gives 0 when "code" is missing, so a reply with no code is treated as
                // success.
                if (obj.optInt("code") != 0) return@withContext ""
                // The server value is returned even when empty, but only a non-empty uid is
                // written to Prefs.
                obj.optString("harmonyUid", "").also {
                    if (it.isNotEmpty()) Prefs.set(context, "harmonyUid", it)
                }
            }
        }.getOrDefault("")
    }

    suspend fun listPlans(context: Context, uid: String): List<PlanItem> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url("$SYNC_ENDPOINT?action=plans&uid=${URLEncoder.encode(uid, "UTF-8")}")
                .header("X-Api-Key", API_KEY)
                .get()
                .build()
            App.okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext emptyList()
                val obj = JSONObject(resp.body?.string() ?: return@withContext emptyList())
                if (obj.optInt("code") != 0) return@withContext emptyList()
                // A missing or non-array "plans" field yields an empty list rather than an error.
                val arr = obj.optJSONArray("plans") ?: return@withContext emptyList()
                // The size is only a capacity hint; entries that are not objects are skipped, so
                // an array like [{...}, 5, {...}] gives two plans.
                buildList(arr.length()) {
                    for (i in 0 until arr.length()) {
                        val item = arr.optJSONObject(i) ?: continue
                        // Missing keys fall back to defaults: 0 for id and createdAt, "daily" for
                        // cycleType and "" for the other strings.
                        add(
                            PlanItem(
                                id = item.optLong("id"),
                                title = item.optString("title", ""),
                                content = item.optString("content", ""),
                                time = item.optString("time", ""),
                                cycleType = item.optString("cycleType", "daily"),
                                weekdays = item.optString("weekdays", ""),
                                fireDate = item.optString("fireDate", ""),
                                createdAt = item.optLong("createdAt")
                            )
                        )
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    suspend fun addPlan(
        context: Context,
        uid: String,
        title: String,
        content: String,
        time: String,
        cycleType: String,
        weekdays: String,
        fireDate: String
    ): Long = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("uid", uid)
            put("title", title)
            put("content", content)
            put("time", time)
            put("cycleType", cycleType)
            put("weekdays", weekdays)
            put("fireDate", fireDate)
        }
        // postJson returns null on a non-2xx status, an empty body or any exception, and that
        // becomes -1L.
        val obj = postJson("plan_add", body.toString()) ?: return@withContext -1L
        if (obj.optInt("code") != 0) return@withContext -1L
        // A success reply without an "id" also yields -1L, so callers see it exactly like a
        // failure.
        obj.optLong("id", -1L)
    }

    suspend fun deletePlan(context: Context, uid: String, id: Long): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("uid", uid)
            put("id", id)
        }
        val obj = postJson("plan_del", body.toString()) ?: return@withContext false
        // Because optInt defaults to 0, any parseable 2xx reply that lacks "code" counts as a
        // successful delete.
        obj.optInt("code") == 0
    }

    suspend fun listMessages(context: Context, uid: String): List<MessageItem> = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url("$SYNC_ENDPOINT?action=msgs&uid=${URLEncoder.encode(uid, "UTF-8")}")
                .header("X-Api-Key", API_KEY)
                .get()
                .build()
            App.okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext emptyList()
                val obj = JSONObject(resp.body?.string() ?: return@withContext emptyList())
                if (obj.optInt("code") != 0) return@withContext emptyList()
                // Same parsing as listPlans, but reads the "messages" array, where a missing id or
                // createdAt becomes 0.
                val arr = obj.optJSONArray("messages") ?: return@withContext emptyList()
                buildList(arr.length()) {
                    for (i in 0 until arr.length()) {
                        val item = arr.optJSONObject(i) ?: continue
                        add(
                            MessageItem(
                                id = item.optLong("id"),
                                message = item.optString("message", ""),
                                createdAt = item.optLong("createdAt")
                            )
                        )
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    suspend fun deleteMessage(context: Context, uid: String, id: Long): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("uid", uid)
            put("id", id)
        }
        val obj = postJson("msg_del", body.toString()) ?: return@withContext false
        obj.optInt("code") == 0
    }

    suspend fun listDevices(context: Context): List<DeviceItem> = withContext(Dispatchers.IO) {
        // The uid comes from accountUid rather than a parameter, so an unbound device or failed
        // lookup gives an empty list with no devices request.
        val uid = accountUid(context)
        if (uid.isEmpty()) return@withContext emptyList()
        runCatching {
            // The deviceId query parameter is sent with an empty value.
            val req = Request.Builder()
                .url("$SYNC_ENDPOINT?action=devices&uid=${URLEncoder.encode(uid, "UTF-8")}&deviceId=")
                .header("X-Api-Key", API_KEY)
                .get()
                .build()
            App.okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext emptyList()
                val obj = JSONObject(resp.body?.string() ?: return@withContext emptyList())
                if (obj.optInt("code") != 0) return@withContext emptyList()
                val arr = obj.optJSONArray("devices") ?: return@withContext emptyList()
                buildList(arr.length()) {
                    for (i in 0 until arr.length()) {
                        val item = arr.optJSONObject(i) ?: continue
                        // optBoolean makes current false when the server omits it.
                        add(
                            DeviceItem(
                                deviceId = item.optString("deviceId", ""),
                                updatedAt = item.optLong("updatedAt"),
                                current = item.optBoolean("current")
                            )
                        )
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    suspend fun deleteDevice(context: Context, targetDeviceId: String): Boolean = withContext(Dispatchers.IO) {
        // Returns false before any POST when no account uid can be resolved.
        val uid = accountUid(context)
        if (uid.isEmpty()) return@withContext false
        val body = JSONObject().apply {
            put("uid", uid)
            put("targetDeviceId", targetDeviceId)
            // The device to remove is named by targetDeviceId, while deviceId is always sent as an
            // empty string.
            put("deviceId", "")
        }
        val obj = postJson("device_del", body.toString()) ?: return@withContext false
        obj.optInt("code") == 0
    }

    /**
     * Returns the parsed body of any 2xx reply without checking "code", leaving that check to each
     * caller; it returns null on any other status or when an exception is thrown.
     */
    private suspend fun postJson(action: String, payloadJson: String): JSONObject? = withContext(Dispatchers.IO) {
        runCatching {
            // action is placed into the query as is, and every caller here passes a fixed literal
            // such as plan_add.
            val req = Request.Builder()
                .url("$SYNC_ENDPOINT?action=$action")
                .header("X-Api-Key", API_KEY)
                .post(payloadJson.toRequestBody(JSON_TYPE))
                .build()
            App.okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                // A null body gives null, and a body that is not JSON throws inside runCatching,
                // so getOrNull also returns null.
                JSONObject(resp.body?.string() ?: return@withContext null)
            }
        }.getOrNull()
    }
}
