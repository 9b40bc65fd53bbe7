/*
 * Shows a button that clears the new-game confirm flag, plays a click and opens the new-game
 * dialog.
 */
package com.rennono.nasagant.ui.games

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun SpiderNewGameButton(audio: GameAudio, confirmNewGameState: MutableState<Boolean>, showNewGameState: MutableState<Boolean>) {
    Button(onClick = {
        confirmNewGameState.value = false
        audio.playSfx("click"); showNewGameState.value = true
    }) { Text("New Game") }
}
