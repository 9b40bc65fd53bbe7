/*
 * Suspends until the list has jumped, without animation, to its first item at offset zero.
 */
package com.rennono.nasagant.ui.settings

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

internal class GridManageSectionScrollToTop(
    private val listState: LazyListState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.scrollToItem(0)
    }
}
