/*
 * Draws the one-line label for restoring defaults. Dividing 13 by fontScale cancels the system
 * font scale: at a scale of 1.3 this gives 10sp, which renders like 13sp unscaled.
 */
package com.rennono.nasagant.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class GridManageSectionRestoreText(
    private val fontScale: Float
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            text = "恢复默认",
            fontSize = (13f / fontScale).sp,
            maxLines = 1
        )
    }
}
