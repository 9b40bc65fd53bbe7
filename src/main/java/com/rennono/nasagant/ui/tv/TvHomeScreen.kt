/*
 * Builds the TV home screen: a title bar with pairing and "mine" buttons, a server status line,
 * three large feature cards and one wide "more" button. Whether a server is configured is read
 * from Prefs through AutoLogin at first composition and again on every ON_RESUME, and is kept in
 * the hasServer state. The streaming and file cards are enabled only while hasServer is true. A
 * FocusRequester is passed to the streaming card so focus can be moved there once composition has
 * run. Each action is handed to a caller-supplied callback, so navigation is done outside this
 * file.
 */
package com.rennono.nasagant.ui.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.rennono.nasagant.R
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.AutoLogin

/**
 * TV 端首页。
 *
 *   - 3 个大卡片：流媒体 / 文件预览 / JellyFin
 *   - 默认焦点落在「流媒体」卡上
 *   - 顶部一行小按钮：扫码配对 + 我的
 */
@Composable
fun TvHomeScreen(
    onOpenMediaFeed: () -> Unit,
    onOpenFiles: () -> Unit,
    onOpenJellyfin: () -> Unit,
    onOpenQrLogin: () -> Unit,
    onOpenMore: () -> Unit,
    onOpenMine: () -> Unit,
) {
    val ctx = LocalContext.current
    // Starts false, so on the first frame the streaming and file cards are dimmed and disabled
    // until a configuration check sets this value.
    var hasServer by remember { mutableStateOf(false) }

    // Runs once per entry into composition, so the status is set even before any lifecycle event
    // arrives.
    LaunchedEffect(Unit) { hasServer = AutoLogin.isServerConfigured(Prefs.serverUrl(ctx)) }
    // 页面每次恢复（ON_RESUME）时重新检查服务器是否已配置
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so that the same observer instance is added and later removed. It captures the
    // ctx from the first composition.
    val observer = remember {
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                hasServer = AutoLogin.isServerConfigured(Prefs.serverUrl(ctx))
            }
        }
    }
    // Keyed on lifecycleOwner: if the owner changes, onDispose detaches the observer from the old
    // lifecycle before it is added to the new one. An owner that is already resumed also delivers
    // ON_RESUME when the observer is added, so the check can run twice on entry.
    DisposableEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The requester is used only after the first card attaches it in its modifier chain. A
    // LaunchedEffect runs after composition, so the request can find that card.
    val firstFocusable = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // requestFocus 失败时忽略异常，不影响功能
        try {
            firstFocusable.requestFocus()
        } catch (e: Exception) {
        }
    }

    // Only the card row takes weight(1f). The title bar, the status line, the wide button and the
    // spacers keep their own heights, and the cards stretch to fill whatever height is left.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(tvBg)
            .padding(horizontal = 40.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶栏：标题 + 配对按钮 + 我的
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("NAS助手", color = tvTextPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(14.dp))
            Text("TV版", color = tvAccent, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // Absorbs the free width of the title row, which pushes the two buttons to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // A fixed 120x44 dp target, so the icon and the label stay centred whatever the title
            // width is.
            Box(
                modifier = Modifier
                    .tvFocusableGhost()
                    .size(120.dp, 44.dp)
                    .clickable(onClick = onOpenQrLogin),
                contentAlignment = Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.ic_scan_simple),
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        colorFilter = ColorFilter.tint(tvTextPrimary),
                    )
                    Spacer(Modifier.width(7.dp))
                    Text("扫码配对", color = tvTextPrimary, fontSize = 15.sp)
                }
            }
            Spacer(Modifier.width(12.dp))
            Box(
                modifier = Modifier
                    .tvFocusableGhost()
                    .size(96.dp, 44.dp)
                    .clickable(onClick = onOpenMine),
                contentAlignment = Alignment.Center,
            ) {
                Text("我的", color = tvTextPrimary, fontSize = 16.sp)
            }
        }

        // The status text below uses hasServer to pick both its message and its colour, which
        // turns red while no server is configured.
        Spacer(Modifier.height(18.dp))

        // 服务器状态提示
        Text(
            text = if (hasServer) "服务器已连接，请用遥控器选择功能" else "未配置服务器：请到「我的」扫码配对，或在下方「设置」手动输入",
            color = if (hasServer) tvTextSecondary else tvDanger,
            fontSize = 14.sp,
        )

        Spacer(Modifier.height(22.dp))

        // 3 个大卡片（横排），占满剩余高度
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Weights 1.25 : 1 : 1 split the width left after the two 24 dp gaps. For example,
            // with 1000 dp left, this card gets about 385 dp and each other card gets about 308
            // dp.
            TvBigCard(
                title = "家庭流媒体",
                subtitle = "分类浏览 · 大屏播放",
                icon = R.drawable.ic_home_streaming,
                enabled = hasServer,
                onClick = onOpenMediaFeed,
                modifier = Modifier
                    .weight(1.25f)
                    .fillMaxSize(),
                requester = firstFocusable,
            )
            // Has no requester, so focus reaches it only by remote navigation.
            TvBigCard(
                title = "文件预览",
                subtitle = "目录导航 · 图片视频",
                icon = R.drawable.svc_2_files,
                enabled = hasServer,
                onClick = onOpenFiles,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize(),
            )
            TvBigCard(
                title = "JellyFin",
                subtitle = "原生TV版优先 · 网页兜底",
                icon = R.drawable.svc_14_jellyfin,
                enabled = true,   // JellyFin 卡片始终可点
                onClick = onOpenJellyfin,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize(),
            )
        }

        Spacer(Modifier.height(22.dp))

        // 第二排：更多功能（始终可点）
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // enabled is always true here, so this entry works even without a configured server.
            TvWideButton(
                title = "更多功能",
                icon = R.drawable.svc_12_setting,
                enabled = true,
                onClick = onOpenMore,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * A large home card. When enabled is false, it renders at 0.45 alpha and ignores clicks. An
 * optional requester lets the caller move focus to it.
 */
@Composable
private fun TvBigCard(
    title: String,
    subtitle: String,
    icon: Int,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
) {
    // The focusRequester comes before the focus and click modifiers, so it binds to the focus
    // target that follows it in the chain. Alpha and clickable come before the 20 dp padding, so
    // the whole card, inset included, is dimmed and is the click area.
    Column(
        modifier = modifier
            .let { if (requester != null) it.focusRequester(requester) else it }
            .tvFocusable(RoundedCornerShape(18.dp))
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentDescription is null because the title text below already labels the card.
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(92.dp),
        )
        Spacer(Modifier.height(18.dp))
        Text(title, color = tvTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(subtitle, color = tvTextSecondary, fontSize = 14.sp)
    }
}

/**
 * Uses the same dim and disable pattern as TvBigCard, but it takes no FocusRequester, so a caller
 * cannot move focus to it directly.
 */
@Composable
fun TvWideButton(
    title: String,
    icon: Int,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The padding is horizontal only and comes before height(64.dp), so the row is exactly 64 dp
    // tall and 24 dp of inset is kept on each side.
    Row(
        modifier = modifier
            .tvFocusable()
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 24.dp)
            .height(64.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The 34 dp icon fits inside the 64 dp height, and the row's vertical alignment centres
        // it.
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(34.dp),
        )
        Spacer(Modifier.width(14.dp))
        Text(title, color = tvTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Medium)
    }
}
