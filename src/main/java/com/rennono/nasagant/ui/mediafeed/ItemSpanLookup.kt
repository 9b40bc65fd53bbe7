package com.rennono.nasagant.ui.mediafeed

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.rennono.nasagant.net.MediaEntry

/**
 * Maps a grid index to its entry's span. An index outside items throws instead of falling back to
 * a default span.
 */
class ItemSpanLookup(
    private val span: (LazyGridItemSpanScope, MediaEntry) -> GridItemSpan,
    private val items: List<MediaEntry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
