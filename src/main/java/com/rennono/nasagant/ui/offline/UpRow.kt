/*
 * Holds a parent-path helper and a focusable ".." row that calls onUp when clicked.
 */
package com.rennono.nasagant.ui.offline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.ui.tv.tvFocusable
import com.rennono.nasagant.ui.tv.tvTextPrimary

/** 上一级文件夹："a/b" → "a"，"a" → "" */
internal fun parentDir(dir: String): String = dir.substringBeforeLast('/', "")

/** 返回上一级的 ".." 行 */
@Composable
internal fun UpRow(onUp: () -> Unit) {
    // The padding before tvFocusable and clickable lies outside the clickable area, while the
    // padding after them lies inside it, so the text margin is clickable but the gap between rows
    // is not.
    Text(
        "..  返回上一级",
        color = tvTextPrimary,
        fontSize = 17.sp,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).tvFocusable().clickable { onUp() }
            .padding(horizontal = 20.dp, vertical = 14.dp),
    )
}
