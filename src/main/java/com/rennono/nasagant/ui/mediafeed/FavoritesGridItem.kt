package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.MediaFeedRepo

/**
 * Cell content for one favorite, built from the shared feed state that a play click updates.
 */
private class FavoritesGridItem(
    private val items: List<MediaEntry>,
    private val context: Context,
    private val repo: MediaFeedRepo,
    private val currentCategory: MutableState<RepoCategory?>,
    private val videos: MutableState<List<MediaEntry>>,
    private val userData: MutableState<UserData?>,
    private val feedVideos: MutableState<List<MediaEntry>>,
    private val feedVersion: MutableIntState,
    private val currentIndex: MutableIntState,
    private val currentTab: MutableIntState,
    private val playTimeMs: MutableLongState,
    private val lastPosSaveSec: MutableLongState,
    private val holdFF: MutableState<Boolean>,
    private val videoScale: MutableState<Float>,
    private val appKey: MutableState<String>,
    private val metas: SnapshotStateMap<String, ThumbMeta>
) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        // Throws if index is outside items; the grid count must equal items.size.
        val item = items[index]
        // Keyed on context, repo and item only; the state holders go in as references, so they
        // never force a new handler.
        val onPlay = remember(context, repo, item) {
            favoriteEntryClick(item, currentCategory, videos, userData, feedVideos,
                feedVersion, currentIndex, currentTab, playTimeMs, lastPosSaveSec,
                holdFF, videoScale, context)
        }
        GridCell(repo, context, appKey, metas, item,
            onPlay = onPlay)
    }
}
