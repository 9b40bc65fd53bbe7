/*
 * Menu variant of StartDelete with the same effect: close the revealed row, record the delete
 * target.
 */
package com.rennono.nasagant.ui.offline

import androidx.compose.runtime.MutableState

import com.rennono.nasagant.offline.OfflineFileEntry

internal fun StartDeleteFromMenu(
    entry: OfflineFileEntry,
    revealedUriState: MutableState<String?>,
    deleteTargetState: MutableState<OfflineFileEntry?>,
): () -> Unit {
    // Nothing is deleted here; the entry just replaces any previous delete target.
    return { revealedUriState.value = null; deleteTargetState.value = entry }
}
