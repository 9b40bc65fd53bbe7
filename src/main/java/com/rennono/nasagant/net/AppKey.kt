package com.rennono.nasagant.net

import android.content.Context

import com.rennono.nasagant.App
import com.rennono.nasagant.data.Prefs

import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 从 NAS 拿 appKey（uptoken），返回 MD5(uptoken)。
 */
object AppKey {
    @Volatile
    private var cachedKey: String = ""
    @Volatile
    private var cachedBase: String = ""
    @Volatile
    private var uptokenMissing: Boolean = false

    /** 是否探测 uptoken 发现 NAS 不支持（404，版本过旧） */
    fun isUptokenMissing(): Boolean = uptokenMissing

    /** 已缓存的 appKey（未刷新可能为空） */
    fun getAppKey(): String = cachedKey

    /** 缓存的 appKey 对应的 NAS base */
    fun getKeyBase(): String = cachedBase

    /**
     * 从 {nas}/nasagent_uptoken 拿 token，返回 MD5(token) 小写摘要。
     * base 与缓存一致则直接复用；失败返回 ""。
     */
    suspend fun refresh(context: Context, client: OkHttpClient = App.okHttp): String = withContext(Dispatchers.IO) {
        val raw = Prefs.serverUrl(context)
        // The placeholder host counts as not configured, so no request is made.
        if (raw.isEmpty() || raw.contains("youdomain.com")) return@withContext ""
        val base = Prefs.nasBase(raw)
        if (base.isEmpty()) return@withContext ""
        // The cache is reused only for the base it was fetched from. Changing the server forces a
        // new fetch.
        if (cachedKey.isNotEmpty() && cachedBase == base) {
            return@withContext cachedKey
        }
        val text = try {
            val req = Request.Builder().url("$base/nasagent_uptoken").get().build()
            client.newCall(req).execute().use { r ->
                when {
                    // 404：NasAgent 版本过旧，不支持 uptoken —— uptokenMissing 为权威，外层据此判定 version_too_low
                    // The cached key is dropped too: the flag is global, so a base with a cached key would
                    // otherwise keep it without asking its NAS again.
                    r.code == 404 -> { uptokenMissing = true; cachedKey = ""; return@withContext "" }
                    r.isSuccessful -> {
                        // Only a successful response clears the 404 flag. Other failures leave it
                        // as it was.
                        uptokenMissing = false
                        r.body?.string()?.trim().orEmpty()
                    }
                    else -> return@withContext ""
                }
            }
        } catch (_: Exception) {
            return@withContext ""
        }
        // An empty body counts as a failure and leaves the previous cache untouched.
        if (text.isEmpty()) return@withContext ""
        cachedKey = md5(text)
        cachedBase = base
        cachedKey
    }

    private fun md5(s: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder()
        for (b in bytes) {
            val v = b.toInt() and 0xff
            // Integer.toHexString drops the leading zero (10 becomes "a"). Padding keeps two chars
            // per byte, so the digest is always 32 chars.
            if (v < 16) sb.append('0')
            sb.append(Integer.toHexString(v))
        }
        return sb.toString()
    }
}
