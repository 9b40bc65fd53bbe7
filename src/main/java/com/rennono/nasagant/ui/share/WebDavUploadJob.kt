/*
 * Uploads the files one at a time to WebDAV on the IO dispatcher. Each target is built from the
 * base URL and the file name, and the returned link is collected. The first exception ends the
 * loop with Failed. After the IO block, the shown name is cleared and the result is written to the
 * caller's status state.
 */
package com.rennono.nasagant.ui.share

import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.WebDav
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WebDAV 上传任务：逐个上传文件，完成后把结果写入上传状态。
 */
internal class WebDavUploadJob(
    private val files: List<File>,
    private val webdavUrl: String,
    private val currentName: MutableState<String>,
    private val uploadStatus: MutableState<UploadStatus>,
) {
    suspend fun upload() {
        val links = mutableListOf<String>()
        val status = withContext(Dispatchers.IO) {
            try {
                for (file in files) {
                    // Only the name update hops to Main; the transfer itself stays on IO.
                    withContext(Dispatchers.Main) { currentName.value = file.name }
                    val target = WebDav.buildTarget(webdavUrl, file.name)
                    val direct = WebDav.put(file, target)
                    links += direct
                }
                UploadStatus.Success(links)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UploadStatus.Failed(e.message ?: "未知错误")
            }
        }
        // This runs after the IO block, for both success and failure.
        currentName.value = ""
        uploadStatus.value = status
    }
}
