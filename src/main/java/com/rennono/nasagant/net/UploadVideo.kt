/*
 * Uploads a video, given as a content URI or a file path, in resumable chunks and returns whether
 * the upload finished. It finds the byte size, ensures the target directory exists and opens a
 * session with uploadInit. It then skips the stream to the offset the session reports, sends
 * chunks through uploadChunk and ends with uploadCommit. Errors return false, but cancellation is
 * rethrown and the stream is closed in the finally block.
 */
package com.rennono.nasagant.net

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.min

private const val TAG = "MediaFeedRepo"

internal suspend fun uploadVideo(
    source: String,
    appContext: Context,
    dir: String,
    key: String,
    name: String,
    onProgress: (Int) -> Unit,
): Boolean {
    var size: Long
    var stream: InputStream? = null
    try {
        if (source.startsWith("content://")) {
            val uri = Uri.parse(source)
            stream = appContext.contentResolver.openInputStream(uri)
            if (stream == null) return false
            // -1 marks an unknown size; the descriptor length is tried first, then the
            // OpenableColumns.SIZE query, and errors from either are ignored so the check after
            // the branch decides.
            size = -1L
            try {
                appContext.contentResolver.openAssetFileDescriptor(uri, "r")?.use { afd ->
                    size = afd.length
                }
            } catch (_: Exception) {
            }
            if (size <= 0L) {
                try {
                    appContext.contentResolver.query(uri, null, null, null, null)?.use { c ->
                        val idx = c.getColumnIndex(OpenableColumns.SIZE)
                        if (idx >= 0 && c.moveToFirst()) {
                            size = c.getLong(idx)
                        }
                    }
                } catch (_: Exception) {
                }
            }
        } else {
            val f = File(source)
            if (!f.exists()) return false
            size = f.length()
            stream = FileInputStream(f)
        }
        // An unknown or zero size, including an empty file, stops the upload before any session is
        // opened.
        if (size <= 0L) {
            Log.d(TAG, "uploadVideo size<=0")
            return false
        }
        MediaFeedRepo.ensureDir(appContext, dir, key)
        val mtime = System.currentTimeMillis() / 1000
        val init = MediaFeedRepo.uploadInit(appContext, dir, name, size, mtime, key)
        if (init == null) {
            Log.d(TAG, "uploadVideo init=null dir=$dir name=$name size=$size")
            return false
        }
        // With an empty session id no chunk is sent and init.done alone is the result.
        if (init.id.isEmpty()) {
            Log.d(TAG, "uploadVideo init done=${init.done}")
            return init.done
        }
        // Resume from the offset reported by uploadInit.
        var skipped = 0L
        val off = init.offset
        // skip may move fewer bytes than asked, so it loops; a result of zero or less means the
        // stream ended before the resume offset.
        while (skipped < off) {
            val n = stream.skip(off - skipped)
            if (n <= 0L) return false
            skipped += n
        }
        var offset = init.offset
        val chunkBuf = ByteArray(init.chunkSize)
        while (offset < size) {
            val want = min(init.chunkSize.toLong(), size - offset).toInt()
            var total = 0
            // A short read ends this loop early, so total may be less than want.
            while (total < want) {
                val n = stream.read(chunkBuf, total, want - total)
                if (n <= 0) break
                total += n
            }
            if (total <= 0) return false
            // The slice has exactly the bytes read: with chunkSize 1,048,576 and 300,000 bytes
            // left, it holds 300,000.
            val slice = if (total == want) chunkBuf.copyOf(want) else chunkBuf.copyOf(total)
            val okChunk = MediaFeedRepo.uploadChunk(appContext, init.id, offset, slice, key)
            if (!okChunk) {
                Log.d(TAG, "uploadVideo chunk fail id=${init.id} offset=$offset read=$total")
                return false
            }
            offset += total
            // The product is computed as a Long: offset 2,500,000 of size 10,000,000 reports 25.
            onProgress((100 * offset / size).toInt().coerceAtMost(100))
        }
        val okCommit = MediaFeedRepo.uploadCommit(appContext, init.id, key)
        Log.d(TAG, "uploadVideo commitOk=$okCommit id=${init.id}")
        return okCommit
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        return false
    } finally {
        try {
            stream?.close()
        } catch (_: Exception) {
        }
    }
}
