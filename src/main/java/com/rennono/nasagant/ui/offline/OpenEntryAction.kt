/*
 * Chooses what opening an offline entry does, checking in order for an APK, then an image, then a
 * video, then anything else. The first three cases only write a shared state for the UI to act on,
 * while other files are opened directly.
 */
package com.rennono.nasagant.ui.offline

import com.rennono.nasagant.offline.OfflineFileEntry
import com.rennono.nasagant.offline.OfflineFiles

internal class OpenEntryAction(
    private val entry: OfflineFileEntry,
    private val fileEntries: List<OfflineFileEntry>,
    private val context: android.content.Context,
    private val installTargetState: androidx.compose.runtime.MutableState<OfflineFileEntry?>,
    private val previewImagesState: androidx.compose.runtime.MutableState<List<OfflineFileEntry>>,
    private val previewIndexState: androidx.compose.runtime.MutableState<Int>,
    private val previewVideoState: androidx.compose.runtime.MutableState<OfflineFileEntry?>,
) : () -> Unit {
    override fun invoke() {
        when {
            OfflineFiles.isApk(entry) -> installTargetState.value = entry
            OfflineFiles.isImage(entry) -> {
                val images = fileEntries.filter { OfflineFiles.isImage(it) }
                previewImagesState.value = images
                // The index points into the filtered image list, not into fileEntries, and it is
                // -1 when the entry is missing from fileEntries.
                previewIndexState.value = images.indexOf(entry)
            }

            OfflineFiles.isVideo(entry) -> previewVideoState.value = entry
            else -> OfflineFiles.open(context, entry)
        }
    }
}
