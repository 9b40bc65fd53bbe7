package com.rennono.nasagant.net

import android.content.Context

import com.rennono.nasagant.data.Prefs

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 自动登录：从 NAS 拿 appKey（uptoken 的 MD5），拼自动登录 URL 给 WebView 加载。
 */
object AutoLogin {
    // NAS 地址不可用或不支持 nasagent_uptoken（版本过旧）时加载的闪屏
    const val VERSION_TOO_LOW_URL = "file:///android_asset/version_too_low.html"

    /** 服务器地址是否已真实配置（非占位、格式合法） */
    fun isServerConfigured(serverUrl: String): Boolean {
        if (serverUrl.isEmpty() || serverUrl.contains("youdomain.com")) return false
        return Regex("^(https?://)([a-zA-Z0-9.-]+|\\[[0-9a-fA-F:]+\\])(:\\d+)?(/.*)?$").matches(serverUrl)
    }

    /**
     * 解析最终要加载的 URL。
     * - autoLogin=true 且有 appKey → {nas}/app?key={p}&next={encoded path}
     * - autoLogin=false 或 key 缺失 → {nas}{path}
     * - NAS 探测到不支持 uptoken（404，版本过旧）→ 版本提示闪屏（AppKey 返回空时不能误走直达）
     */
    suspend fun resolve(context: Context, nextPath: String, autoLogin: Boolean): String = withContext(Dispatchers.IO) {
        val base = Prefs.nasBase(Prefs.serverUrl(context))
        // An unusable server address gets the same screen as an outdated NAS.
        if (base.isEmpty()) return@withContext VERSION_TOO_LOW_URL
        var key = if (AppKey.getAppKey().isEmpty() || AppKey.getKeyBase() != base)
            AppKey.refresh(context) else AppKey.getAppKey()
        // 版本过旧（404）才走版本提示；普通获取失败则照旧直达
        if (AppKey.isUptokenMissing()) return@withContext VERSION_TOO_LOW_URL
        if (autoLogin && key.isNotEmpty()) {
            // Encoding keeps "?" and "&" in nextPath from splitting the outer query, e.g. "/a?b=1"
            // becomes "%2Fa%3Fb%3D1".
            val encNext = URLEncoder.encode(nextPath, "UTF-8")
            "$base/app?key=$key&next=$encNext"
        } else {
            "$base$nextPath"
        }
    }
}
