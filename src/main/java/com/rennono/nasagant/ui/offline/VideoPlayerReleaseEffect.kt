/*
 * Releases the preview ExoPlayer when the Compose disposable effect holding this result is
 * disposed.
 */
package com.rennono.nasagant.ui.offline

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Releases the preview player when disposed. */
class VideoPlayerReleaseEffect(private val player: ExoPlayer?) : DisposableEffectResult {
    override fun dispose() {
        // With a null player, disposal does nothing.
        player?.release()
    }
}
