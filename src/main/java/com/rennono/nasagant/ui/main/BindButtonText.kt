/*
 * Renders the bind button's label, switching to an in-progress label while busy is true, inside a
 * Row's scope.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.BindButtonText(busy: MutableState<Boolean>) {
    // Reading busy.value here makes the label recompose whenever the shared busy state changes.
    Text(
        if (busy.value) "绑定中…" else "绑定",
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium
    )
}
