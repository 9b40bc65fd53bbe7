/*
 * Draws one row of a list of service items that can be reordered and hidden, for use inside a lazy
 * list. The caller passes in the drag state as MutableStates (dragged index, offset, viewport lock
 * and the item list). The row's graphics layer and all four gesture handlers share that state, so
 * a long-press drag on one row changes what every row reads when it recomposes. The switch writes
 * the hidden-id set both to Prefs and to the shared hiddenIds state.
 */
package com.rennono.nasagant.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.data.ServiceItem
import com.rennono.nasagant.ui.theme.brandBlue
import com.rennono.nasagant.ui.theme.textSecondary

/** 网格管理列表项渲染（拖动状态经 MutableState 读写）。 */
internal class GridManageItemContent(
    private val items: List<ServiceItem>,
    private val haptics: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val rowPitchPx: Float,
    private val context: android.content.Context,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val draggingIndex: androidx.compose.runtime.MutableState<Int>,
    private val dragOffset: androidx.compose.runtime.MutableState<Float>,
    private val viewportLock: androidx.compose.runtime.MutableState<Int>,
    private val itemsState: androidx.compose.runtime.MutableState<List<ServiceItem>>,
    private val fontScale: Float,
    private val hiddenIds: androidx.compose.runtime.MutableState<Set<Int>>,
) {

    /**
     * Draws row i: a drag handle, its label on one line, a visibility switch, and then a divider
     * below every row except the last.
     */
    @Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        i: Int,
    ) {
        // The label comes from the items list given to the constructor, while the drag handler and
        // the divider check use itemsState.value.
        val item = items[i]
        // pointerInput(Unit) never restarts its gesture block, so a plain i would stay frozen at
        // its first value; this state lets drag start read the row's current index after
        // reordering.
        val idxState = androidx.compose.runtime.rememberUpdatedState(i)
        // Only the row whose index equals the shared draggingIndex counts as dragging; it gets
        // zIndex 1 and an opaque surface background, so it draws over and hides the rows it
        // passes.
        val dragging = i == draggingIndex.value
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(GridRowHeight)
                .zIndex(if (dragging) 1f else 0f)
                .graphicsLayer(GridManageSectionOffsetLayer(dragging, dragOffset))
                .background(
                    if (dragging) MaterialTheme.colorScheme.surface
                    else androidx.compose.ui.graphics.Color.Transparent,
                )
                .pointerInput(Unit) {
                    // Drag begins only after a long press, and the start, drag, end and cancel
                    // handlers all share the same draggingIndex and dragOffset states.
                    detectDragGesturesAfterLongPress(
                        onDragStart = GridManageSectionDragStart(
                            haptics = haptics,
                            listState = listState,
                            currentIndex = idxState,
                            draggingIndex = draggingIndex,
                            dragOffset = dragOffset,
                            viewportLock = viewportLock,
                        ),
                        onDragEnd = GridManageSectionDragEnd(draggingIndex, dragOffset),
                        onDragCancel = GridManageSectionDragCancel(draggingIndex, dragOffset),
                        onDrag = GridManageSectionDragHandler(
                            rowPitchPx = rowPitchPx,
                            listState = listState,
                            scope = coroutineScope,
                            dragOffset = dragOffset,
                            draggingIndex = draggingIndex,
                            items = itemsState,
                            context = context,
                            viewportLock = viewportLock,
                        ),
                    )
                }
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The handle turns brandBlue only while this row is being dragged.
            Icon(
                imageVector = Icons.Filled.DragHandle,
                contentDescription = null,
                tint = if (dragging) brandBlue else textSecondary,
            )
            // The system multiplies the font size by fontScale, so with fontScale 1.3 this gives
            // about 11.54sp, which shows as 15sp.
            Text(
                text = item.label,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp, top = 0.dp, bottom = 0.dp),
                color = MaterialTheme.colorScheme.onSurface,
                // 抵消系统字体缩放
                fontSize = (15f / fontScale).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The switch is on when the id is not in hiddenIds; for example, with hidden {3},
            // turning item 3 on gives {}, and turning item 5 off gives {3, 5}.
            val on = item.id !in hiddenIds.value
            // Prefs is written before the state is updated, so the saved set and the on-screen set
            // hold the same value.
            Switch(
                checked = on,
                onCheckedChange = { want ->
                    val updated = if (want) hiddenIds.value - item.id
                    else hiddenIds.value + item.id
                    Prefs.setHiddenIds(context, updated)
                    hiddenIds.value = updated
                },
            )
        }
        // With five items, only indices 0 to 3 get a divider.
        if (i < itemsState.value.lastIndex) {
            // 暗色用约 6% 白，亮色用约 6% 黑
            val divColor = androidx.compose.ui.graphics.Color(
                if (androidx.compose.foundation.isSystemInDarkTheme()) 0x0FFFFFFF else 0x0F000000,
            )
            // 左右各 4dp
            HorizontalDivider(
                modifier = Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 0.dp),
                thickness = GridDividerHeight,
                color = divColor,
            )
        }
    }

}
