/*
 * Draws a single-line button label whose size ignores the system font scale.
 */
package com.rennono.nasagant.ui.offline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class CancelButtonLabel(private val fontScale: Float) {
    @Composable
    fun RowScope.Label() {
        // Dividing 14 by fontScale undoes system scaling: at fontScale 2 the size is 7sp,
        // rendering like 14sp at scale 1.
        Text(
            text = "\u53D6\u6D88",
            fontSize = (14f / fontScale).sp,
            maxLines = 1,
        )
    }
}
