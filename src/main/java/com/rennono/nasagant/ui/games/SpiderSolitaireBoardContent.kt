/*
 * Lays out the ten Spider Solitaire piles as a row of equal-width columns, stacking each pile's
 * cards with vertical offsets, and routes touch drags and key presses to handlers that change the
 * shared game state. The class holds state objects for the game, the drag (source column, start
 * index, dx/dy, target column), the selection and the keyboard cursor. Composition reads them to
 * draw highlights, while handleDragGesture and SpiderKeyHandler write them. The companion
 * functions turn pile geometry into pixels for drawing and back again for hit tests, using the
 * same gap arithmetic.
 */
package com.rennono.nasagant.ui.games

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Keeps no state of its own: every mutable value comes in through the constructor, and invoke
 * needs a BoxWithConstraints scope so that maxWidth and maxHeight are known.
 */
internal class SpiderSolitaireBoardContent(
    private val context: Context,
    private val undoStack: MutableList<Game>,
    private val audio: GameAudio,
    private val gameState: MutableState<Game>,
    private val dragColState: MutableIntState,
    private val dragIdxState: MutableIntState,
    private val dragDxState: MutableState<Float>,
    private val dragDyState: MutableState<Float>,
    private val dragTargetColState: MutableIntState,
    private val selectedColState: MutableIntState,
    private val selectedIdxState: MutableIntState,
    private val showWinDialogState: MutableState<Boolean>,
    private val cursorIdxState: MutableIntState,
) {
    @Composable
    fun BoxWithConstraintsScope.invoke() {
        val density = LocalDensity.current

        val hPad = with(density) { 6.dp.toPx() }
        val gap = with(density) { 2.dp.toPx() }
        val cardHpx = with(density) { CARD_H.toPx() }
        val upPx = with(density) { UP_GAP.toPx() }
        val downPx = with(density) { DOWN_GAP.toPx() }
        val maxWPx = with(density) { maxWidth.toPx() }
        val maxHPx = with(density) { maxHeight.toPx() }
        // The ten columns share the width left after both paddings and nine gaps; for example a
        // 1000px width with hPad 18 and gap 6 gives (1000 - 36 - 54) / 10 = 91px.
        val cardW = (maxWPx - 2 * hPad - 9 * gap) / 10f

        val game = gameState.value

        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = with(density) { hPad.toDp() })
                .pointerInput(maxWPx, maxHPx) {
                    // The gesture block restarts only when the size changes. The handlers
                    // therefore read gameState.value directly rather than the game captured in this
                    // composition.
                    awaitEachGesture {
                        handleDragGesture(
                            viewConfiguration.touchSlop, cardW, gap, gameState, upPx, downPx, maxHPx, hPad, cardHpx,
                            dragColState, dragIdxState, dragDxState, dragDyState, dragTargetColState,
                            selectedColState, selectedIdxState, context, undoStack, audio, showWinDialogState,
                        )
                    }
                },
            horizontalArrangement = Arrangement.spacedBy(with(density) { gap.toDp() }), verticalAlignment = Alignment.Top
        ) {
            // The count of ten matches the divisor in cardW and the loops in colFromX and
            // dropTargetColumn, so game.piles must hold at least ten piles.
            for (col in 0 until 10) {
                val pile = game.piles[col]
                val gapScale = gapScale(upPx, downPx, maxHPx, hPad, cardHpx, pile)

                // A column is a target only while a drag is active (source column at least 0), the
                // pointer is over it and it is not the source column itself.
                val isTarget = dragColState.intValue >= 0 && dragTargetColState.intValue == col && col != dragColState.intValue
                // getOrNull yields null for an out-of-range drag index, which then makes isValid
                // false instead of throwing.
                val dragCard = if (isTarget) game.piles[dragColState.intValue].getOrNull(dragIdxState.intValue) else null
                // This only picks the highlight colour; tryMoveOrReselect alone decides whether the
                // drop is applied.
                val isValid = isTarget && dragCard != null && (pile.isEmpty() || pile.last().faceUp && pile.last().rank == dragCard.rank + 1)

                // remember inside the loop is tied to the loop position; because the column count
                // is fixed, each column keeps its own focus flag across recompositions.
                val colFocused = remember { mutableStateOf(false) }
                // The single cursor index is shared by all columns, so it is clamped to this pile:
                // a cursor of 7 on a three-card pile shows on card 2, and an empty pile gives 0.
                val cursorIdx = cursorIdxState.intValue.coerceIn(0, maxOf(0, pile.size - 1))

                Box(
                    Modifier.weight(1f).fillMaxHeight()
                        .background(if (isValid) Color(0x33FFFFFF) else if (isTarget) Color(0x1FFF5252) else Color.Transparent)
                        .then(if (isTarget) Modifier.border(1.dp, if (isValid) Color(0x80FFFFFF) else Color(0x4DFF5252), RoundedCornerShape(5.dp)) else Modifier)
                        .then(if (colFocused.value) Modifier.border(1.5.dp, Color(0x99FFE082), RoundedCornerShape(5.dp)) else Modifier)
                        .onFocusChanged { state ->
                            colFocused.value = state.hasFocus
                            // Gaining focus moves the cursor to the top card; an empty pile leaves
                            // the cursor as it is, and the clamp above then shows it at 0.
                            if (state.hasFocus && pile.isNotEmpty()) cursorIdxState.intValue = pile.size - 1
                        }
                        .focusable()
                        .onPreviewKeyEvent(SpiderKeyHandler(pile, cursorIdx, col, cursorIdxState, gameState,
                            selectedColState, selectedIdxState, context, undoStack, audio, showWinDialogState))
                        .zIndex(if (dragColState.intValue == col) 2f else 0f)
                ) {
                    // An empty pile shows a one-card-high outline so the column still reads as a
                    // drop slot.
                    if (pile.isEmpty()) Box(Modifier.fillMaxWidth().height(CARD_H).border(0.5.dp, Color(0x59787878), RoundedCornerShape(5.dp)))

                    pile.forEachIndexed { idx, card ->

                        key(card.id) {
                            // The selection covers the card at the selected index and every card
                            // stacked after it; the drag flag below follows the same rule.
                            val sel = selectedColState.intValue == col && idx >= selectedIdxState.intValue
                            val isDrag = dragColState.intValue == col && idx >= dragIdxState.intValue
                            val dx = dragDxState.value; val dy = dragDyState.value
                            val isCursor = colFocused.value && idx == cursorIdx
                            // The offset lambda runs in the layout phase; the per-card zIndex
                            // keeps the dragged run above the rest of its own pile.
                            SpiderCard(card, sel, isDrag, dx, dy, isCursor, Modifier.offset { cardOffset(idx, pile, upPx, downPx, gapScale) }.zIndex(if (dragColState.intValue == col && idx >= dragIdxState.intValue) 2f else 0f))
                        }
                    }
                }
            }
        }
    }

    companion object {

        // Vertical offset of card i in its pile: the sum of the scaled gaps of the cards above it.
        private fun cardOffset(i: Int, pile: List<Card>, up: Float, down: Float, gapScale: Float): IntOffset {
            // minOf keeps the loop inside the pile even if i is past its end; with up 30, down 12
            // and a pile [down, down, up], card 2 sits at (12 + 12) * gapScale.
            val shown = minOf(i, pile.size)
            var offset = 0f
            for (k in 0 until shown) offset += (if (pile[k].faceUp) up else down) * gapScale
            return IntOffset(0, offset.roundToInt())
        }

        // Shrinks the gaps of a tall pile so it fits the available height, but never below 30%.
        internal fun gapScale(effUp: Float, effDown: Float, maxHPx: Float, hPadPx: Float, cardHpx: Float, pile: List<Card>): Float {
            if (pile.isEmpty()) return 1f
            var cardsH = 0f
            for (card in pile) cardsH += if (card.faceUp) effUp else effDown
            val available = maxHPx - hPadPx
            // The sum includes the gap of every card, the last one too. With 800px available, a
            // 150px card and 1300px of gaps the scale is 650 / 1300 = 0.5. With 3000px of gaps the
            // scale would be 0.217, which is raised to 0.3. The cardsH check avoids dividing by
            // zero.
            return if (cardsH + cardHpx <= available || cardsH <= 0f) 1f
            else (maxOf(0.3f, (available - cardHpx) / cardsH))
        }

        // Column whose centre is nearest to x, or -1 while the card width is not known yet.
        internal fun colFromX(cardW: Float, gap: Float, xPx: Float): Int {
            if (cardW <= 0) return -1
            var best = 0; var bestD = Float.MAX_VALUE
            // The strict comparison gives ties to the lower column; with cardW 91 and gap 6 the
            // centres are 45.5, 142.5 and so on, so x = 100 maps to column 1.
            for (c in 0 until 10) { val ctr = c * (cardW + gap) + cardW / 2f; val dd = abs(xPx - ctr); if (dd < bestD) { bestD = dd; best = c } }
            return best
        }

        // Column whose centre is nearest to the centre of the dragged stack.
        internal fun dropTargetColumn(cardW: Float, gap: Float, col: Int, dragDx: Float): Int {
            val colW = gap + cardW
            // Shifts the source column's centre by the horizontal drag; col 2 with cardW 91 and
            // gap 6 gives 239.5, and dragDx 100 moves it to 339.5, nearest to column 3 at 336.5.
            val center = col * colW + cardW / 2f + dragDx
            var best = 0; var bestD = Float.MAX_VALUE
            for (c in 0 until 10) { val ctr = c * colW + cardW / 2f; val dd = abs(center - ctr); if (dd < bestD) { bestD = dd; best = c } }
            return best
        }

        // Topmost card hit at y; below every card the last card of the pile counts.
        internal fun cardIdxFromY(effUp: Float, effDown: Float, cardHPx: Float, pile: List<Card>, yPx: Float, gapScale: Float): Int {
            if (pile.isEmpty()) return -1
            var cum = 0f; val offsets = FloatArray(pile.size)
            // Offsets repeat the cardOffset arithmetic without rounding, so a hit test matches the
            // drawn positions to within a pixel.
            for (k in pile.indices) { offsets[k] = cum; cum += (if (pile[k].faceUp) effUp else effDown) * gapScale }
            // Scanning from the last card lets the topmost of overlapping cards win; five face-up
            // cards with 30px gaps, scale 1 and y = 100 hit card 3, whose top is at 90.
            for (k in pile.lastIndex downTo 0) { val top = offsets[k]; if (yPx >= top && yPx < top + cardHPx) return k }
            // Any y outside every card, including a negative y above the pile, falls back to the
            // last card.
            return pile.lastIndex
        }
    }
}
