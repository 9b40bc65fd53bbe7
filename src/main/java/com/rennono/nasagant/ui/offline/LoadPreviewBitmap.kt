/*
 * Turns an offline entry's stored location into a decoded Bitmap for preview, or null when it
 * cannot be read.
 */
package com.rennono.nasagant.ui.offline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.core.content.FileProvider

import com.rennono.nasagant.offline.OfflineFileEntry

import java.io.File
import java.io.InputStream

/**
 * 离线文件预览：
 * - 文件路径：经 FileProvider 转成 content URI
 * - content URI：直接解析
 * 两者都用 openInputStream 读；出错返回 null
 */
internal suspend fun loadPreviewBitmap(entry: OfflineFileEntry, context: Context): Bitmap? {
    return try {
        val uri = when {
            entry.uri.startsWith("content://") -> Uri.parse(entry.uri)
            else -> FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", File(entry.uri)
            )
        }
        // use closes the stream even if decoding throws; a null stream, or data BitmapFactory
        // cannot decode, also ends as null.
        context.contentResolver.openInputStream(uri)?.use { stream: InputStream ->
            BitmapFactory.decodeStream(stream)
        }
    } catch (_: Exception) {
        null
    }
}
