/*
 * Renders the row that moves one directory level up, closing any revealed row first.
 */
package com.rennono.nasagant.ui.offline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.UpRowItem(
    revealedUriState: MutableState<String?>,
    currentDirState: MutableState<String>,
) {
    // remember without keys keeps one lambda across recompositions; it reads currentDirState.value
    // when clicked, so it always starts from the latest directory.
    val onUp: () -> Unit = remember {
        { revealedUriState.value = null; currentDirState.value = parentDir(currentDirState.value) }
    }
    UpRow(onUp)
}
