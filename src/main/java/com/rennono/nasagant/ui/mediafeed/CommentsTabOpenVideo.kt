package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.CommentGroup
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.UserData

/**
 * Click handler for a comment group. It holds the feed state that jumpToVideo needs to switch
 * playback.
 */
private class CommentsTabOpenVideo(
    private val group: CommentGroup,
    private val videos: MutableState<List<MediaEntry>>,
    private val currentCategory: MutableState<String>,
    private val userData: MutableState<UserData>,
    private val feedVideos: MutableState<List<MediaEntry>>,
    private val feedVersion: MutableIntState,
    private val currentIndex: MutableIntState,
    private val currentTab: MutableIntState,
    private val playTimeMs: MutableLongState,
    private val lastPosSaveSec: MutableLongState,
    private val holdFF: MutableState<Boolean>,
    private val videoScale: MutableState<Float>,
    private val context: Context
) : (() -> Unit) {
    override fun invoke() {
        // The group's path is looked up when clicked, not when built.
        val entry = findVideo(videos, group.path)
        // If no current video matches the path, the click does nothing.
        if (entry != null) jumpToVideo(
            currentCategory, videos, userData, feedVideos, feedVersion,
            currentIndex, currentTab, playTimeMs, lastPosSaveSec,
            holdFF, videoScale, context, entry
        )
    }
}
