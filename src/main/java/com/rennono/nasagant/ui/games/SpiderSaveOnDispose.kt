/*
 * When the effect is disposed, saves the current game with its suit count and releases the audio.
 */
package com.rennono.nasagant.ui.games

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SpiderSaveOnDispose(private val audio: GameAudio, private val context: Context, private val gameState: MutableState<Game>, private val suitsCountState: MutableIntState) : DisposableEffectResult {
    /**
     * The game is saved before the audio is released.
     */
    override fun dispose() { saveGame(context, gameState.value, suitsCountState.intValue); audio.release() }
}
