/*
 * Turns each pointer gesture on the Spider board into a card drag, a tap selection or a move. On
 * press it finds the column and card under the finger, using the same scaled card spacing as
 * drawing. A drag starts only on a face-up card that heads a movable run, and it then writes the
 * offset and hovered column into the shared drag states for the renderer. On release it moves the
 * run, toggles the tap selection or moves the selected run. In the column and index states, -1
 * means none.
 */
package com.rennono.nasagant.ui.games

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.rennono.nasagant.ui.games.SpiderSolitaireBoardContent.Companion.gapScale

private suspend fun PointerInputScope.spiderDragInput(
    colW: Float, gapPx: Float,
    gameState: MutableState<Game>,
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
        val game = gameState.value
        // Column slots are colW + gapPx wide, so colW 90, gapPx 10 and x 250 give column 2; the
        // clamp maps touches past the last slot to column 9.
        val col = (startX / (colW + gapPx)).toInt().coerceIn(0, 9)
        val cards = game.piles.getOrElse(col) { emptyList() }
        val layout = computeSpiderLayout(cards, upGapPx, downGapPx, boardHpx, padPx, cardHpx)
        val y = down.position.y
        // Card bands follow one another without overlap, and face-down cards are skipped, so at
        // most one face-up card matches y.
        for (i in layout.indices) {
            val (top, h) = layout[i]
            if (y >= top && y < top + h && cards.getOrNull(i)?.faceUp == true) {
                if (isMovableRun(cards, i)) {
                    dragging = true; dragColState.intValue = col; dragIdxState.intValue = i
                    dragDxState.value = 0f; dragDyState.value = 0f; dragTargetColState.intValue = col
                }
                // A hit on a face-up card that does not start a movable run stops the search
                // without dragging.
                break
            }
        }
        // Touches that start no drag are dropped whole, so the selection stays unchanged.
        if (!dragging) return@awaitEachGesture

        do {
            val event = awaitPointerEvent()
            val change = event.changes.first()
            val dx = change.position.x - startX
            // Only horizontal travel counts toward the slop, so a purely vertical drag is released
            // as a tap.
            if (!wasMoved && kotlin.math.abs(dx) > touchSlop) {
                wasMoved = true
            }
            if (wasMoved) {
                dragDxState.value = change.position.x - startX
                dragDyState.value = change.position.y - down.position.y
                dragTargetColState.intValue = (change.position.x / (colW + gapPx)).toInt().coerceIn(0, 9)
                // Events are consumed only once the drag has really moved, so small jitters stay
                // visible to other handlers.
                change.consume()
            }
        } while (event.changes.any { it.pressed })

        // Release; -1 marks "none" in the column/index states
        val dragCol = dragColState.intValue
        val idx = dragIdxState.intValue
        val targetCol = dragTargetColState.intValue
        // The drag column is cleared before tryMoveOrReselect runs.
        dragColState.intValue = -1
        if (dragCol >= 0 && idx >= 0) {
            // Dropping on another column moves the run dragged from its start position.
            if (targetCol >= 0 && targetCol != dragCol) {
                tryMoveOrReselect(gameState, selectedColState, selectedIdxState, context, undoStack, audio, showWinDialogState, dragCol, idx, targetCol, -1)
            } else if (!wasMoved) {
                val selCol = selectedColState.intValue
                val selIdx = selectedIdxState.intValue
                if (selCol >= 0 && selIdx >= 0) {
                    if (selCol == dragCol && selIdx == idx) {
                        selectedColState.intValue = -1; selectedIdxState.intValue = -1
                    } else {
                        tryMoveOrReselect(gameState, selectedColState, selectedIdxState, context, undoStack, audio, showWinDialogState, selCol, selIdx, dragCol, -1)
                        selectedColState.intValue = -1; selectedIdxState.intValue = -1
                    }
                } else {
                    selectedColState.intValue = dragCol; selectedIdxState.intValue = idx
                }
            } else {
                // A drag that ends over its own column leaves that run selected.
                selectedColState.intValue = dragCol; selectedIdxState.intValue = idx
            }
        }
        dragDxState.value = 0f; dragDyState.value = 0f; dragTargetColState.intValue = -1
    }
}

// 每张牌的 (顶部, 可点高度)，与绘制用同一间距缩放；末张牌整张可点
private fun computeSpiderLayout(
    cards: List<Card>, upGapPx: Float, downGapPx: Float, boardHpx: Float, padPx: Float, cardHpx: Float,
): List<Pair<Float, Float>> {
    // Each card steps down by its face-up or face-down gap times one shared scale; the last card
    // gets the full card height. With gaps 40 and 20, scale 0.5, and cards down, up, up, the
    // result is (0,10), (10,20), (30,cardHpx).
    val scale = gapScale(upGapPx, downGapPx, boardHpx, padPx, cardHpx, cards)
    var top = 0f
    return cards.mapIndexed { i, c ->
        val step = (if (c.faceUp) upGapPx else downGapPx) * scale
        (top to if (i == cards.lastIndex) cardHpx else step).also { top += step }
    }
}
