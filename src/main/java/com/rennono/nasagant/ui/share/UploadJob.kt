/*
 * Uploads the files one after another through the uploader and returns the outcome as a status
 * value. For each file, it shows the name and resets progress on the main dispatcher. It then
 * turns the uploader's byte callbacks into a throttled fraction that is posted through postToMain.
 * Each returned link is appended to the caller's shared list, which is handed to Success. The
 * first exception ends the loop with Failed, but cancellation is rethrown.
 */
package com.rennono.nasagant.ui.share

import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.Uploader
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

/** 上传任务：逐个上传文件并更新进度条。 */
internal class UploadJob(
    private val files: List<File>,
    private val links: MutableList<String>,
    private val uploader: Uploader,
    private val serverUrl: String,
    private val appKey: String,
    private val currentName: MutableState<String>,
    private val progress: MutableState<Float>,
    private val lastProgress: Ref.FloatRef,
    private val scope: CoroutineScope,
) {
    suspend fun upload(): UploadStatus {
        var status: UploadStatus? = null
        try {
            for (file in files) {
                withContext(Dispatchers.Main) {
                    currentName.value = file.name
                    progress.value = 0f
                }
                // This resets the throttle baseline so the new file's first 1% step is reported.
                lastProgress.element = 0f
                val link = uploader.uploadFile(file, serverUrl, appKey) { transferred, total ->
                    if (total > 0) {
                        // For example, 512 of 2048 bytes gives 0.25. A total of zero or less skips
                        // the update.
                        val p = transferred.toFloat() / total
                        // 进度至少变化 1% 或已完成时才刷新界面
                        if (p - lastProgress.element >= 0.01f || p >= 1f) {
                            lastProgress.element = p
                            postToMain(scope) { progress.value = p }
                        }
                    }
                }
                // 装入所有上传成功的链接
                links.add(link)
            }
            // Success holds the caller's list itself, so any entries it already had also appear.
            status = UploadStatus.Success(links)
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so without this the next catch would
            // report cancellation as Failed.
            throw e
        } catch (e: Exception) {
            status = UploadStatus.Failed(e.message ?: "未知错误")
        }
        // Both try and the last catch assign status, so it is never null here.
        return status!!
    }
}
