package com.rennono.nasagant.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 分类横向列表里每个分类胶囊的条目内容：
 * 当前分类胶囊为 tvAccent 底 + 白色 Medium 字；其余为 tvFocusable 胶囊 + tvTextPrimary 字。
 * 点击胶囊切换当前分类，空分类名显示为“全部”。
 */
internal class ItemContent(
    private val items: List<String>,
    private val currentCategory: MutableState<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(
            composer,
            "C152@7074L22:LazyDsl.kt#428nma",
        )
        var dirty: Int = changed
        // Bits 0x6 empty means the scope's state was not supplied, so it is checked here: 4 means
        // changed, 2 means unchanged.
        if (changed and 6 == 0) {
            dirty =
                changed or
                if (composer.changed(lazyItemScope)) {
                    4
                } else {
                    2
                }
        }
        // Same for index in bits 0x30: 32 means changed, 16 means unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or
                if (composer.changed(index)) {
                    32
                } else {
                    16
                }
        }
        // Skips only when the flags under 0x93 equal 0x92 and the composer allows it; items and
        // currentCategory are fields and are not checked here.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
            )
        }
        // index comes from the lazy list and must be within items.
        val cat: String = items.get(index)
        // This group must be closed by the endReplaceGroup after the Box, before the trace ends.
        composer.startReplaceGroup(1942977617)
        // Matching is by string equality, so two equal names in items are both highlighted.
        val isCurrent: Boolean = currentCategory.value == cat
        val pillFocusModifier: Modifier =
            if (isCurrent) {
                Modifier.background(tvAccent, RoundedCornerShape(18.dp))
            } else {
                // Only pills that are not current get tvFocusable; the current one gets just a
                // background.
                Modifier.tvFocusable(RoundedCornerShape(18.dp))
            }
        composer.startReplaceGroup(893978169)
        val catChanged: Boolean = composer.changed(cat)
        // 分类未变时复用已记住的点击回调
        var remembered: Any? = composer.rememberedValue()
        // currentCategory is not in this check; a new action is built only when cat changes or
        // nothing is remembered yet.
        if (catChanged || remembered === Composer.Empty) {
            remembered = ClearCategoryAction(cat, currentCategory)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick: () -> Unit = remembered as () -> Unit
        composer.endReplaceGroup()
        Box(
            modifier =
                pillFocusModifier.combinedClickable(onClick = onClick)
                    .padding(horizontal = 22.dp, vertical = 0.dp)
                    .height(40.dp),
            contentAlignment = Alignment.Center,
        ) {
            // maxLines = 1 keeps a long name inside the 40dp-high pill.
            Text(
                text = cat.ifEmpty { "\u5168\u90E8" },
                color = if (isCurrent) Color.White else tvTextPrimary,
                fontSize = 15.sp,
                fontWeight =
                    if (isCurrent) {
                        FontWeight.Medium
                    } else {
                        FontWeight.Normal
                    },
                maxLines = 1,
            )
        }
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
