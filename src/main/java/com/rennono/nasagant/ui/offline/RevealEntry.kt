/*
 * Returns a callback that reveals or hides an entry's row.
 */
package com.rennono.nasagant.ui.offline

import androidx.compose.runtime.MutableState

import com.rennono.nasagant.offline.OfflineFileEntry

internal fun RevealEntry(
    entry: OfflineFileEntry,
    revealedUriState: MutableState<String?>,
): (Boolean) -> Unit {
    // true stores the entry's uri as the revealed key; false clears it, so no row stays revealed.
    return { v -> revealedUriState.value = if (v) entry.uri else null }
}
