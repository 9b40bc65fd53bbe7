/*
 * Draws one fixed glyph in a row at 13sp divided by fontScale, offsetting the system text scale.
 */
package com.rennono.nasagant.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.MusicNote(fontScale: Float) {
    Text("\u266A", fontSize = (13f / fontScale).sp, maxLines = 1)
}
