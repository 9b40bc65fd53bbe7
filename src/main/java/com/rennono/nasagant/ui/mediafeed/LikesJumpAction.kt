package com.rennono.nasagant.ui.mediafeed

import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.UserData

/**
 * Tap action for a liked entry. It passes the state holders themselves, so the jump sees whatever
 * they hold when tapped, not what they held when this object was built.
 */
internal class LikesJumpAction(
    private val entry: MediaEntry,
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
    private val context: android.content.Context,
) : () -> Unit {
    override fun invoke() {
        mediaFeedJumpToVideo(currentCategory, videos, userData, feedVideos, feedVersion, currentIndex, currentTab, playTimeMs, lastPosSaveSec, holdFF, videoScale, context, entry)
    }
}
