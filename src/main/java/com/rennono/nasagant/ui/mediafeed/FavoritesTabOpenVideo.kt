package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.UserData

/**
 * Click handler for a favorites entry. Unlike the comments tab, it jumps straight to the captured
 * entry with no lookup.
 */
private class FavoritesTabOpenVideo(
    private val entry: MediaEntry,
    private val currentCategory: MutableState<String>,
    private val videos: MutableState<List<MediaEntry>>,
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
    /**
     * The entry is fixed when the handler is built, so later list changes don't alter it.
     */
    override fun invoke() {
        jumpToVideo(
            currentCategory, videos, userData, feedVideos, feedVersion,
            currentIndex, currentTab, playTimeMs, lastPosSaveSec,
            holdFF, videoScale, context, entry
        )
    }
}
