/*
 * Menu variant of StartMove with identical effect on the shared states.
 */
package com.rennono.nasagant.ui.offline

import androidx.compose.runtime.MutableState

import com.rennono.nasagant.offline.OfflineFileEntry

internal fun StartMoveFromMenu(
    entry: OfflineFileEntry,
    revealedUriState: MutableState<String?>,
    moveTargetState: MutableState<OfflineFileEntry?>,
): () -> Unit {
    // Records the move target only after clearing the revealed key; nothing moves here.
    return { revealedUriState.value = null; moveTargetState.value = entry }
}
