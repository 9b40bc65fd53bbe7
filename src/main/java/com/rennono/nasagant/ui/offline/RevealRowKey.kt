/*
 * Same reveal toggle as RevealEntry, but keyed by any row key.
 */
package com.rennono.nasagant.ui.offline

import androidx.compose.runtime.MutableState

internal fun RevealRowKey(
    rowKey: String,
    revealedUriState: MutableState<String?>,
): (Boolean) -> Unit {
    // One shared state means revealing this row hides whichever was revealed before.
    return { v -> revealedUriState.value = if (v) rowKey else null }
}
