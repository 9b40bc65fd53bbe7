/*
 * Uploads one file as a multipart form with a fixed "rennono" field and a file part typed by its
 * extension. The body is wrapped so each chunk OkHttp writes reports progress. The call blocks the
 * calling thread, throws on a non-2xx status and returns a URL built from serverUrl and the file
 * name.
 */
package com.rennono.nasagant.net

import android.net.Uri
import com.rennono.nasagant.App
import java.io.File
import java.util.Locale
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * 上传实现：
 * multipart 表单（字段 rennono=your_parm_here + file=该文件），
 * 可选 X-Walk-App-Key 头；onProgress 在写出过程中回调。
 * 返回上传文件的访问 URL（serverUrl 的 "/upload" → "/" 再拼 URL 编码后的文件名）。
 */
class Uploader(
    private val client: OkHttpClient = App.okHttp,
) {
    /**
     * Blocks until the server answers; I/O exceptions propagate to the caller.
     */
    fun uploadFile(
        file: File,
        serverUrl: String,
        appKey: String,
        onProgress: (written: Long, total: Long) -> Unit,
    ): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("rennono", "your_parm_here")
            .addFormDataPart(
                "file",
                file.name,
                file.asRequestBody(mimeOf(file.name)),
            )
            .build()
        val countingBody = CountingRequestBody(body, onProgress)
        val req = Request.Builder()
            .url(serverUrl)
            .header("Accept", "*/*")
            .post(countingBody)
            .apply { if (appKey.isNotEmpty()) header("X-Walk-App-Key", appKey) }
            .build()
        // The response body is never read; use closes it.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw RuntimeException("服务器返回 HTTP ${resp.code}")
        }
        // Replaces each "/upload" with "/"; serverUrl "h/upload" and file "a b.jpg" give
        // "h/a%20b.jpg".
        return serverUrl.replace("/upload", "/") + Uri.encode(file.name)
    }

    private fun mimeOf(name: String): MediaType? {
        // No dot gives "" and so octet-stream; "x.tar.gz" gives "gz", also octet-stream; Locale.US
        // keeps "PHOTO.JPG" lowercasing to "jpg" in any locale.
        val ext = name.substringAfterLast('.', "").lowercase(Locale.US)
        val type = when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "mp4" -> "video/mp4"
            "bmp" -> "image/bmp"
            "mp3" -> "audio/mpeg"
            "webp" -> "image/webp"
            "svg" -> "image/svg+xml"
            "zip" -> "application/zip"
            "rar" -> "application/rar"
            "7z" -> "application/x-7z-compressed"
            "pdf" -> "application/pdf"
            "json" -> "application/json"
            "txt" -> "text/plain"
            "htm", "html" -> "text/html"
            "apk" -> "application/vnd.android.package-archive"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "ppt" -> "application/vnd.ms-powerpoint"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            else -> "application/octet-stream"
        }
        return type.toMediaTypeOrNull()
    }

    /** 统计写出字节数，用于上传进度 */
    private class CountingRequestBody(
        private val delegate: RequestBody,
        private val onProgress: (Long, Long) -> Unit,
    ) : RequestBody() {
        override fun contentType() = delegate.contentType()
        override fun contentLength() = delegate.contentLength()
        /**
         * Total is passed unchanged, so it is -1 when the delegate cannot report a length.
         */
        override fun writeTo(sink: BufferedSink) {
            val total = contentLength()
            val buffered = object : ForwardingSink(sink) {
                var written = 0L

                // Counts only after the downstream write returns, so progress never runs ahead of
                // bytes handed on.
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    written += byteCount
                    onProgress(written, total)
                }
            }.buffer()
            delegate.writeTo(buffered)
            // buffer() holds bytes in its own buffer; without this flush the last chunk would not
            // reach the sink or trigger its progress callback.
            buffered.flush()
        }
    }
}
