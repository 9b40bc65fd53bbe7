/*
 * Draws the like button text, picking wording and color from the liked flag given at construction.
 */
package com.rennono.nasagant.ui.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 点赞按钮的文字：已赞时显示“取消点赞（已赞）”并用 tvDanger 色，否则显示“点赞”并用 tvAccent 色。 */
internal class LikeLabel(
    private val liked: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // A changed like state needs a new LikeLabel instance.
        Text(if (liked) "\u53D6\u6D88\u70B9\u8D5E\uFF08\u5DF2\u8D5E\uFF09" else "\u70B9\u8D5E", color = if (liked) tvDanger else tvAccent)
    }
}
