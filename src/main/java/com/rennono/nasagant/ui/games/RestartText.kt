/*
 * Shows one fixed label in a row at 13sp divided by fontScale, with no state input.
 */
package com.rennono.nasagant.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.RestartText(fontScale: Float) {
    Text("\u91CD\u5F00", fontSize = (13f / fontScale).sp, maxLines = 1)
}
