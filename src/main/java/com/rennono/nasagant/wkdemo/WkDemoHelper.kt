/*
 * Starts the built-in local demo server behind a risk confirmation and keeps the saved server
 * URL's host in step with the current network. Each entry point first checks that the saved server
 * URL is a demo URL. If the server is not running, it either starts the server at once (when the
 * warning is switched off) or sets promptActive and returns true so the caller shows the dialog.
 * That dialog must end in consentAndStart or declineLaunchConsent. promptActive and
 * sessionDeclined are process-wide volatile flags shared by every caller.
 */
package com.rennono.nasagant.wkdemo

import android.content.Context
import android.widget.Toast
import com.rennono.nasagant.App
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.SettingsSync
import com.rennono.nasagant.net.UniqueCode
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 内置本地demo服务启停：风险确认 / Wi-Fi跟随 */
object WkDemoHelper {

    private const val KEY_RISK_WARN_OFF = "wkDemoRiskWarnOff" // 不再提示风险
    /**
     * Only consentAndStart and declineLaunchConsent clear this flag, so a caller that receives
     * true must call one of them; otherwise every later request returns false for the rest of the
     * process.
     */
    @Volatile private var promptActive = false
    /** 本次App进程内拒绝过风险弹窗，非强制时不再重弹 */
    @Volatile private var sessionDeclined = false

    val NEED_SERVER_IDS: Set<Int> = setOf(2, 4, 5, 7, 19, 20, 21, 22, 30)

    // ===== 风险警示偏好 =====

    fun isRiskWarnOff(context: Context): Boolean =
        Prefs.get(context, KEY_RISK_WARN_OFF, "0") == "1"

    fun setRiskWarnOff(context: Context, off: Boolean) {
        // Stored as the string "1" or "0"; an unset key reads as "0", so the warning is shown by
        // default.
        Prefs.set(context, KEY_RISK_WARN_OFF, if (off) "1" else "0")
    }

    /**
     * 启动demo前的风险确认门控（仅当 serverUrl 为demo地址且服务未运行）：
     * - 已勾选「不再提示风险」→ 直接异步启动，返回 false
     * - 本次进程内已拒绝过或弹窗已在显示 → 返回 false
     * - 否则标记 promptActive 并返回 true，由调用方弹窗；
     *   用户确认后调 [consentAndStart]，取消后调 [declineLaunchConsent]
     */
    fun requestLaunchConsent(context: Context): Boolean {
        val isDemoUrlCurrent = WkDemoServer.isDemoUrl(Prefs.serverUrl(context))
        // Returns false when the URL is not a demo URL or the server is already running, since
        // there is nothing to confirm.
        if (!isDemoUrlCurrent || WkDemoServer.isRunning()) return false
        return if (isRiskWarnOff(context)) {
            startConsentedAsync(context)
            false
        } else if (!sessionDeclined && !promptActive) {
            promptActive = true
            true
        } else {
            false
        }
    }

    /** 风险弹窗取消后调用：清 promptActive 并记住本次已拒绝 */
    fun declineLaunchConsent() {
        promptActive = false
        sessionDeclined = true
    }

    /** 风险弹窗确认后调用：清 promptActive 并异步启动服务 */
    fun consentAndStart(context: Context) {
        promptActive = false
        startConsentedAsync(context)
    }

    /**
     * serverUrl 为demo地址时：服务运行中则让地址跟随当前 host；已勾选不再提示风险则直接异步启动；
     * 否则在需要弹风险弹窗时标记 promptActive 并返回 true。
     *
     * @param force 为 true 时忽略本次进程内已拒绝的记录
     * @return 调用方是否需要弹风险弹窗
     */
    fun ensureDemoServer(context: Context, force: Boolean): Boolean {
        if (!WkDemoServer.isDemoUrl(Prefs.serverUrl(context))) return false
        // When the server is already running, the only work is making the URL host follow the
        // network; no dialog is requested.
        if (WkDemoServer.isRunning()) { syncDemoHost(context); return false }
        if (isRiskWarnOff(context)) {
            startConsentedAsync(context)
            return false
        }
        // force skips only the earlier decline; an open dialog (promptActive) still makes this
        // return false.
        if (!force && sessionDeclined) return false
        if (promptActive) return false
        promptActive = true
        return true
    }

