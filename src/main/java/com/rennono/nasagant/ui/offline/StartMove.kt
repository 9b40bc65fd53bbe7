/*
 * Builds a callback that marks an entry as the pending move target.
 */
package com.rennono.nasagant.ui.offline

import androidx.compose.runtime.MutableState

import com.rennono.nasagant.offline.OfflineFileEntry

internal fun StartMove(
    entry: OfflineFileEntry,
    revealedUriState: MutableState<String?>,
    moveTargetState: MutableState<OfflineFileEntry?>,
): () -> Unit {
    // Closes the revealed row, then records the entry; no file is moved here, and earlier targets
    // are overwritten.
    return { revealedUriState.value = null; moveTargetState.value = entry }
}
