package com.rennono.nasagant.ui.share

import android.content.Context
import com.rennono.nasagant.net.AppKey
import com.rennono.nasagant.net.Uploader
import java.io.File

/** 分享上传：逐个上传文件到 NAS，进度、链接与错误经回调交给调用方（回调在调用线程上执行）。 */
internal object ShareUploader {
    suspend fun upload(
        ctx: Context,
        serverUrl: String,
        files: List<File>,
        onProgress: (name: String, progress: Float) -> Unit,
        onResult: (links: List<String>) -> Unit,
        onError: (name: String, msg: String) -> Unit,
    ) {
        val appKey = AppKey.refresh(ctx)
        val uploader = Uploader()
        val links = mutableListOf<String>()
        for (file in files) {
            onProgress(file.name, 0f)
            var lastProgress = 0f
            try {
                links += uploader.uploadFile(file, serverUrl, appKey) { transferred, total ->
                    if (total > 0) {
                        val p = transferred.toFloat() / total
                        // 进度至少变化 1% 或已完成时才回调
                        if (p - lastProgress >= 0.01f || p >= 1f) {
                            lastProgress = p
                            onProgress(file.name, p)
                        }
                    }
                }
            } catch (e: Exception) {
                // The first failure ends the run; links of earlier files are not reported.
                onError(file.name, e.message ?: "未知错误")
                return
            }
        }
        onResult(links)
    }
}
