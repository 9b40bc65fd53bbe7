package com.rennono.nasagant.ui.mediafeed

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.MediaFeedRepo
import com.rennono.nasagant.net.UserData

/**
 * Grid cell builder for the likes tab. Tapping a cell jumps playback to that entry, using the
 * shared feed, index, tab and playback state holders.
 */
class LikesTabItemContent(
    private val items: List<MediaEntry>,
    private val context: android.content.Context,
    private val repo: MediaFeedRepo,
    private val currentCategory: androidx.compose.runtime.MutableState<String>,
    private val videos: androidx.compose.runtime.MutableState<List<MediaEntry>>,
    private val userData: androidx.compose.runtime.MutableState<UserData>,
    private val feedVideos: androidx.compose.runtime.MutableState<List<MediaEntry>>,
    private val feedVersion: androidx.compose.runtime.MutableIntState,
    private val currentIndex: androidx.compose.runtime.MutableIntState,
    private val currentTab: androidx.compose.runtime.MutableIntState,
    private val playTimeMs: androidx.compose.runtime.MutableLongState,
    private val lastPosSaveSec: androidx.compose.runtime.MutableLongState,
    private val holdFF: androidx.compose.runtime.MutableState<Boolean>,
    private val videoScale: androidx.compose.runtime.MutableState<Float>,
    private val appKey: androidx.compose.runtime.MutableState<String>,
    private val metas: androidx.compose.runtime.snapshots.SnapshotStateMap<String, MediaMeta>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Rebuilt only when context, repo or item change. The other holders are captured from the
        // first build, so a new holder instance passed in later would not reach an existing
        // action.
        val onTap = remember(context, repo, item) {
            LikesJumpAction(item, currentCategory, videos, userData, feedVideos,
                feedVersion, currentIndex, currentTab, playTimeMs,
                lastPosSaveSec, holdFF, videoScale, context)
        }
        // No label argument, so the cell uses the grid cell's default label.
        mediaFeedGridCell(repo, context, appKey, metas, item, onTap = onTap)
    }
}
