/*
 * Turns vertical drag deltas into row moves and edge auto-scrolling. Each call adds the delta to
 * dragOffset, then moves the dragged item one row for each full rowPitchPx. The remainder is kept
 * so the row stays under the pointer. draggingIndex, dragOffset and viewportLock are shared with
 * the start, end and cancel handlers, and this handler reads the index the start handler set.
 */
package com.rennono.nasagant.ui.settings

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

import com.rennono.nasagant.data.ServiceItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GridManageSectionDragHandler(
    private val rowPitchPx: Float,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val dragOffset: androidx.compose.runtime.MutableState<Float>,
    private val draggingIndex: androidx.compose.runtime.MutableState<Int>,
    private val items: androidx.compose.runtime.MutableState<List<ServiceItem>>,
    private val context: android.content.Context,
    private val viewportLock: androidx.compose.runtime.MutableState<Int>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        change.consume()
        dragOffset.value = dragOffset.value + offset.y

        var currentIndex = draggingIndex.value
        // For example, with a pitch of 50 and an offset of 120, the item moves down two rows and
        // 20 is left over. The lastIndex bound stops the loop at the end of the list.
        while (dragOffset.value >= rowPitchPx && currentIndex < items.value.lastIndex) {
            val targetIndex = currentIndex + 1
            moveItem(context, scope, items, draggingIndex, viewportLock, listState, currentIndex, targetIndex)
            currentIndex = targetIndex
            draggingIndex.value = currentIndex
            dragOffset.value = dragOffset.value - rowPitchPx
        }
        // This is the mirror case for upward drags, and it stops at index 0.
        while (dragOffset.value <= -rowPitchPx && currentIndex > 0) {
            val targetIndex = currentIndex - 1
            moveItem(context, scope, items, draggingIndex, viewportLock, listState, currentIndex, targetIndex)
            currentIndex = targetIndex
            draggingIndex.value = currentIndex
            dragOffset.value = dragOffset.value + rowPitchPx
        }

        // Auto-scroll the list while the dragged row is near the top or bottom edge of the viewport
        val draggedVisibleItem = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == currentIndex }
        if (draggedVisibleItem != null) {
            // The pointer position in list coordinates is the row's offset plus the pointer's
            // position inside that row.
            val pointerY = draggedVisibleItem.offset + change.position.y
            val topThreshold = listState.layoutInfo.viewportStartOffset + 60f
            val bottomThreshold = listState.layoutInfo.viewportEndOffset - 60f
            val scrollDelta = when {
                // The list only scrolls while the drag moves toward an edge. Speed grows with the
                // distance past the 60px margin: 20px past the margin gives a 12px scroll.
                pointerY < topThreshold && offset.y < 0f -> (pointerY - topThreshold) * 0.6f
                pointerY > bottomThreshold && offset.y > 0f -> (pointerY - bottomThreshold) * 0.6f
                else -> 0f
            }
            if (scrollDelta != 0f) {
                scope.launch {
                    listState.scrollBy(scrollDelta)
                    // After each scroll, the new first visible index is saved to viewportLock.
                    viewportLock.value = listState.firstVisibleItemIndex
                }
            }
        }
    }
}
