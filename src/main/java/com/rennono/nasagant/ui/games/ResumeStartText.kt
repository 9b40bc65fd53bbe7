/*
 * Shows one of two fixed labels in white at 14sp divided by fontScale, picked from the shared play
 * state.
 */
package com.rennono.nasagant.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.ResumeStartText(fontScale: Float, playState: MutableState<String>) {
    // Only "paused" selects the first label; idle, over or any other string falls to the second.
    Text(
        if (playStateValue(playState) == "paused") "\u7EE7\u7EED\u6E38\u620F" else "\u5F00\u59CB\u6E38\u620F",
        color = Color.White,
        fontSize = (14f / fontScale).sp,
        maxLines = 1
    )
}
