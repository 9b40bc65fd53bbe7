/*
 * Shows one of two fixed labels in a row, picked by whether the play state reads "running", at
 * 13sp divided by fontScale.
 */
package com.rennono.nasagant.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.PauseResumeText(fontScale: Float, playState: MutableState<String>) {
    // Any state other than "running", including idle, paused and over, gets the second label.
    Text(
        if (playStateValue(playState) == "running") "\u6682\u505C" else "\u7EE7\u7EED",
        fontSize = (13f / fontScale).sp,
        maxLines = 1
    )
}
