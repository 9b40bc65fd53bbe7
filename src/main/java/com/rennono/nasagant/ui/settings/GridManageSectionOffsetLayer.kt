/*
 * Shifts a row vertically by the live drag offset, but only when that row is the dragged one.
 * Other rows are drawn at their layout position.
 */
package com.rennono.nasagant.ui.settings

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class GridManageSectionOffsetLayer(
    private val dragging: Boolean,
    private val dragOffset: androidx.compose.runtime.MutableState<Float>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationY = if (dragging) dragOffset.value else 0f
    }
}
