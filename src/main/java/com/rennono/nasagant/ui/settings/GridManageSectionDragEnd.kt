/*
 * Ends a drag the same way as a cancel. The drag handler has already moved the item during the
 * drag, so only the index and offset are reset here.
 */
package com.rennono.nasagant.ui.settings

internal class GridManageSectionDragEnd(
    private val draggingIndex: androidx.compose.runtime.MutableState<Int>,
    private val dragOffset: androidx.compose.runtime.MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        draggingIndex.value = -1
        dragOffset.value = 0f
    }
}
