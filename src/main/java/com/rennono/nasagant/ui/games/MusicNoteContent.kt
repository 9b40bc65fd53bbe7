/*
 * Draws a white, single-line music note in a row, dividing its 13 sp size by fontScale, so a
 * fontScale of 1.3 gives 10 sp.
 */
package com.rennono.nasagant.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.MusicNoteContent(fontScale: Float) {
    Text("♪", color = Color.White, fontSize = (13f / fontScale).sp, maxLines = 1)
}
