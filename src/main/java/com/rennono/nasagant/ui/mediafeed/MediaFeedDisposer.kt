package com.rennono.nasagant.ui.mediafeed

import android.app.Activity
import android.content.pm.ActivityInfo
import com.rennono.nasagant.net.MediaEntry
import com.rennono.nasagant.net.MediaFeedRepo
import kotlinx.coroutines.launch

class MediaFeedDisposer(
    private val repo: MediaFeedRepo,
    private val context: android.content.Context,
    private val controller: androidx.core.view.WindowInsetsControllerCompat?,
    private val originLight: kotlin.jvm.internal.Ref.BooleanRef,
    private val player: androidx.media3.exoplayer.ExoPlayer,
    private val currentCategory: androidx.compose.runtime.MutableState<String>,
    private val currentIndex: androidx.compose.runtime.MutableIntState,
    private val feedVideos: androidx.compose.runtime.MutableState<List<MediaEntry>>,
    private val playTimeMs: androidx.compose.runtime.MutableLongState,
    private val dataDirty: androidx.compose.runtime.MutableState<Boolean>,
    private val userData: androidx.compose.runtime.MutableState<com.rennono.nasagant.net.UserData>,
    private val appKey: androidx.compose.runtime.MutableState<String>,
    private val isFullscreen: androidx.compose.runtime.MutableState<Boolean>,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        mediaFeedSavePlaybackPos(
            context,
            currentCategory,
            currentIndex,
            feedVideos,
            playTimeMs
        )
        // When dirty, the local save always runs and is synchronous. The remote save also needs a
        // non-empty app key.
        if (dataDirty.value) {
            // Read once here, so the background save uses the values current at disposal even if
            // the holders change afterwards.
            val snapshot = userData.value
            val key = appKey.value
            repo.saveLocalUserData(context, snapshot)
            if (key.isNotEmpty()) {
                // A standalone IO scope, not tied to composition, so the upload can outlive this
                // screen. Nothing here cancels it.
                kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)
                    .launch { saveAppKeyUserData(repo, context, snapshot, key) }
            }
        }
        // Returns orientation control to the system only when disposed while fullscreen. This is
        // skipped if the context is not an Activity.
        if (isFullscreen.value) {
            (context as? Activity)?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        controller?.setAppearanceLightStatusBars(originLight.element)
        // Done last; the player must not be touched after this.
        player.release()
    }
}
