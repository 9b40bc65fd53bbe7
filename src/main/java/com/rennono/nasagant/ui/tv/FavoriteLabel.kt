package com.rennono.nasagant.ui.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** 收藏按钮的文字：已藏时显示“取消收藏（已藏）”并用 tvDanger 色，否则显示“收藏”并用 tvAccent 色。 */
internal class FavoriteLabel(
    private val favorited: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        textButton: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skipping depends on the changed flags and the composer alone; favorited is a field and
        // is not compared here.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        // Keep the skip return above this so every started trace event reaches its matching end.
        if (isTraceInProgress()) {
            traceEventStart(
                1351052186,
                changed,
                -1,
                "com.rennono.nasagant.ui.tv.TvMediaFeedScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvMediaFeedScreen.kt:241)",
            )
        }
        Text(if (favorited) "\u53D6\u6D88\u6536\u85CF\uFF08\u5DF2\u85CF\uFF09" else "\u6536\u85CF", color = if (favorited) tvDanger else tvAccent)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
