package com.rennono.nasagant.ui.mediafeed

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

// Advances the pager by one page once playback of the current item has ended.
suspend fun scrollToNextPage(pagerRef: MutableState<PagerState?>) {
    // With no pager held yet, this returns without scrolling or failing.
    val pager = pagerRef.value ?: return
    pager.animateScrollToPage(pager.currentPage + 1)
}
