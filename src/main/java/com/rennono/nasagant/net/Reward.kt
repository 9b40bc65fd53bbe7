/*
 * Holds one volatile flag that fetch sets from a single GET. Only a 2xx response whose JSON has
 * enabled set to true turns it on; any network or parse error sets it to false.
 */
package com.rennono.nasagant.net

import com.rennono.nasagant.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * 打赏入口开关：启动时请求一次 reward.php，响应 {"enabled":true} 时「我的」页显示打赏。
 * 任何失败都保持关闭。
 */
object Reward {

    const val API_URL = "http://nasagent.example/reward/reward.php"

    @Volatile
    var enabled: Boolean = false
        private set

    /** App.onCreate 在主线程启动它，所以请求切到 IO。 */
    suspend fun fetch() = withContext(Dispatchers.IO) {
        // The flag is assigned only after the request finishes, so readers see false until then.
        enabled = try {
            val req = Request.Builder().url(API_URL).get().build()
            App.okHttp.newCall(req).execute().use { resp ->
                resp.isSuccessful && JSONObject(resp.body?.string().orEmpty()).optBoolean("enabled")
            }
        } catch (e: Exception) {
            false
        }
    }
}
