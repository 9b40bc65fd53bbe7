package com.rennono.nasagant.ui.games

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.spiderDragInput(
    colW: Float, gapPx: Float,
    gameState: MutableState<Game?>,
    upGapPx: Float, downGapPx: Float, boardHpx: Float, padPx: Float, cardHpx: Float,
    dragColState: MutableIntState, dragIdxState: MutableIntState,
    dragDxState: MutableState<Float>, dragDyState: MutableState<Float>,
    dragTargetColState: MutableIntState,
    selectedColState: MutableIntState, selectedIdxState: MutableIntState,
    context: Context, undoStack: MutableList<Game>, audio: GameAudio, showWinDialogState: MutableState<Boolean>
) {
    val touchSlop = viewConfiguration.touchSlop
    awaitEachGesture {
        val down = awaitFirstDown()
        val startX = down.position.x
        var dragging = false
        var wasMoved = false

        // Hit test on down
        val g = gameState.value ?: return@awaitEachGesture
        // Each column spans colW + gapPx, clamped to 0..9. With colW 100 and gap 10, x = 235 gives
        // 235 / 110 = 2.13, so column 2.
        val col = (startX / (colW + gapPx)).toInt().coerceIn(0, 9)
        val cards = g.columns.getOrElse(col) { emptyList() }
        val layout = computeSpiderLayout(cards, upGapPx, downGapPx, boardHpx, padPx, cardHpx)
        val y = down.position.y
        for (i in layout.indices) {
            val (top, h) = layout[i]
            // Only a face-up card under the finger counts. The loop stops at the first hit even
            // when that run can't be collected, and then no drag starts.
            if (y >= top && y < top + h && cards.getOrNull(i)?.faceUp == true) {
                if (canCollectRun(cards, i)) {
                    dragging = true; dragColState.intValue = col; dragIdxState.intValue = i
                    dragDxState.value = 0f; dragDyState.value = 0f; dragTargetColState.intValue = col
                }
                break
            }
        }
        // A touch that starts no drag also does no tap selection.
        if (!dragging) return@awaitEachGesture

        do {
            val event = awaitPointerEvent()
            val change = event.changes.first()
            val dx = change.position.x - startX
            // Only horizontal travel past the touch slop counts as a move. Purely vertical motion
            // leaves wasMoved false.
            if (!wasMoved && kotlin.math.abs(dx) > touchSlop) {
                wasMoved = true
            }
            if (wasMoved) {
                dragDxState.value = change.position.x - startX
                dragDyState.value = change.position.y - down.position.y
                // The target column follows the finger and uses the same formula as the hit test.
                dragTargetColState.intValue = (change.position.x / (colW + gapPx)).toInt().coerceIn(0, 9)
                change.consume()
            }
        } while (event.changes.any { it.pressed })

        // Release; -1 marks "none" in the column/index states
        val dragCol = dragColState.intValue
        val idx = dragIdxState.intValue
        val tgt = dragTargetColState.intValue
        // The drag column is cleared before moveRun runs.
        dragColState.intValue = -1
        if (dragCol >= 0 && idx >= 0) {
            // Dropping over a different column moves the run. Releasing over the start column
            // falls through to the tap and selection handling.
            if (tgt >= 0 && tgt != dragCol) {
                moveRun(gameState, dragCol, idx, tgt, undoStack, audio, context)
                if (checkWin(gameState.value)) { showWinDialogState.value = true }
            } else if (!wasMoved) {
                val cCol = selectedColState.intValue
                val cIdx = selectedIdxState.intValue
                if (cCol >= 0 && cIdx >= 0) {
                    if (cCol == dragCol && cIdx == idx) {
                        selectedColState.intValue = -1; selectedIdxState.intValue = -1
                    } else {
                        moveRun(gameState, cCol, cIdx, dragCol, undoStack, audio, context)
                        if (checkWin(gameState.value)) { showWinDialogState.value = true }
                        selectedColState.intValue = -1; selectedIdxState.intValue = -1
                    }
                } else {
                    selectedColState.intValue = dragCol; selectedIdxState.intValue = idx
                }
            } else {
                // A run that was dragged and released over its own column becomes the selection.
                selectedColState.intValue = dragCol; selectedIdxState.intValue = idx
            }
        }
        dragDxState.value = 0f; dragDyState.value = 0f; dragTargetColState.intValue = -1
    }
}
