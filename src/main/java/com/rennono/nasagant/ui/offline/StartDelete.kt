/*
 * Builds a callback that marks an entry as the pending delete target.
 */
package com.rennono.nasagant.ui.offline

import androidx.compose.runtime.MutableState

import com.rennono.nasagant.offline.OfflineFileEntry

internal fun StartDelete(
    entry: OfflineFileEntry,
    revealedUriState: MutableState<String?>,
    deleteTargetState: MutableState<OfflineFileEntry?>,
): () -> Unit {
    // Only records the target after closing the revealed row; nothing is removed here, and any
    // earlier target is overwritten.
    return { revealedUriState.value = null; deleteTargetState.value = entry }
}
