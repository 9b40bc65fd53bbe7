/*
 * Shows the image preview for one pager page, taken from the shared preview list.
 */
package com.rennono.nasagant.ui.offline

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.rennono.nasagant.offline.OfflineFileEntry

class PreviewPagerPage(private val previewImages: MutableState<List<OfflineFileEntry>>) {
    @Composable
    fun PagerScope.Page(page: Int) {
        // The list is read on each composition, so page must be below the current size or the
        // lookup throws.
        ImagePreview(previewImages.value[page])
    }
}
