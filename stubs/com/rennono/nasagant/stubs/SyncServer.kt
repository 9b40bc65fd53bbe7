/*
 * Stand-in for the account sync server (sync.example): /hw_auth/push_sync_android.php gives each device uid its
 * push code, binds a device to a HarmonyOS account by that account's identity code and unbinds it (written to
 * StubAccounts), keeps each device's bind history, and queues URLs pushed to an account for the TVs bound to it;
 * /hw_auth/config_sync.php keeps one settings object per account.
 * Accounts are made by the HarmonyOS app, which is not here: a test registers one with [registerAccount].
 */
package com.rennono.nasagant.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object SyncServer {
    /** identity code of a HarmonyOS account -> its harmonyUid */
    private val accounts = ConcurrentHashMap<String, String>()
    /** device uid -> its own push code (while not bound) */
    private val deviceCodes = ConcurrentHashMap<String, String>()
    /** device uid -> bind history entries {harmonyUid, code, boundAt} */
    private val history = ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>()
    /** pushed URLs: {id, harmonyUid, url}, id rising over all accounts */
    private val tvUrls = CopyOnWriteArrayList<JSONObject>()
    /** harmonyUid -> synced settings */
    private val configs = ConcurrentHashMap<String, JSONObject>()

    fun registerAccount(harmonyUid: String, code: String) {
        accounts[code] = harmonyUid
    }

    private fun codeOf(harmonyUid: String) = accounts.entries.first { it.value == harmonyUid }.key

    /** Binds a device to an account and records it in the device's history. */
    @Synchronized
    fun bindDevice(uid: String, harmonyUid: String) {
        StubAccounts.boundTo[uid] = harmonyUid
        val list = history.getOrPut(uid) { CopyOnWriteArrayList() }
        list.removeIf { it.optString("harmonyUid") == harmonyUid }
        list.add(JSONObject().put("harmonyUid", harmonyUid).put("code", codeOf(harmonyUid))
            .put("boundAt", System.currentTimeMillis() / 1000))
    }

    /** The code a device shows: its account's code while bound, else its own. */
    fun pushCode(uid: String): String =
        StubAccounts.boundTo[uid]?.let { codeOf(it) } ?: deviceCodes.getOrPut(uid) { randomCode(10) }

    fun handle(req: StubRequest): StubResponse = when {
        req.path.endsWith("/hw_auth/push_sync_android.php") -> pushSync(req)
        req.path.endsWith("/hw_auth/config_sync.php") -> configSync(req)
        else -> StubResponse.text("not found", 404)
    }

    private fun pushSync(req: StubRequest): StubResponse {
        val body = if (req.method == "POST") JSONObject(req.text) else JSONObject()
        val uid = req.query["uid"] ?: body.optString("uid")
        return when (req.query["action"]) {
            "push_code" -> {
                if (uid.isEmpty()) return err(3, "缺少 uid", 400)
                ok().put("pushCode", pushCode(uid)).put("bound", StubAccounts.boundTo.containsKey(uid)).resp()
            }
            "bind" -> {
                val code = body.optString("code")
                if (uid.isEmpty() || !code.matches(Regex("^[A-Za-z0-9]{4,20}$"))) return err(3, "身份码格式不正确", 400)
                val harmonyUid = accounts[code] ?: return err(4, "身份码不存在", 404)
                bindDevice(uid, harmonyUid)
                ok().put("pushCode", pushCode(uid)).resp()
            }
            "unbind" -> {
                if (uid.isEmpty()) return err(3, "缺少 uid", 400)
                StubAccounts.boundTo.remove(uid)
                // The device leaves the account with a new code of its own.
                deviceCodes[uid] = randomCode(10)
                ok().put("pushCode", pushCode(uid)).resp()
            }
            "bind_history" -> ok().put("list", JSONArray(history[uid].orEmpty())).resp()
            "del_bind_history" -> {
                val h = body.optString("harmonyUid")
                val removed = history[uid]?.removeIf { it.optString("harmonyUid") == h } == true
                if (removed) ok().resp() else err(4, "记录不存在", 404)
            }
            "tvurl_push" -> {
                val harmonyUid = body.optString("harmonyUid")
                val url = body.optString("url")
                if (harmonyUid.isEmpty() || !url.matches(Regex("^https?://.+"))) return err(3, "链接无效")
                synchronized(tvUrls) {
                    tvUrls.add(JSONObject().put("id", tvUrls.size + 1).put("harmonyUid", harmonyUid).put("url", url))
                }
                ok().resp()
            }
            "tvurl_pull" -> {
                val harmonyUid = StubAccounts.boundTo[uid] ?: return err(6, "设备未绑定账号")
                val after = req.query["afterId"]?.toIntOrNull() ?: 0
                val list = tvUrls.filter { it.optInt("id") > after && it.optString("harmonyUid") == harmonyUid }
                val lastId = maxOf(after, tvUrls.lastOrNull()?.optInt("id") ?: 0)
                ok().put("lastId", lastId).put("list", JSONArray(list.map { JSONObject().put("url", it.optString("url")) }))
                    .resp()
            }
            else -> err(2, "未知操作", 400)
        }
    }

    private fun configSync(req: StubRequest): StubResponse = when (req.query["action"]) {
        "pull" -> {
            val uid = req.query["uid"].orEmpty()
            if (uid.isEmpty()) err(3, "缺少 uid", 400)
            // An account with nothing synced yet gets no data.
            else ok().apply { configs[uid]?.let { put("data", JSONObject(it.toString())) } }.resp()
        }
        "push" -> {
            val body = JSONObject(req.text)
            val uid = body.optString("uid")
            val data = body.optJSONObject("data")
            if (uid.isEmpty() || data == null) err(3, "缺少 uid 或 data", 400)
            else {
                configs[uid] = data
                ok().resp()
            }
        }
        else -> err(2, "未知操作", 400)
    }

    private fun ok() = JSONObject().put("code", 0)
    private fun JSONObject.resp() = StubResponse.json(this)
    private fun err(code: Int, msg: String, status: Int = 200) =
        StubResponse.json(JSONObject().put("code", code).put("msg", msg), status)
}
