package com.rennono.nasagant.ui.games

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Bundles the game's state holders so one game step can be passed around as a plain () -> Unit;
 * every call hands the same holders to tick.
 */
internal class SnakeTick(
    private val audio: GameAudio,
    private val playState: MutableState<String>,
    private val pendingDirs: ArrayDeque<Int>,
    private val context: Context,
    private val body: MutableState<List<Seg>>,
    private val dirX: MutableIntState,
    private val dirY: MutableIntState,
    private val nextSegId: MutableIntState,
    private val score: MutableIntState,
    private val interval: MutableIntState,
    private val food: MutableState<IntArray>,
    private val accelerating: MutableState<Boolean>,
    private val best: MutableIntState,
    private val showOverDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = tick(audio, playState, pendingDirs, context, body, dirX, dirY, nextSegId, score, interval, food, accelerating, best, showOverDialog)
}
