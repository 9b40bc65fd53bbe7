/*
 * Uploads the files one by one on the IO dispatcher and posts the current name and a 0..1 progress
 * fraction through scope. It then sets status to Success with all links, or to Failed at the first
 * file that throws or yields no link.
 */
package com.rennono.nasagant.ui.share

import android.content.Context
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.AppKey
import com.rennono.nasagant.net.Uploader
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun doUpload(
    context: Context,
    validFiles: List<File>,
    serverUrl: String,
    currentName: MutableState<String>,
    uploadProgress: MutableState<Float>,
    scope: CoroutineScope,
    status: MutableState<UploadStatus>,
) {
    val appKey = AppKey.refresh(context)
    val uploader = Uploader()
    val uploaded = mutableListOf<String>()
    // Last published progress value; -1 lets the first update through
    var lastProgress = -1f

    suspend fun uploadAll(): UploadStatus = withContext(Dispatchers.IO) {
        for (file in validFiles) {
            scope.launch { currentName.value = file.name }
            val link = runCatching { uploader.uploadFile(file, serverUrl, appKey) { sent, total ->
                if (total > 0) {
                    // For example, sent 512 of total 2048 gives 0.25.
                    val pct = (sent.toDouble() / total.toDouble()).toFloat()
                        .coerceIn(0f, 1f)
                    // Repeated equal fractions are dropped, so each callback does not launch a
                    // coroutine.
                    if (pct != lastProgress) {
                        lastProgress = pct
                        scope.launch { uploadProgress.value = pct }
                    }
                }
            } }.getOrNull()
            if (link != null) {
                uploaded.add(link)
            } else {
                // Later files are not attempted, and the links gathered so far are discarded.
                return@withContext UploadStatus.Failed("Узел не ответил")
            }
        }
        UploadStatus.Success(uploaded)
    }

    val result = uploadAll()
    // Cleared whether the batch succeeded or failed.
    currentName.value = ""
    status.value = result
}