    /** 服务运行中时让 serverUrl 跟随当前网络的 host。 */
    fun syncRunningDemoHost(context: Context) {
        if (!WkDemoServer.isDemoUrl(Prefs.serverUrl(context))) return
        if (WkDemoServer.isRunning()) syncDemoHost(context)
    }

    /** 在应用作用域内异步启动服务，[onStarted] 收到是否启动成功。 */
    fun startConsentedAsync(context: Context, onStarted: ((Boolean) -> Unit)? = null) {
        App.applicationScope.launch {
            val started = startConsented(context)
            onStarted?.invoke(started)
        }
    }

    /** 启动服务，成功返回上传地址，失败返回 null。 */
    suspend fun doConnectDemo(context: Context): String? = withContext(Dispatchers.IO) {
        // Unlike startConsented, this neither rewrites the stored host nor pushes settings to the
        // cloud.
        if (WkDemoServer.start(context)) WkDemoServer.buildUploadUrl() else null
    }

    /**
     * 按当前网络状态生成访问地址提示文本；未连接 Wi-Fi 时提示仅本机可访问，
     * 未勾选不再提示风险时附带风险说明。
     */
    fun buildConnectAddressText(context: Context): String {
        // An empty lanIp selects the local-only text.
        val mainPart = if (WkDemoServer.lanIp.isNotEmpty())
            "局域网内设备用浏览器打开：\n${WkDemoServer.buildPageUrl()}\n\n即可上传文件体验。"
        else
            "本机浏览器可打开：\n${WkDemoServer.buildPageUrl()}\n\n当前未连接Wi-Fi，仅本机可访问；连接Wi-Fi后会自动切换为局域网地址。\n\n即可上传文件体验。"
        return mainPart + if (isRiskWarnOff(context)) "" else
            "\n\n注意：当前为本地demo环境，文件保存在应用沙箱，卸载应用或大版本更新会导致数据丢失，仅限功能体验，强烈不建议您依赖！"
    }

    // ===== 内部 =====

    private suspend fun startConsented(ctx: Context): Boolean {
        // The host rewrite and the cloud push happen before the start is attempted, so they go
        // ahead even if the start then fails.
        if (rewriteDemoHostIfNeeded(ctx)) syncToCloud(ctx)
        val started = withContext(Dispatchers.IO) { WkDemoServer.start(ctx) }
        if (started) Toast.makeText(ctx, "本地demo服务已开启", Toast.LENGTH_SHORT).show()
        return started
    }

    private fun syncDemoHost(ctx: Context) {
        if (rewriteDemoHostIfNeeded(ctx)) {
            Toast.makeText(ctx, "本地demo地址已跟随当前网络更新", Toast.LENGTH_SHORT).show()
            syncToCloud(ctx)
        }
    }

    /** serverUrl 指向 demo 但 host≠当前解析出的 host → 改写。返回是否改写。 */
    private fun rewriteDemoHostIfNeeded(ctx: Context): Boolean {
        val url = Prefs.serverUrl(ctx)
        if (!WkDemoServer.isDemoUrl(url)) return false
        val newHost = WkDemoServer.resolveHost()
        return try {
            if (URI(url).host != newHost) {
                Prefs.set(ctx, Prefs.KEY_SERVER_URL, WkDemoServer.buildUploadUrl())
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /** host 改写后推送设置到云端；未绑定时跳过。 */
    private fun syncToCloud(ctx: Context) {
        if (!UniqueCode.isBound(ctx)) return
        // The push is fire-and-forget; its result is not reported back to the caller.
        App.applicationScope.launch { SettingsSync.pushSettings(ctx) }
    }
}
