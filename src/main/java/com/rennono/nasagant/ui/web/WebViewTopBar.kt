package com.rennono.nasagant.ui.web

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.ui.tv.TvTopBar
import com.rennono.nasagant.ui.tv.tvBg
import com.rennono.nasagant.ui.tv.tvFocusableGhost
import com.rennono.nasagant.ui.tv.tvTextPrimary

/** 网页顶栏：返回（先退网页历史，没有历史再 onBack）+ 标题 + 下载任务按钮 */
@Composable
internal fun WebViewTopBar(
    showTopBar: Boolean,
    title: String,
    handleBack: Boolean,
    url: String,
    onBack: (() -> Unit)?,
    webView: MutableState<WebView?>,
    showTaskDialog: MutableState<Boolean>,
) {
    if (!showTopBar) return
    Box(Modifier.background(tvBg).padding(horizontal = 24.dp)) {
        TvTopBar(
            title = title,
            onBack = { if (!handleBack || !backFromWeb(url, webView)) onBack?.invoke() },
            actions = {
                Box(
                    Modifier.tvFocusableGhost().clickable { showTaskDialog.value = true }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) { Text(WebDownloadTasks.label(), color = tvTextPrimary, fontSize = 15.sp) }
            },
        )
    }
}
