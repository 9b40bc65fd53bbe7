package com.rennono.nasagant.ui.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Releases the ExoPlayer and its listener when the effect is disposed. */
class TvMediaFeedPlayerDisposer(
    private val player: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    /** Removes the listener before releasing the player. */
    override fun dispose() {
        // Detach first so the listener gets no events while the player is being released.
        player.removeListener(listener)
        player.release()
    }
}
