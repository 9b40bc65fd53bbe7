package com.rennono.nasagant.ui.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.Color
import com.rennono.nasagant.App
import com.rennono.nasagant.net.MediaFeedRepo
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request

// ── 颜色常量 ──────────────────────────────────────────────────────────────────

val DIR_TINT        = Color(0xFF5AA9FF)

val FILE_TINT       = Color(0xFF9AA6B5)

// ── 工具 ──────────────────────────────────────────────────────────────────────

private fun formatSize(bytes: Long): String = when {
    // For example, 1_572_864 bytes shows as "1.5MB". KB has no decimal.
    bytes >= 1_073_741_824L -> "%.1fGB".format(bytes / 1_073_741_824.0)
    bytes >= 1_048_576L     -> "%.1fMB".format(bytes / 1_048_576.0)
    bytes >= 1_024L         -> "%.0fKB".format(bytes / 1_024.0)
    else                    -> "$bytes B"
}

private fun formatDate(epochSecs: Long): String = try {
    SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        .format(Date(epochSecs * 1000))
} catch (_: Exception) { "" }

// ── 文件项缩略图 ──────────────────────────────────────────────────────────────

private suspend fun fetchImage(
    context: Context, path: String, key: String,
): Bitmap? = withContext(Dispatchers.IO) {
    try {
        val url = MediaFeedRepo.buildPreviewUrl(context, path, key)
        val req = Request.Builder().url(url).build()
        App.okHttp.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val bytes = resp.body?.bytes() ?: return@withContext null
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            val maxPx = 2048
            var sample = 1
            // Halve the size until both sides fit 2048 px. A 5000×3000 image gets sample 4 and
            // decodes at 1250×750. If the bounds pass fails, the sizes stay negative and sample
            // stays 1.
            while (opts.outWidth / sample > maxPx || opts.outHeight / sample > maxPx) sample *= 2
            val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts2)
        }
    } catch (_: Exception) { null }
}

// ── 工具 ──────────────────────────────────────────────────────────────────────

private fun buildDownloadUrl(context: Context, path: String, key: String) =
    "${MediaFeedRepo.nasBase(context)}/download?path=${URLEncoder.encode(path, "UTF-8")}&key=${URLEncoder.encode(key, "UTF-8")}"

private fun isApkFile(file: File): Boolean {
    return try {
        // Files of 1024 bytes or less are rejected before the header is read.
        if (file.length() <= 1024) return false
        // ZIP 文件头 "PK"
        file.inputStream().use { s -> s.read() == 0x50 && s.read() == 0x4B }
    } catch (_: Exception) { false }
}

// ── TV 可取消下载 + 进度 ────────────────────────────────────────────────────────

private suspend fun downloadCancelable(
    url: String, dest: File, onCall: (Call) -> Unit,
    onProgress: (Long, Long) -> Unit,
): Boolean = withContext(Dispatchers.IO) {
    val tmp = File(dest.absolutePath + ".part")
    try {
        val call = App.okHttp.newCall(Request.Builder().url(url).build())
        // The call is handed out before execute, so the caller can cancel it. A cancel makes the
        // read throw, and the result is false.
        onCall(call)
        call.execute().use { resp ->
            val body = if (resp.isSuccessful) resp.body else null
            if (body == null) return@withContext false
            // This is -1 when the length is unknown, and it is passed to onProgress as is.
            val total = body.contentLength()
            var downloaded = 0L
            body.byteStream().use { input ->
                FileOutputStream(tmp).use { output ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    while (input.read(buf).also { n = it } > 0) {
                        output.write(buf, 0, n)
                        downloaded += n
                        onProgress(downloaded, total)
                    }
                }
            }
            // An empty body counts as a failure.
            if (downloaded <= 0) return@withContext false
            // The rename result is the return value, so a failed rename reports false.
            tmp.renameTo(dest)
        }
    } catch (_: Exception) {
        return@withContext false
    } finally {
        // After a successful rename there is nothing left to delete. On any other exit this
        // removes the partial file.
        tmp.delete()
    }
}
