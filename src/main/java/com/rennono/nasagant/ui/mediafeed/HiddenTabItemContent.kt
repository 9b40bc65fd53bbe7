package com.rennono.nasagant.ui.mediafeed

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.MediaFeedRepo

/**
 * Grid cell builder for the hidden tab. Each cell gets the hidden label and a confirm callback,
 * both bound to the entry at its index.
 */
class HiddenTabItemContent(
    private val items: List<MediaEntry>,
    private val unhideConfirmPath: androidx.compose.runtime.MutableState<String>,
    private val repo: MediaFeedRepo,
    private val context: android.content.Context,
    private val appKey: androidx.compose.runtime.MutableState<String>,
    private val metas: androidx.compose.runtime.snapshots.SnapshotStateMap<String, MediaMeta>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Keyed on the item alone, so a slot that now shows a different entry gets new callbacks
        // instead of ones bound to the old entry.
        val onConfirm = remember(item) { confirmUnhide(item, unhideConfirmPath) }
        val onHide = remember(item) { unhideEntry(item, unhideConfirmPath) }
        mediaFeedGridCell(repo, context, appKey, metas, item, "已隐藏", onConfirm, onHide)
    }
}
