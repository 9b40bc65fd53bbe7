package com.rennono.nasagant.ui.games

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// Only the press handler is set; the other tap callbacks keep their defaults.
internal suspend fun PointerInputScope.snakeTapGestures(
    playState: MutableState<String>,
    accelerating: MutableState<Boolean>
) {
    // This call suspends for as long as the pointer input block runs, handling each tap in turn.
    detectTapGestures(onPress = { acceleratePress(playState, accelerating) })
}
