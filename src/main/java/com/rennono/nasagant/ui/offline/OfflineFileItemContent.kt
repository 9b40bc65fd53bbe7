/*
 * Renders the lazy-list row for one index as a swipeable file row and links each row action to
 * shared screen state. Every row gets the same MutableState holders. revealedUri decides which row
 * shows as open. The rename, move, delete, install and preview states are handed to the action
 * objects. Those objects are created inside remember, so recomposition reuses them until their
 * keys change.
 */
package com.rennono.nasagant.ui.offline

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.rennono.nasagant.offline.OfflineFileEntry

class OfflineFileItemContent(
    private val items: List<Any>,
    private val context: Context,
    private val fileEntries: List<OfflineFileEntry>,
    private val revealedUri: MutableState<String?>,
    private val renameTarget: MutableState<OfflineFileEntry?>,
    private val renameText: MutableState<String>,
    private val moveTarget: MutableState<OfflineFileEntry?>,
    private val deleteTarget: MutableState<OfflineFileEntry?>,
    private val installTarget: MutableState<OfflineFileEntry?>,
    private val previewImages: MutableState<List<OfflineFileEntry>>,
    private val previewIndex: MutableState<Int>,
    private val previewVideo: MutableState<OfflineFileEntry?>
) {
    // One swipeable row per entry; the row actions are remembered per entry.
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // items may hold any type, but the element at this index must be an OfflineFileEntry, or
        // the cast throws ClassCastException.
        val entry = items[index] as OfflineFileEntry
        // Only a row whose uri equals the single revealedUri value is drawn open. If revealedUri
        // holds another entry's uri, this row is closed.
        val isRevealed = revealedUri.value == entry.uri
        SwipeFileRow(
            entry,
            entry.uri,
            isRevealed,
            remember(entry) { RevealEntry(entry, revealedUri) },
            remember(context, entry) { ShareEntry(context, entry, revealedUri) },
            remember(entry) { StartRename(entry, revealedUri, renameTarget, renameText) },
            remember(entry) { StartMove(entry, revealedUri, moveTarget) },
            remember(entry) { StartDelete(entry, revealedUri, deleteTarget) },
            remember(entry, fileEntries, context) {
                // The open action receives the whole fileEntries list and the preview states. It
                // is rebuilt when that list, the entry or the context changes.
                OpenEntryAction(
                    entry, fileEntries, context, installTarget,
                    previewImages, previewIndex, previewVideo
                )
            }
        )
    }
}
