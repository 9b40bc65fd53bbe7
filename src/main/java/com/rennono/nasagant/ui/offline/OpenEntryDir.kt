/*
 * Builds a click handler that enters a directory entry after closing any revealed row.
 */
package com.rennono.nasagant.ui.offline

import androidx.compose.runtime.MutableState

import com.rennono.nasagant.offline.OfflineFileEntry

internal fun OpenEntryDir(
    entry: OfflineFileEntry,
    revealedUriState: MutableState<String?>,
    currentDirState: MutableState<String>,
): () -> Unit {
    // dirPath "a" with name "b" gives "a/b"; an empty dirPath gives just "b", with no leading
    // slash.
    return { revealedUriState.value = null; currentDirState.value = if (entry.dirPath.isEmpty()) entry.name else "${entry.dirPath}/${entry.name}" }
}
