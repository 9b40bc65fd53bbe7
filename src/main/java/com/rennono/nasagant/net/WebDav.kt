/*
 * Turns a WebDAV folder address and a file name into one PUT URL and uploads the file body with
 * the shared OkHttp client, blocking the calling thread. buildTarget marks an address that is not
 * http(s) with an empty URL, and put turns that into an IOException, so upload reports every
 * failure by throwing.
 */
package com.rennono.nasagant.net

import com.rennono.nasagant.App
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * WebDAV 上传：对 WebDAV 目录地址 + 文件名发 HTTP PUT，成功返回文件地址，失败抛异常。
 */
object WebDav {

    /** 上传目标；地址不是 http(s) 时 putUrl 为空串。 */
    class Target(val putUrl: String)

    fun buildTarget(url: String, fileName: String): Target {
        val base = url.trim()
        if (!base.startsWith("http://", ignoreCase = true) && !base.startsWith("https://", ignoreCase = true)) {
            return Target("")
        }
        // 文件名按路径段编码（空格为 %20）
        val name = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20")
        /**
         * trimEnd('/') avoids a double slash; for example a base ending in dav/ with file "a
         * b.mp4" gives dav/a%20b.mp4.
         */
        return Target(base.trimEnd('/') + "/" + name)
    }

    fun put(file: File, target: Target): String {
        if (target.putUrl.isEmpty()) throw IOException("WebDAV地址格式错误")
        val req = Request.Builder()
            .url(target.putUrl)
            .put(file.asRequestBody("application/octet-stream".toMediaTypeOrNull()))
            .build()
        // The response body is not read; a non-2xx status becomes an IOException that carries the
        // code.
        App.okHttp.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("WebDAV 返回 HTTP ${resp.code}")
        }
        return target.putUrl
    }

    fun upload(url: String, file: File): String = put(file, buildTarget(url, file.name))
}
