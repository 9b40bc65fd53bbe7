/*
 * Turns drag gestures into at most one snake direction per drag. Movement accumulates from drag
 * start; once either axis passes 14dp, the larger axis picks a direction and further movement in
 * that drag is ignored. Directions reach pushDir only while the play state is "running", using the
 * key handler's codes.
 */
package com.rennono.nasagant.ui.games

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

suspend fun PointerInputScope.detectSwipe(
    playState: MutableState<String>,
    pendingDirs: ArrayDeque<Int>,
    dirX: MutableIntState,
    dirY: MutableIntState
) {
    // The flag and totals live outside this function and are reset at each drag start; every drag
    // change is consumed, even after handling.
    detectDragGestures(
        onDragStart = {
            swipeHandled = false
            swipeTotalX = 0f
            swipeTotalY = 0f
        },
        onDrag = { change, dragAmount ->
            swipeTotalX += dragAmount.x
            swipeTotalY += dragAmount.y
            if (!swipeHandled) {
                // Example: dx 20dp, dy -8dp crosses 14dp on x, x wins, and positive gives code 1.
                val thr = 14.dp.toPx()
                if (kotlin.math.abs(swipeTotalX) > thr ||
                    kotlin.math.abs(swipeTotalY) > thr
                ) {
                    swipeHandled = true
                    // Equal magnitudes fall to the vertical branch.
                    if (kotlin.math.abs(swipeTotalX) > kotlin.math.abs(swipeTotalY)) {
                        if (playStateValue(playState) == "running") {
                            pushDir(
                                pendingDirs,
                                dirX,
                                dirY,
                                if (swipeTotalX > 0) 1 else 3
                            )
                        }
                    } else {
                        if (playStateValue(playState) == "running") {
                            pushDir(
                                pendingDirs,
                                dirX,
                                dirY,
                                if (swipeTotalY > 0) 2 else 0
                            )
                        }
                    }
                }
            }
            change.consume()
        }
    )
}
