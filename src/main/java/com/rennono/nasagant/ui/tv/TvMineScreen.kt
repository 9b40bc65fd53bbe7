/*
 * Renders the TV "mine" page: a header with a pairing shortcut, a profile card, a column of wide
 * action buttons, and a logout confirmation dialog. The nickname, server-configured flag and
 * avatar live in remembered state. They are filled once from ProfileSync, AutoLogin and Prefs when
 * the screen enters composition, and are reset in place when logout is confirmed. Navigation is
 * handed to the caller's callbacks, so the screen itself owns only the dialog flag and the cached
 * profile values.
 */
package com.rennono.nasagant.ui.tv

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.R
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.AutoLogin
import com.rennono.nasagant.net.ProfileSync
import com.rennono.nasagant.net.UniqueCode

@Composable
fun TvMineScreen(
    onOpenQrLogin: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenService: (Int) -> Unit,
    onOpenFeedback: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // Starts empty, which the card shows as the placeholder user name until the effect below loads
    // the cached nickname.
    var nickname by remember { mutableStateOf("") }
    var serverConfigured by remember { mutableStateOf(false) }
    var avatar by remember { mutableStateOf<Bitmap?>(null) }
    var showLogout by remember { mutableStateOf(false) }

    // The Unit key runs this once per entry into composition, so changes made to Prefs elsewhere
    // while the screen stays composed are not picked up. Until the effect finishes, the first
    // frame shows the defaults: placeholder name, "not configured" status and the launcher icon.
    LaunchedEffect(Unit) {
        nickname = ProfileSync.cachedNickname(ctx)
        // The status shown on the card comes only from the stored server URL, as judged by
        // AutoLogin.isServerConfigured.
        serverConfigured = AutoLogin.isServerConfigured(Prefs.serverUrl(ctx))
        avatar = ProfileSync.loadAvatar(ctx)
    }

    // verticalScroll comes before padding, so the padding sits inside the scrolling content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(tvBg)
            .verticalScroll(rememberScrollState()) // 960×540dp 的电视一屏放不下全部按钮
            .padding(horizontal = 48.dp, vertical = 24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("我的", color = tvTextPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer takes the remaining row width, which pushes the pairing box to
            // the right edge.
            Spacer(Modifier.weight(1f))
            // 扫码登录入口
            Box(
                modifier = Modifier
                    .tvFocusableGhost()
                    .size(width = 120.dp, height = 44.dp)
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
                    Spacer(Modifier.width(8.dp))
                    Text("扫码配对", color = tvTextPrimary, fontSize = 15.sp)
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        // 用户信息卡
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(tvCard)
                .padding(horizontal = 28.dp, vertical = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The value is copied into a local val because a delegated state property cannot be
            // smart-cast to non-null.
            val bmp = avatar
            if (bmp != null) {
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(28.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // 默认头像：mipmap 启动图标
                Image(
                    painter = painterResource(R.mipmap.ic_launcher_foreground),
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                )
            }
            Spacer(Modifier.width(20.dp))
            Column {
                Text(
                    text = if (nickname.isEmpty()) "NAS助手用户" else nickname,
                    color = tvTextPrimary,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "身份码 " + UniqueCode.currentCode(ctx),
                    color = tvTextSecondary,
                    fontSize = 13.sp,
                )
            }
            // The weighted spacer pushes the server status text to the far right of the card.
            Spacer(Modifier.weight(1f))
            Text(
                text = if (serverConfigured) "服务器已配置" else "服务器未配置",
                color = if (serverConfigured) tvAccent else tvDanger,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        Spacer(Modifier.height(24.dp))

        // 功能按钮列表
        TvWideButton(
            "扫码配对（用手机推送服务器配置）",
            R.drawable.svc_13_scan,
            enabled = true,
            onClick = onOpenQrLogin,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        TvWideButton(
            "系统设置",
            R.drawable.svc_12_setting,
            enabled = true,
            onClick = onOpenSettings,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        TvWideButton(
            "意见反馈",
            R.drawable.svc_30_feedback,
            enabled = true,
            onClick = onOpenFeedback,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        TvWideButton(
            "关于我们",
            R.drawable.svc_16_aboutus,
            enabled = true,
            onClick = { onOpenService(16) },
            modifier = Modifier.fillMaxWidth(),
        )
        // The logout button appears if either value is set. A cached nickname with no server still
        // shows it; an empty nickname and no server hide it.
        if (serverConfigured || nickname.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            TvWideButton(
                "退出登录",
                R.drawable.ic_tv_logout,
                enabled = true,
                onClick = { showLogout = true },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    // The dialog is placed outside the scrolling Column, so it does not scroll with the page.
    if (showLogout) {
        AlertDialog(
            onDismissRequest = { showLogout = false },
            confirmButton = {
                Button(onClick = {
                    showLogout = false
                    Prefs.set(ctx, "serverUrl", "")
                    Prefs.set(ctx, "webdavUrl", "")
                    Prefs.set(ctx, "jellyfinUrl", "")
                    Prefs.set(ctx, "navLinks", "")
                    ProfileSync.clearProfile(ctx)
                    nickname = ""
                    serverConfigured = false
                    avatar = null
                    Toast.makeText(ctx, "已退出登录", Toast.LENGTH_SHORT).show()
                }) { Text("退出") }
            },
            dismissButton = { Button(onClick = { showLogout = false }) { Text("取消") } },
            title = { Text("退出登录") },
            text = { Text("将清空本地保存的服务器配置和昵称/头像。") },
        )
    }
}
