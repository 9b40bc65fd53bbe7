/*
 * Turns one pointer gesture on the solitaire board into either a tap or a drag of a card run. On
 * the first touch, the companion helpers map the touch position to a column and a card index, and
 * a drag is allowed only if that card starts a movable run. Once the pointer moves past touchSlop,
 * the function writes the dragged column, the index, the x and y offsets and the drop target into
 * shared state that other code can observe. On release, a drag is dropped through
 * tryMoveOrReselect, and a tap is passed to onCardClick or onEmptySlotClick. The finally block
 * clears any leftover drag state.
 */
package com.rennono.nasagant.ui.games

import android.content.Context
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.rennono.nasagant.ui.games.SpiderSolitaireBoardContent.Companion.cardIdxFromY
import com.rennono.nasagant.ui.games.SpiderSolitaireBoardContent.Companion.colFromX
import com.rennono.nasagant.ui.games.SpiderSolitaireBoardContent.Companion.dropTargetColumn
import com.rennono.nasagant.ui.games.SpiderSolitaireBoardContent.Companion.gapScale

suspend fun AwaitPointerEventScope.handleDragGesture(
    touchSlop: Float,
    colW: Float,
    gapPx: Float,
    game: MutableState<Game>,
    upGapPx: Float,
    downGapPx: Float,
    boardHpx: Float,
    padPx: Float,
    cardHpx: Float,
    dragCol: MutableIntState,
    dragIdx: MutableIntState,
    dragDx: MutableState<Float>,
    dragDy: MutableState<Float>,
    dragTargetCol: MutableIntState,
    selectedCol: MutableIntState,
    selectedIdx: MutableIntState,
    context: Context,
    undoStack: MutableList<Game>,
    audio: GameAudio,
    showWinDialog: MutableState<Boolean>
) {
    // requireUnconsumed = false lets a touch that another handler has already consumed still start
    // this gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    val start = down.position
    val rawCol = colFromX(colW, gapPx, start.x)
    // A negative column means the touch hit no pile, so the pile is treated as empty and nothing
    // can be dragged.
    val startPile = if (rawCol >= 0) game.value.piles[rawCol] else emptyList()
    val rawIdx = if (startPile.isEmpty()) -1
    else cardIdxFromY(upGapPx, downGapPx, cardHpx, startPile, start.y, gapScale(upGapPx, downGapPx, boardHpx, padPx, cardHpx, startPile))
    // Only a movable run under the first touch can be dragged
    val canDrag = rawIdx >= 0 && isMovableRun(startPile, rawIdx)
    val startCol = if (canDrag) rawCol else -1
    val startIdx = if (canDrag) rawIdx else -1
    var isDragging = false

    try {
        while (true) {
            val event = awaitPointerEvent()
            // If the event no longer carries the first pointer, the loop ends with neither a tap
            // nor a drop, and finally clears the drag.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break

            if (!change.pressed) {
                if (isDragging) {
                    val fromCol = dragCol.intValue; val fromIdx = dragIdx.intValue
                    // The target comes from the horizontal offset alone, and it is read before
                    // resetDrag clears dragDx.
                    val target = dropTargetColumn(colW, gapPx, fromCol, dragDx.value)
                    resetDrag(dragCol, dragIdx, dragDx, dragDy, dragTargetCol)
                    // Dropping back onto the source column makes no move.
                    if (target != fromCol) {
                        tryMoveOrReselect(game, selectedCol, selectedIdx, context, undoStack, audio, showWinDialog, fromCol, fromIdx, target, -1)
                    }
                } else {
                    // A tap is resolved from where the touch started, not from where it was
                    // released.
                    val col = colFromX(colW, gapPx, start.x)
                    if (col >= 0) {
                        val pile = game.value.piles[col]
                        if (pile.isEmpty()) onEmptySlotClick(game, selectedCol, selectedIdx, context, undoStack, audio, showWinDialog, col)
                        else {
                            val idx = cardIdxFromY(upGapPx, downGapPx, cardHpx, pile, start.y, gapScale(upGapPx, downGapPx, boardHpx, padPx, cardHpx, pile))
                            // A negative index means the touch hit no card in the pile, so the tap
                            // is ignored.
                            if (idx >= 0) onCardClick(game, selectedCol, selectedIdx, audio, context, undoStack, showWinDialog, col, idx)
                        }
                    }
                }
                isDragging = false
                break
            }

            val delta = change.position - start
            // The drag starts only after the pointer has moved farther than touchSlop from the
            // start: with a slop of 8, an offset of (6, 6) is about 8.49 and starts the drag,
            // while (5, 5) is about 7.07 and does not.
            if (!isDragging && startIdx >= 0 && delta.getDistance() > touchSlop) {
                isDragging = true
                dragCol.intValue = startCol; dragIdx.intValue = startIdx
                // Any selection made by an earlier tap is dropped so it does not remain during the
                // drag.
                clearSelection(selectedCol, selectedIdx)
            }
            if (isDragging) {
                dragDx.value = delta.x; dragDy.value = delta.y
                dragTargetCol.intValue = dropTargetColumn(colW, gapPx, dragCol.intValue, dragDx.value)
                // Consuming each move keeps other pointer handlers from acting on the drag.
                change.consume()
            }
        }
    } finally {
        // Clears a drag left over when the pointer disappears or the gesture is cancelled
        if (isDragging) {
            resetDrag(dragCol, dragIdx, dragDx, dragDy, dragTargetCol)
        }
    }
}
