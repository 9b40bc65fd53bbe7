/*
 * Renders one directory row of a lazy list and connects it to shared mutable states for reveal,
 * rename, move, delete and the current directory. Each row gets a key built from its path and
 * name. A row is shown as revealed only when that key equals the shared revealed value, so at most
 * one row is revealed at a time.
 */
package com.rennono.nasagant.ui.offline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rennono.nasagant.offline.OfflineFileEntry

internal class OfflineDirItemContent(
    private val items: List<OfflineFileEntry>,
    private val revealedUriState: androidx.compose.runtime.MutableState<String?>,
    private val renameTargetState: androidx.compose.runtime.MutableState<OfflineFileEntry?>,
    private val renameTextState: androidx.compose.runtime.MutableState<String>,
    private val moveTargetState: androidx.compose.runtime.MutableState<OfflineFileEntry?>,
    private val deleteTargetState: androidx.compose.runtime.MutableState<OfflineFileEntry?>,
    private val currentDirState: androidx.compose.runtime.MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val item = items[index]
        // For dirPath "/a" and name "b" this builds the key "d_/a/b".
        val rowUri = "d_" + item.dirPath + "/" + item.name
        // The callbacks are remembered by row key or by item, so recomposition keeps the same
        // instances while the row's data stays the same.
        SwipeFileRow(
            item = item,
            rowUri = rowUri,
            revealed = revealedUriState.value == rowUri,
            onRevealChange = remember(rowUri) { RevealRowKey(rowUri, revealedUriState) },
            null,
            onRename = remember(item) { StartRenameFromMenu(item, revealedUriState, renameTargetState, renameTextState) },
            onMove = remember(item) { StartMoveFromMenu(item, revealedUriState, moveTargetState) },
            onDelete = remember(item) { StartDeleteFromMenu(item, revealedUriState, deleteTargetState) },
            onOpen = remember(item) { OpenEntryDir(item, revealedUriState, currentDirState) },
        )
    }
}
