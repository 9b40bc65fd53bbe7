package com.rennono.nasagant.ui.tv

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.Call
import org.json.JSONObject
import java.io.File

// Download phases: "down" while running, "fail" on error, "ok" once an APK is ready.
private fun startDownload(
    scope: CoroutineScope,
    downloadEntry: MutableState<JSONObject?>,
    downloadPhase: MutableState<String>,
    downloadReceived: MutableState<Long>,
    downloadTotal: MutableState<Long>,
    downloadFile: MutableState<File?>,
    downloadCall: MutableState<Call?>,
    context: Context,
    appKey: MutableState<String>,
    entry: JSONObject
) {
    val name = entry.optString("name")
    // Entries without a name are ignored and leave all download state unchanged.
    if (name.isEmpty()) return
    downloadEntry.value = entry
    downloadPhase.value = "down"
    downloadReceived.value = 0L
    // -1 marks an unknown size. Progress only replaces it with a positive total, so a known size
    // is never overwritten by an unknown one.
    downloadTotal.value = entry.optLong("size", -1L)
    downloadFile.value = null
    downloadCall.value = null
    val needInstall = name.endsWith(".apk", ignoreCase = true)
    scope.launch {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
        // Slashes become underscores so the name stays a single file inside dir and cannot point
        // into a subfolder.
        val file = File(dir, name.replace('/', '_'))
        // Any earlier file of the same name is removed before this download writes.
        file.delete()
        val url = buildDownloadUrl(context, entry.optString("path"), appKey.value)
        val success = downloadCancelable(
            url = url,
            dest = file,
            onCall = { downloadCall.value = it },
            onProgress = { received, total ->
                downloadReceived.value = received
                if (total > 0) downloadTotal.value = total
            }
        )
        // The finished call is dropped so closing the overlay later does not cancel it.
        downloadCall.value = null
        if (!success) {
            downloadFile.value = null
            downloadPhase.value = "fail"
            return@launch
        }
        // A file named .apk must really be an APK before it is offered for install
        if (needInstall && !isApkFile(file)) {
            file.delete()
            downloadFile.value = null
            downloadPhase.value = "fail"
            return@launch
        }
        if (needInstall) {
            downloadFile.value = file
            downloadPhase.value = "ok"
        } else {
            // Non-APK files close the overlay at once, and downloadFile stays null.
            downloadEntry.value = null
            Toast.makeText(context, "已保存到 ${file.absolutePath}", Toast.LENGTH_LONG).show()
        }
    }
}

private fun closeDownloadOverlay(
    downloadEntry: MutableState<JSONObject?>,
    downloadCall: MutableState<Call?>
) {
    downloadEntry.value = null
    downloadCall.value?.cancel()
    downloadCall.value = null
}

private fun handleBack(
    selected: JSONObject?,
    onBack: () -> Unit,
    overlayEntry: MutableState<JSONObject?>,
    downloadEntry: MutableState<JSONObject?>,
    downloadCall: MutableState<Call?>,
    selectedEntry: MutableState<JSONObject?>,
    currentPath: MutableState<String>
) {
    // Closes the innermost layer first: overlay, then download, then selection, then one folder
    // up. Only at the root does onBack run.
    when {
        overlayEntry.value != null -> overlayEntry.value = null
        downloadEntry.value != null -> closeDownloadOverlay(downloadEntry, downloadCall)
        selected != null -> selectedEntry.value = null
        currentPath.value.isNotEmpty() -> {
            // Moves up one level: "a/b/c" becomes "a/b", and "a" becomes the root "".
            currentPath.value = if (currentPath.value.contains('/')) {
                currentPath.value.substringBeforeLast('/')
            } else {
                ""
            }
        }
        else -> onBack()
    }
}

private fun saveDownloadedFile(
    scope: CoroutineScope,
    downloadFile: MutableState<File?>,
    downloadEntry: MutableState<JSONObject?>,
    context: Context
) {
    val file = downloadFile.value
    // The overlay closes before the export starts; the export runs on in scope.
    downloadEntry.value = null
    if (file != null) {
        scope.launch { exportFile(context, file) }
    }
}

private fun showSavedPath(
    context: Context,
    downloadFile: MutableState<File?>,
    downloadEntry: MutableState<JSONObject?>
) {
    val path = downloadFile.value?.absolutePath.orEmpty()
    downloadEntry.value = null
    Toast.makeText(context, "已保存到 $path", Toast.LENGTH_LONG).show()
}

private fun showPrevious(list: List<JSONObject>, i: Int, selectedEntry: MutableState<JSONObject?>) {
    val size = list.size
    // Adding size keeps the index non-negative, so the first entry wraps to the last: i = 0, size
    // = 5 gives 4. The list must not be empty.
    selectedEntry.value = list[(i - 1 + size) % size]
}

private fun showNext(list: List<JSONObject>, i: Int, selectedEntry: MutableState<JSONObject?>) {
    val size = list.size
    // The last entry wraps to the first: i = 4, size = 5 gives 0. The list must not be empty.
    selectedEntry.value = list[(i + 1) % size]
}

// Plain setters for the screen's state holders.
private fun setAppKeyOnly(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCurrentPathOnly(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEntriesOnly(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}

private fun setIsLoadingOnly(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setErrorMessageOnly(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedEntryOnly(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun setPreviewOnly(state: MutableState<Bitmap?>, value: Bitmap?) {
    state.value = value
}

private fun setShowOverlayOnly(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setDownloadEntryOnly(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun setDownloadPhaseOnly(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDownloadReceivedOnly(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun setDownloadTotalOnly(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun setDownloadFileOnly(state: MutableState<File?>, value: File?) {
    state.value = value
}

private fun setDownloadCallOnly(state: MutableState<Call?>, value: Call?) {
    state.value = value
}

internal fun setOverlayEntryOnly(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}
