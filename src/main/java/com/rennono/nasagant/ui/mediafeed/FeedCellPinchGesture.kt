package com.rennono.nasagant.ui.mediafeed

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

private suspend fun AwaitPointerEventScope.feedCellPinchGesture(videoScale: MutableState<Float>) {
    // Starts even when a child already consumed the first down.
    awaitFirstDown(requireUnconsumed = false)
    loop@ while (true) {
        val event = awaitPointerEvent()
        if (event.changes.none { it.pressed }) break@loop
        // Zoom is only computed while two or more pointers are down.
        if (event.changes.size >= 2) {
            val zoomChange = event.calculateZoom()
            if (zoomChange != 1f) {
                // Clamped to 1x–3x, e.g. 2.8 × 1.2 = 3.36 becomes 3.
                videoScale.value = (videoScale.value * zoomChange).coerceIn(1f, 3f)
                event.changes.forEach {
                    // Only moved changes are consumed, so parents do not also pan.
                    if (it.positionChanged()) it.consume()
                }
            }
        }
    }
    // Snap back to the unscaled size when the pinch ends close to it
    if (videoScale.value <= 1.05f) videoScale.value = 1f
}
