/*
 * Renders one pill of the category row for a lazy list index. It looks up the name in items and
 * compares it with the shared currentCategory state to pick the highlighted or focusable styling.
 * It attaches a SelectCategoryAction that writes that name back into the same state. Every pill
 * reads and writes that one MutableState, so a click recomposes all pills and moves the highlight
 * to the clicked name.
 */
package com.rennono.nasagant.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
internal class CategoryPillContent(
    private val items: List<String>,
    private val currentCategory: MutableState<String>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // An index outside items throws, so callers must pass indices below items.size.
        val cat: String = items.get(index)
        val isCurrent: Boolean = currentCategory.value == cat
        val pillFocusModifier: Modifier =
            if (isCurrent) {
                // The current pill gets only a filled background and no tvFocusable modifier.
                Modifier.background(tvAccent, RoundedCornerShape(18.dp))
            } else {
                Modifier.tvFocusable(RoundedCornerShape(18.dp))
            }
        // 分类未变时复用已记住的点击回调
        val onClick: () -> Unit = remember(cat) { SelectCategoryAction(cat, currentCategory) }
        // Clickable comes before padding and height, so the whole 40 dp padded pill reacts to
        // clicks, not just the text.
        Box(
            modifier =
                pillFocusModifier.combinedClickable(onClick = onClick)
                    .padding(horizontal = 22.dp, vertical = 0.dp)
                    .height(40.dp),
            contentAlignment = Alignment.Center,
        ) {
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
    }
}
