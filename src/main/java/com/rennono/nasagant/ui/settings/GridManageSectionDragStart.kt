/*
 * Begins a drag after a long press. It gives haptic feedback, marks the row at currentIndex as
 * dragged with zero offset, and saves the first visible index in viewportLock. The drag handler
 * later reads and updates these same states.
 */
package com.rennono.nasagant.ui.settings

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class GridManageSectionDragStart(
    private val haptics: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val listState: LazyListState,
    private val currentIndex: androidx.compose.runtime.State<Int>,
    private val draggingIndex: androidx.compose.runtime.MutableState<Int>,
    private val dragOffset: androidx.compose.runtime.MutableState<Float>,
    private val viewportLock: androidx.compose.runtime.MutableState<Int>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        draggingIndex.value = currentIndex.value
        dragOffset.value = 0f
        viewportLock.value = listState.firstVisibleItemIndex
    }
}
