/*
 * Draws the app's shared top bar, choosing a custom TV layout or a Material3 TopAppBar depending
 * on whether the app's package name ends in ".tv". Both branches show the title, an optional back
 * control that calls onBack, and the caller's actions. Only the phone branch uses the colors
 * argument, and it falls back to the Material defaults when none is given. The TV back box gets
 * its focus highlight from a private modifier that keeps its own remembered focus flag.
 */
package com.rennono.nasagant.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fixed colors for the TV branch only, so the TV bar ignores the colors parameter and the Material
 * theme.
 */
private val TvBarBg = Color(0xFF0E1116)
private val TvBarCardFocused = Color(0xFF243040)
private val TvBarAccent = Color(0xFF3D8BFF)
private val TvBarTextPrimary = Color(0xFFE8ECF2)

/**
 * Reads LocalContext, so it can only be called during composition; for example, a package named
 * "x.y.tv" returns true and "x.y" returns false.
 */
@Composable
fun isTvUi(): Boolean = LocalContext.current.packageName.endsWith(".tv")

/**
 * 统一顶部栏：
 * - 手机/平板：Material3 TopAppBar（原样）
 * - TV：深色底 + 64dp 高 + 紧凑大字 + 焦点高亮返回按钮。
 */
@Composable
fun AppTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable (() -> Unit)? = null,
    colors: TopAppBarColors? = null
) {
    // The TV branch never shows the "colors" argument; pass it only for phone and tablet layouts.
    if (isTvUi()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(TvBarBg)
                .padding(top = 24.dp)
        ) {
            // The fixed 64dp height sits below the Column's 24dp top padding, so the whole bar is
            // 88dp tall.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 40.dp)
                    .height(64.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (onBack != null) {
                    // The focus modifier comes before clickable, so it can observe the focus that
                    // clickable takes.
                    Box(
                        modifier = Modifier
                            .tvBarFocusableGhost()
                            .size(width = 64.dp, height = 44.dp)
                            .clickable(onClick = onBack),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("‹ 返回", color = TvBarTextPrimary, fontSize = 16.sp)
                    }
                    // The spacer lives inside the onBack check, so the title sits flush at the
                    // left padding when there is no back button.
                    Spacer(Modifier.width(20.dp))
                }
                Text(
                    text = title,
                    color = TvBarTextPrimary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
                // The weighted spacer takes all free width, which pushes the actions to the right
                // edge.
                Spacer(Modifier.weight(1f))
                actions?.invoke()
            }
        }
        // The early return keeps the Material TopAppBar below from being drawn as well.
        return
    }

    // The title is limited to one line here, while the TV title has no line limit.
    TopAppBar(
        title = { Text(title, maxLines = 1) },
        navigationIcon = {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            }
        },
        actions = { actions?.invoke() },
        colors = colors ?: TopAppBarDefaults.topAppBarColors()
    )
}

/**
 * Uses composed so each element that uses this modifier gets its own remembered focus flag rather
 * than one shared flag.
 */
private fun Modifier.tvBarFocusableGhost(): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    // Reads hasFocus, which is also true when a focus target later in the chain, here the
    // clickable, holds focus; a change in it recomposes with the accent fill and border.
    this
        .onFocusChanged { focused = it.hasFocus }
        .background(
            if (focused) TvBarCardFocused else Color(0x14FFFFFF),
            RoundedCornerShape(20.dp)
        )
        .border(
            2.dp,
            if (focused) TvBarAccent else Color.Transparent,
            RoundedCornerShape(20.dp)
        )
}

/**
 * 返回按钮的箭头图标。
 *
 * AutoMirrored 图标在 RTL 语言下会自动镜像。
 */
val backArrowIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
    )
}
