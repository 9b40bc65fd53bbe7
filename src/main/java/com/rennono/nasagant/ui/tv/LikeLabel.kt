package com.rennono.nasagant.ui.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** 点赞按钮的文字：已赞时显示“取消点赞（已赞）”并用 tvDanger 色，否则显示“点赞”并用 tvAccent 色。 */
internal class LikeLabel(
    private val liked: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        textButton: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // The skip test reads only the changed flags (mask 0x11, value 0x10) and the composer,
        // never liked, so this instance always shows the liked value it was built with.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        // Start and end are guarded by the same check, and the early return sits before any event
        // starts, so no trace is left open.
        if (isTraceInProgress()) {
            traceEventStart(
                842768931,
                changed,
                -1,
                "com.rennono.nasagant.ui.tv.TvMediaFeedScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvMediaFeedScreen.kt:232)",
            )
        }
        Text(if (liked) "\u53D6\u6D88\u70B9\u8D5E\uFF08\u5DF2\u8D5E\uFF09" else "\u70B9\u8D5E", color = if (liked) tvDanger else tvAccent)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
