/*
 * Shows a relative path as one text that fills its row and reads from the start edge.
 */
package com.rennono.nasagant.ui.offline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun RowScope.RelPathText(rel: String) {
    // fillMaxWidth lets the text take the row's width, so TextAlign.Start anchors it at the start
    // edge.
    Text(text = rel, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Start)
}
