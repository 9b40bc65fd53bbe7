/*
 * Downloads an APK from the configured update host into the app cache, checks it, and installs it,
 * returning a status message string instead of throwing. downloadAndInstall streams the body into
 * a ".part" file while reporting percent progress. It then checks the size and ZIP header and
 * renames the file to its final name. Before handing the file to installApk, it compares the
 * package name and signing certificates with the installed app. installApk runs pm install through
 * su when a root shell reports uid 0, and otherwise opens the system installer through a
 * FileProvider content URI. The OkHttp call and su processes block the calling thread.
 */
package com.rennono.nasagant.net

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import com.rennono.nasagant.App
import com.rennono.nasagant.data.Prefs
import java.io.File
import java.io.FileInputStream
import okhttp3.Request

object SelfUpdate {
    private const val APK_PATH = "/download?path=%E6%95%B0%E6%8D%AE%E5%85%B1%E4%BA%AB%2F%E4%B8%B4%E6%97%B6%E7%9B%AE%E5%BD%95%2Fapp-debug.apk"
    private const val APK_FILE = "debug_update.apk"

    fun apkUrl(context: Context): String =
        "http://${Prefs.updateHost(context)}$APK_PATH"

    fun downloadAndInstall(context: Context, onProgress: (Int) -> Unit): String {
        // The earlier final file is removed first, so after a failed run no stale APK remains
        // under that name.
        val target = File(context.cacheDir, APK_FILE).apply { delete() }
        val temp = File(context.cacheDir, "$APK_FILE.part")
        return try {
            App.okHttp.newCall(Request.Builder().url(apkUrl(context)).build()).execute().use { response ->
                if (!response.isSuccessful) return "下载失败：HTTP ${response.code}"
                val body = response.body ?: return "下载失败：无数据"
                val total = body.contentLength()
                temp.outputStream().use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(64 * 1024)
                        var downloaded = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            downloaded += n
                            // Progress is reported only when the length is known; 32768 of 65536
                            // bytes gives 50, while a length of -1 sends no callbacks.
                            if (total > 0) onProgress(((downloaded * 100) / total).toInt().coerceIn(0, 100))
                        }
                        // Because use is inline, this return leaves downloadAndInstall itself,
                        // closing the streams and response on the way out.
                        if (downloaded == 0L) return "下载失败：文件为空"
                    }
                }
                // Bodies of 1024 bytes or fewer are rejected before the header is read.
                if (temp.length() <= 1024) { temp.delete(); return "下载失败：文件无效" }
                // An APK is a ZIP archive, which starts with "PK"
                val zipMagic = FileInputStream(temp).use { it.read() == 0x50 && it.read() == 0x4B }
                if (!zipMagic) { temp.delete(); return "下载失败：文件无效" }
                // renameTo signals failure by returning false rather than throwing.
                if (!temp.renameTo(target)) { temp.delete(); return "下载失败：写入失败" }
            }
            if (!matchesInstalledApp(context, target)) {
                target.delete()
                return "下载失败：安装包签名不匹配"
            }
            installApk(context, target)
        } catch (e: Exception) {
            temp.delete()
            "下载失败：网络异常"
        }
    }

    fun installApk(context: Context, apk: File): String {
        return if (hasSu()) {
            val output = rootInstall(apk)
            when {
                // Success is judged only by this text in the pm output, and empty output is
                // replaced by a fixed message.
                output.contains("Success") -> "安装完成"
                else -> "安装失败：${output.trim().ifEmpty { "pm install无输出" }}"
            }
        } else {
            try {
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
                // The read-grant flag lets the installer open the content URI of a file in private
                // cache.
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(intent)
                "已拉起安装器，请在安装界面确认"
            } catch (e: Exception) {
                "安装失败：请检查未知来源应用安装权限"
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun matchesInstalledApp(context: Context, apk: File): Boolean {
        val pm = context.packageManager
        val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != context.packageName) return false
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val expected = installed.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
        val actual = archive.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
        // An empty installed set yields false. Set comparison ignores the order and duplicates of
        // certificates.
        return expected.isNotEmpty() && expected == actual
    }

    private fun hasSu(): Boolean {
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("su", "0", "id"))
            val output = readProcessOutput(process)
            // The output must show uid=0 and the exit code must be zero. Output is read before
            // waitFor.
            output.contains("uid=0") && process.waitFor() == 0
        } catch (_: Exception) {
            false
        }
    }

    private fun rootInstall(apk: File): String {
        var output = try {
            val process = Runtime.getRuntime().exec(arrayOf("su", "0", "pm", "install", "-r", apk.absolutePath))
            readProcessOutput(process).also { process.waitFor() }
        } catch (_: Exception) {
            ""
        }
        // The first attempt hands pm the file path.
        if (output.contains("Success")) return output
        // Fall back to streaming the APK through stdin when pm cannot read the file path
        return try {
            // With -S, pm reads exactly this many bytes from stdin. Closing the stream ends the
            // input before the output is read.
            val process = Runtime.getRuntime().exec(arrayOf("su", "0", "pm", "install", "-r", "-S", apk.length().toString()))
            process.outputStream.use { out -> apk.inputStream().use { it.copyTo(out) } }
            readProcessOutput(process).also { process.waitFor() }
        } catch (_: Exception) {
            // If the fallback throws, the first attempt's output is returned, which may be empty.
            output
        }
    }

    private fun readProcessOutput(process: Process): String =
        try {
            // Stdout is read to its end before stderr, and the two are joined. Any read error
            // gives an empty string.
            process.inputStream.readBytes().decodeToString() +
                process.errorStream.readBytes().decodeToString()
        } catch (_: Exception) {
            ""
        }
}
