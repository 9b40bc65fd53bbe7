/*
 * Draws the favorite button text, picking wording and color from the favorited flag given at
 * construction.
 */
package com.rennono.nasagant.ui.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 收藏按钮的文字：已藏时显示“取消收藏（已藏）”并用 tvDanger 色，否则显示“收藏”并用 tvAccent 色。 */
internal class FavoriteLabel(
    private val favorited: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // A changed favorite state needs a new FavoriteLabel instance.
        Text(if (favorited) "\u53D6\u6D88\u6536\u85CF\uFF08\u5DF2\u85CF\uFF09" else "\u6536\u85CF", color = if (favorited) tvDanger else tvAccent)
    }
}
