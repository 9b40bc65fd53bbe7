/*
 * Turns hardware key presses into snake game actions and reports whether each press was consumed.
 * It implements the (KeyEvent) -> Boolean function type, so an instance can be passed directly
 * where a key callback is expected. Arrow keys map to direction codes 0 up, 1 right, 2 down, 3
 * left and reach pushDir only while the play state is "running". Center or Enter plays a click,
 * then starts a game from "idle" or "over", or calls togglePause from "running" or "paused". Every
 * call reads and writes the same holders passed in at construction.
 */
package com.rennono.nasagant.ui.games

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SnakeScreenKeyHandler(
    private val playState: MutableState<String>,
    private val pendingDirs: ArrayDeque<Int>,
    private val dirX: MutableIntState,
    private val dirY: MutableIntState,
    private val audio: GameAudio,
    private val context: Context,
    private val body: MutableState<List<Seg>>,
    private val nextSegId: MutableIntState,
    private val score: MutableIntState,
    private val interval: MutableIntState,
    private val food: MutableState<IntArray>,
    private val accelerating: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = when {
        // Only key-down acts; releases and other event types return false, so one press triggers
        // once.
        event.type != KeyEventType.KeyDown -> false
        // Arrow presses return true even when the game is not running, so they stop propagating in
        // every state.
        event.key == Key.DirectionUp -> {
                if (playStateValue(playState) == "running") pushDir(
                    pendingDirs,
                    dirX,
                    dirY,
                    0
                )
                true
            }
        // Same running-only guard and consumed result as the other arrows, with code 1.
        event.key == Key.DirectionRight -> {
                if (playStateValue(playState) == "running") pushDir(
                    pendingDirs,
                    dirX,
                    dirY,
                    1
                )
                true
            }
        event.key == Key.DirectionDown -> {
                if (playStateValue(playState) == "running") pushDir(
                    pendingDirs,
                    dirX,
                    dirY,
                    2
                )
                true
            }
        event.key == Key.DirectionLeft -> {
                if (playStateValue(playState) == "running") pushDir(
                    pendingDirs,
                    dirX,
                    dirY,
                    3
                )
                true
            }
        // The click sounds before the state check, so it plays in every state, including a string
        // no branch below matches.
        event.key == Key.DirectionCenter || event.key == Key.Enter -> {
                playSfx(audio, "click")
                // Idle and over both reset through startGame with identical arguments; running and
                // paused both pass the same holders to togglePause. Any other value does nothing,
                // yet the press still returns true.
                when (playStateValue(playState)) {
                    "idle" -> startGame(
                        audio,
                        pendingDirs,
                        context,
                        body,
                        nextSegId,
                        dirX,
                        dirY,
                        score,
                        interval,
                        food,
                        playState
                    )
                    "over" -> startGame(
                        audio,
                        pendingDirs,
                        context,
                        body,
                        nextSegId,
                        dirX,
                        dirY,
                        score,
                        interval,
                        food,
                        playState
                    )
                    "running" -> togglePause(audio, playState, accelerating)
                    "paused" -> togglePause(audio, playState, accelerating)
                }
                true
            }
        else -> false
    }
}
