/*
 * Renders the unbind button's label, showing an in-progress label while busy is true, inside a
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
private fun RowScope.UnbindButtonText(busy: MutableState<Boolean>) {
    // Reading busy.value here makes the label recompose when the shared busy state changes.
    Text(
        if (busy.value) "解绑中…" else "解除绑定",
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium
    )
}
