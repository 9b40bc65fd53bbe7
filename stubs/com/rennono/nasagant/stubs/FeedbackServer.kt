/*
 * Stand-in for the feedback service (api.feedback.example): GET /feedback/<app>/<contact>_<content>, both path
 * segments URL-encoded. It keeps what it received; feedback without content is refused.
 */
package com.rennono.nasagant.stubs

import org.json.JSONObject
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

object FeedbackServer {
    class Feedback(val app: String, val contact: String, val content: String)

    val received = CopyOnWriteArrayList<Feedback>()

    fun handle(req: StubRequest): StubResponse {
        val parts = req.path.removePrefix("/").split('/')
        if (req.method != "GET" || parts.size != 3 || parts[0] != "feedback") return StubResponse.text("not found", 404)
        val app = URLDecoder.decode(parts[1], "UTF-8")
        val text = URLDecoder.decode(parts[2], "UTF-8")
        val content = text.substringAfter('_', "")
        if (content.isBlank()) return StubResponse.json(JSONObject().put("code", 3).put("msg", "反馈内容为空"), 400)
        received.add(Feedback(app, text.substringBefore('_'), content))
        return StubResponse.json(JSONObject().put("code", 0))
    }
}
