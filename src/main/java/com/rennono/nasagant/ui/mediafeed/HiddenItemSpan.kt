package com.rennono.nasagant.ui.mediafeed

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.rennono.nasagant.net.MediaEntry

private class HiddenItemSpan(
    private val span: LazyGridItemSpanScope.(MediaEntry) -> GridItemSpan,
    private val items: List<MediaEntry>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Adapts a per-entry span lambda to the grid's index-based form, passing the scope through as
     * receiver.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
