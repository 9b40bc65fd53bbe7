/*
 * Lets a DisposableEffect release its ExoPlayer when the effect leaves composition or its keys
 * change.
 */
package com.rennono.nasagant.ui.tv

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

// ExoPlayer 不属于 Compose 管理，必须手动释放
internal class PlayerDisposer(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
