/*
 * Stand-in for push.example (not part of the app): the account a device is bound to (harmony_uid, read from
 * StubAccounts), and per account the reminder plans and the push messages (push_sync.php), kept in memory.
 * Messages reach an account the way pushself.php would deliver them: through pushMessage.
 */
package com.rennono.nasagant.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

object PushStub {
    /** harmonyUid -> plans, each as the JSON object the app reads. */
    val plans = ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>()
    /** harmonyUid -> messages ({id, message, createdAt in seconds}). */
    val messages = ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>()
    private val nextId = AtomicLong(1)

    /** Delivers a message to an account, as pushself.php does; returns its id. */
    fun pushMessage(harmonyUid: String, message: String, createdAt: Long = System.currentTimeMillis() / 1000): Long {
        val id = nextId.getAndIncrement()
        list(messages, harmonyUid).add(JSONObject().put("id", id).put("message", message).put("createdAt", createdAt))
        return id
    }

    private fun list(m: ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>, uid: String) =
        m.getOrPut(uid) { CopyOnWriteArrayList() }

    private fun ok(vararg kv: Pair<String, Any>) = StubResponse.json(JSONObject().put("code", 0).apply { kv.forEach { put(it.first, it.second) } })
    private fun fail(code: Int, msg: String) = StubResponse.json(JSONObject().put("code", code).put("msg", msg))

    fun handle(req: StubRequest): StubResponse {
        val action = req.query["action"].orEmpty()
        if (req.path.endsWith("/push_sync_android.php")) {
            if (action != "harmony_uid") return fail(1, "unknown action")
            val h = StubAccounts.boundTo[req.query["uid"].orEmpty()] ?: return fail(2, "not bound")
            return ok("harmonyUid" to h)
        }
        if (!req.path.endsWith("/push_sync.php")) return StubResponse.text("not found", 404)
        val body = if (req.method == "POST") JSONObject(req.text) else JSONObject()
        val uid = req.query["uid"] ?: body.optString("uid")
        if (uid.isEmpty()) return fail(3, "uid required")
        return when (action) {
            "plans" -> ok("plans" to JSONArray(list(plans, uid)))
            "plan_add" -> {
                val cycle = body.optString("cycleType")
                val time = body.optString("time")
                when {
                    body.optString("title").isEmpty() -> fail(4, "title required")
                    !time.matches(Regex("([01]\\d|2[0-3]):[0-5]\\d")) -> fail(4, "bad time")
                    cycle !in setOf("daily", "weekly", "once") -> fail(4, "bad cycleType")
                    cycle == "weekly" && body.optString("weekdays").isEmpty() -> fail(4, "weekdays required")
                    cycle == "once" && !body.optString("fireDate").matches(Regex("\\d{4}-\\d{2}-\\d{2}")) -> fail(4, "bad fireDate")
                    else -> {
                        val id = nextId.getAndIncrement()
                        val plan = JSONObject().put("id", id).put("createdAt", System.currentTimeMillis() / 1000)
                        for (k in listOf("title", "content", "time", "cycleType", "weekdays", "fireDate")) plan.put(k, body.optString(k))
                        list(plans, uid).add(plan)
                        ok("id" to id)
                    }
                }
            }
            "plan_del" -> delete(list(plans, uid), body.optLong("id"))
            // Newest first, at most 50.
            "msgs" -> ok("messages" to JSONArray(list(messages, uid).sortedByDescending { it.optLong("id") }.take(50)))
            "msg_del" -> delete(list(messages, uid), body.optLong("id"))
            else -> fail(1, "unknown action")
        }
    }

    private fun delete(items: CopyOnWriteArrayList<JSONObject>, id: Long): StubResponse =
        if (items.removeIf { it.optLong("id") == id }) ok() else fail(6, "not found")
}
