/*
 * Sets the accelerating flag while a press lasts, and only when a game is running; otherwise the
 * press changes nothing.
 */
package com.rennono.nasagant.ui.games

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

/** 按住加速：由 pointerInput 的按压手势调用，松开后恢复正常速度 */
internal suspend fun PressGestureScope.acceleratePress(playState: MutableState<String>, accelerating: MutableState<Boolean>) {
    if (playState.value == "running") {
        accelerating.value = true
        tryAwaitRelease()
        // Runs after both release and cancellation, so acceleration always ends with the press.
        accelerating.value = false
    }
}
