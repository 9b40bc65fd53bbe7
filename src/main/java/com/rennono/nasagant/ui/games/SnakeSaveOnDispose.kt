/*
 * Saves the snake game and frees its audio when the effect holding this result is disposed,
 * passing the stored state holders to saveGame and then releasing the audio.
 */
package com.rennono.nasagant.ui.games

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Saves the current game and frees the audio when the effect leaves composition.
class SnakeSaveOnDispose(
    private val audio: GameAudio,
    private val context: Context,
    private val playState: MutableState<String>,
    private val body: MutableState<List<Seg>>,
    private val food: MutableState<IntArray>,
    private val score: MutableIntState,
    private val interval: MutableIntState,
    private val dirX: MutableIntState,
    private val dirY: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        // The holders themselves are passed, so whatever saveGame reads reflects their values at
        // disposal time.
        saveGame(context, playState, body, food, score, interval, dirX, dirY)
        audio.release()
    }
}
