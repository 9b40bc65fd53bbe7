/*
 * Shared building blocks for the TV screens: a dark palette, two focus-highlight modifiers, a top
 * bar and a full-screen prompt shown when no server address is set. The modifiers keep a
 * per-element focus flag, and the composables apply them to D-pad-reachable boxes that only
 * forward clicks to caller-supplied callbacks. tvFocusable and tvFocusableGhost must come before
 * clickable in a chain, because their onFocusChanged reads focus held further down the chain.
 */
package com.rennono.nasagant.ui.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.R
import com.rennono.nasagant.net.TrialServer

// ---- Colors ----
val tvBg = Color(0xFF0E1116)
/**
 * tvFocusable paints unfocused cards with this color and swaps to tvCardFocused while focus is
 * inside.
 */
val tvCard = Color(0xFF1A2029)
val tvCardFocused = Color(0xFF243040)
val tvAccent = Color(0xFF3D8BFF)
val tvTextPrimary = Color(0xFFE8ECF2)
val tvTextSecondary = Color(0xFF8A94A3)
val tvDanger = Color(0xFFFA5A5A)

/** TV focus highlight: accent border + lighter card when focused. */
fun Modifier.tvFocusable(shape: RoundedCornerShape = RoundedCornerShape(12.dp)): Modifier =
    composed {
        // composed lets remember run per modified element, so each button keeps its own focus flag
        // instead of sharing one.
        val focused = remember { mutableStateOf(false) }
        // hasFocus is also true when a node further down the chain holds focus, such as the focus
        // target that clickable adds below. Writing the state triggers recomposition, so the
        // background and border below repaint on each focus change.
        onFocusChanged { focused.value = it.hasFocus }
            .background(if (focused.value) tvCardFocused else tvCard, shape)
            .border(3.dp, if (focused.value) tvAccent else Color.Transparent, shape)
    }

/** Subtle focus treatment for ghost/text buttons. */
fun Modifier.tvFocusableGhost(shape: RoundedCornerShape = RoundedCornerShape(20.dp)): Modifier =
    composed {
        val focused = remember { mutableStateOf(false) }
        // Same mechanism as tvFocusable, but the unfocused fill is a translucent color rather than
        // tvCard, and the border is thinner.
        onFocusChanged { focused.value = it.hasFocus }
            .background(if (focused.value) tvCardFocused else Color(0x14FFFFFF), shape)
            .border(2.dp, if (focused.value) tvAccent else Color.Transparent, shape)
    }

/**
 * The back button is drawn only when onBack is non-null, so a root screen passes nothing and the
 * title sits flush left.
 */
@Composable
fun TvTopBar(title: String, onBack: (() -> Unit)? = null, actions: (@Composable () -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左上角返回（可聚焦，方向键可达）
        if (onBack != null) {
            // The back button is a fixed 64x44 box, so its focus ring is the same size on every
            // screen.
            Box(
                modifier = Modifier
                    .tvFocusableGhost()
                    .size(64.dp, 44.dp)
                    .clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) {
                Text("‹ 返回", color = tvTextPrimary, fontSize = 16.sp)
            }
            Spacer(Modifier.width(20.dp))
        }
        Text(title, color = tvTextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // The weighted spacer takes all leftover width, pushing actions to the right edge. It is
        // still added when actions is null.
        Spacer(Modifier.weight(1f))
        actions?.invoke()
    }
}

/** 未配置服务器地址时的引导界面 —— 不发任何网络请求。 */
@Composable
fun ServerBlockedScreen(
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenHelp: (String, String) -> Unit,
    onRetry: () -> Unit,
) {
    // Content is centred on both axes. Only horizontal padding applies, so a short column stays in
    // the middle of the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(tvBg)
            .padding(horizontal = 48.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // App 图标
        Image(
            painter = painterResource(id = R.mipmap.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier.size(88.dp),
        )
        Spacer(Modifier.height(20.dp))
        Text("请先配置服务器URL", color = tvTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text(
            "该功能需要连接您的NAS服务器。请到「我的」页用手机扫码配对，" +
                "或在「设置」中手动输入服务器地址。",
            color = tvTextSecondary,
            fontSize = 15.sp,
            lineHeight = 24.sp,
        )
        Spacer(Modifier.height(28.dp))
        // There are four 140dp buttons with three 16dp gaps, so the row is 4×140 + 3×16 = 608dp
        // wide.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // The buttons share one fixed size so they line up evenly for D-pad focus.
            Box(
                modifier = Modifier.tvFocusable().size(140.dp, 52.dp).clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) { Text("稍后", color = tvTextSecondary, fontSize = 16.sp) }
            Box(
                modifier = Modifier.tvFocusable().size(140.dp, 52.dp).clickable { onOpenSettings() },
                contentAlignment = Alignment.Center,
            ) { Text("去设置", color = tvAccent, fontSize = 16.sp, fontWeight = FontWeight.Medium) }
            Box(
                modifier = Modifier.tvFocusable().size(140.dp, 52.dp).clickable { onRetry() },
                contentAlignment = Alignment.Center,
            ) { Text("重试", color = tvTextSecondary, fontSize = 16.sp) }
            // onOpenHelp receives the help URL first and the page title second, in that order. The
            // title matches the button label.
            Box(
                modifier = Modifier.tvFocusable().size(140.dp, 52.dp)
                    .clickable { onOpenHelp(TrialServer.HELP_NO_DDNS_URL, "没有DDNS？") },
                contentAlignment = Alignment.Center,
            ) { Text("没有DDNS？", color = tvTextSecondary, fontSize = 16.sp) }
        }
    }
}
