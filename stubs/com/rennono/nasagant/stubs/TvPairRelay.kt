/*
 * Stand-in for the phone↔TV pair relay (tvpair-host.example, /hw_auth/tv_pair.php): the TV creates a pair code and
 * polls its status, the phone pushes its settings and profile for that code and asks whether the TV took them.
 * A pair lives five minutes; the payload is handed out once (the pair is then consumed). A push that carries the
 * phone's harmonyUid binds the TV's device uid to that account (StubAccounts), as the sync server's bind does.
 */
package com.rennono.nasagant.stubs

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object TvPairRelay {
    const val TTL_MS = 5 * 60_000L

    /** Clock of the relay; a test may move it on to let pairs expire. */
    @Volatile
    var now: () -> Long = System::currentTimeMillis

    class Pair(val tvUid: String, val createdAt: Long) {
        @Volatile var payload: JSONObject? = null
        @Volatile var consumed = false
    }

    val pairs = ConcurrentHashMap<String, Pair>()

    fun handle(req: StubRequest): StubResponse {
        if (!req.path.endsWith("/hw_auth/tv_pair.php")) return StubResponse.text("not found", 404)
        val action = req.query["action"]
        if (action == "create") {
            val uid = JSONObject(req.text).optString("uid")
            if (uid.isEmpty()) return err(3, "缺少 uid")
            var code: String
            do code = randomCode(8) while (pairs.putIfAbsent(code, Pair(uid, now())) != null)
            return StubResponse.json(JSONObject().put("code", 0).put("pair", code))
        }
        val body = if (req.method == "POST") JSONObject(req.text) else null
        val code = req.query["pair"] ?: body?.optString("pair").orEmpty()
        val p = pairs[code] ?: return err(4, "配对码不存在")
        if (now() - p.createdAt > TTL_MS) return err(7, "配对码已过期")
        return when (action) {
            "status" -> {
                val payload = p.payload
                if (p.consumed) err(8, "配对码已被使用")
                else if (payload == null) StubResponse.json(JSONObject().put("code", 0).put("ready", false))
                else {
                    p.consumed = true
                    StubResponse.json(JSONObject().put("code", 0).put("ready", true).put("payload", payload))
                }
            }
            "push" -> {
                if (p.consumed) return err(8, "配对码已被使用")
                val payload = body?.optJSONObject("payload") ?: return err(3, "缺少配置数据")
                val harmonyUid = body.optString("harmonyUid")
                if (harmonyUid.isNotEmpty()) SyncServer.bindDevice(p.tvUid, harmonyUid)
                p.payload = payload
                StubResponse.json(JSONObject().put("code", 0))
            }
            "ack" -> StubResponse.json(JSONObject().put("code", 0).put("consumed", p.consumed))
            else -> err(2, "未知操作")
        }
    }

    private fun err(code: Int, msg: String) = StubResponse.json(JSONObject().put("code", code).put("msg", msg))
}

private val ALNUM = ('A'..'Z') + ('a'..'z') + ('0'..'9')

/** A random code of letters and digits, as the servers hand out for pairs and devices. */
internal fun randomCode(n: Int) = (1..n).map { ALNUM.random() }.joinToString("")
