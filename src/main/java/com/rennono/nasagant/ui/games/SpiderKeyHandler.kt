/*
 * Handles hardware keys for one pile. Up and Down move the cursor index within the pile, and
 * Center or Enter acts on that card or on the empty slot. The cards and cursor row are fixed when
 * the handler is built, so a new handler is needed after each change to reflect it.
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

internal class SpiderKeyHandler(
    private val cards: List<Card>,
    private val cursorRow: Int,
    private val colIdx: Int,
    private val cursorIdxState: MutableIntState,
    private val gameState: MutableState<Game>,
    private val selectedColState: MutableIntState,
    private val selectedIdxState: MutableIntState,
    private val context: Context,
    private val undoStack: MutableList<Game>,
    private val audio: GameAudio,
    private val showWinDialogState: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false, so only presses are consumed.
        if (event.type != KeyEventType.KeyDown) return false
        var handled = false
        when (event.key) {
            Key.DirectionUp -> {
                // The cursor can move only between 0 and the last card index, and an empty pile
                // leaves these keys unhandled.
                if (cards.isNotEmpty() && cursorRow > 0) { cursorIdxState.intValue = cursorRow - 1; handled = true }
            }
            Key.DirectionDown -> {
                if (cards.isNotEmpty() && cursorRow < cards.size - 1) { cursorIdxState.intValue = cursorRow + 1; handled = true }
            }
            Key.DirectionCenter, Key.Enter -> {
                // An empty pile is treated as a click on its slot, otherwise the card under the
                // cursor is clicked.
                if (cards.isEmpty()) onEmptySlotClick(gameState, selectedColState, selectedIdxState, context, undoStack, audio, showWinDialogState, colIdx)
                else onCardClick(gameState, selectedColState, selectedIdxState, audio, context, undoStack, showWinDialogState, colIdx, cursorRow)
                handled = true
            }
        }
        return handled
    }
}
