/*
 * Requests a trial server for this device's identity code and turns the outcome into a Result.
 * apply gets the code from UniqueCode, sends one GET, maps 2xx, 404, other statuses and exceptions
 * to success or a reason, then pads the call to at least three seconds before returning.
 */
package com.rennono.nasagant.net

import android.content.Context
import com.rennono.nasagant.App
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 一键体验（申请 uid → nas 服务器）客户端。
 *
 * 后端：`GET http://trial.example/reg.php?id=<UID>`。
 *
 * - 2xx → [Result.ok] true；404 → 扩容中；其它状态码/网络异常 → [Result.ok] false。
 * - 总耗时 < 3s 时 sleep 至 3s，避免秒回错觉。
 */
object TrialServer {

    private const val TIYAN_BASE = "http://trial.example"
    /** 帮助页：没有 DDNS 时。 */
    const val HELP_NO_DDNS_URL = "http://help.example/help/no_ddns.html"
    /** 帮助页：一键体验失败时。 */
    const val HELP_ISSUE_URL = "http://help.example/help/issue.html"
    private const val MIN_TOTAL_MS = 3_000L

    data class Result(
        /** 申请成功（HTTP 2xx）。 */
        val ok: Boolean,
        /** 成功时为体验服务器上传地址；失败为空串。 */
        val serverUrl: String,
        /** 失败时的人话描述；成功为空串。 */
        val reason: String,
    )

    /**
     * 点一键体验：在 IO 线程用身份码向体验服务器申请。
     */
    suspend fun apply(context: Context): Result = withContext(Dispatchers.IO) {
        /**
         * An empty code returns at once, so this failure skips the three-second padding.
         */
        val uid = UniqueCode.ensureCode(context)
        if (uid.isEmpty()) {
            return@withContext Result(false, "", "获取身份码失败，请检查网络后重试")
        }
        val start = System.currentTimeMillis()
        var ok = false
        var lastReason = ""
        try {
            val req = Request.Builder()
                .url("$TIYAN_BASE/reg.php?id=${URLEncoder.encode(uid, "UTF-8")}")
                .get()
                .build()
            // use closes the response; only the status code decides the outcome, and the body is
            // never read.
            App.okHttp.newCall(req).execute().use { resp ->
                if (resp.code == 404) {
                    lastReason = "申请失败，体验服务器扩容中，请稍后再试"
                } else if (resp.code in 200..299) {
                    ok = true
                } else {
                    lastReason = "申请失败（${resp.code}），请稍后再试"
                }
            }
        } catch (e: Exception) {
            lastReason = "体验服务器拥堵，申请失败，请稍后再试"
        }
        val elapsed = System.currentTimeMillis() - start
        /**
         * Example: a 1200 ms reply waits another 1800 ms; a 5000 ms reply returns immediately.
         */
        if (elapsed < MIN_TOTAL_MS) delay(MIN_TOTAL_MS - elapsed)

        if (ok) {
            // The uid goes into this path unencoded, unlike the query parameter above.
            Result(true, "$TIYAN_BASE/$uid/upload", "")
        } else {
            Result(false, "", lastReason)
        }
    }
}
