/*
 * Shows a single-line label in a row, mostly opaque black when gray and white otherwise; its 16 sp
 * size is divided by fontScale, so a fontScale of 2 gives 8 sp.
 */
package com.rennono.nasagant.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.OverlayButtonContent(fontScale: Float, gray: Boolean, label: String) {
    val color = if (gray) Color(0xE6000000) else Color.White
    Text(label, color = color, fontSize = (16f / fontScale).sp, maxLines = 1)
}
