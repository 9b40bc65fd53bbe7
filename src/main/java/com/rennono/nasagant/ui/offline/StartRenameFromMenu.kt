/*
 * Menu variant of StartRename that updates the same three states the same way.
 */
package com.rennono.nasagant.ui.offline

import androidx.compose.runtime.MutableState

import com.rennono.nasagant.offline.OfflineFileEntry

internal fun StartRenameFromMenu(
    entry: OfflineFileEntry,
    revealedUriState: MutableState<String?>,
    renameTargetState: MutableState<OfflineFileEntry?>,
    renameTextState: MutableState<String>,
): () -> Unit {
    // The text is reset to entry.name each time, so a previous rename's text never carries over.
    return { revealedUriState.value = null; renameTargetState.value = entry; renameTextState.value = entry.name }
}
