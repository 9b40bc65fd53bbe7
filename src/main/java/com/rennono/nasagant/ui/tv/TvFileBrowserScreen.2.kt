package com.rennono.nasagant.ui.tv

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.rennono.nasagant.net.AppKey
import com.rennono.nasagant.net.MediaFeedRepo
import okhttp3.Call
import org.json.JSONObject
import java.io.File

/*
 * This file holds one part of the TV file browser screen. It covers the
 * composable body: remembered state, the directory and preview loading
 * effects, the back handling, the top bar, the listing, the download dialog,
 * the download overlay and the preview pane.
 * Members declared in other parts and used here:
 *
 *   fun formatSize(bytes: Long): String
 *   suspend fun fetchImage(context: Context, path: String, appKey: String): Bitmap?
 *   fun startDownload(scope: CoroutineScope, dlEntry: MutableState<JSONObject?>, dlPhase: MutableState<String>, dlReceived: MutableState<Long>, dlTotal: MutableState<Long>, dlFile: MutableState<File?>, dlCall: MutableState<Call?>, context: Context, appKey: MutableState<String>, entry: JSONObject)
 *   fun closeDownloadOverlay(dlEntry: MutableState<JSONObject?>, dlCall: MutableState<Call?>)
 *   fun openDownloaded(scope: CoroutineScope, dlFile: MutableState<File?>, dlEntry: MutableState<JSONObject?>, context: Context)
 *   fun saveOnly(context: Context, dlFile: MutableState<File?>, dlEntry: MutableState<JSONObject?>)
 */
@Composable
fun TvFileBrowserScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The key is kept as a MutableState object as well as a delegate so that startDownload
    // receives the holder and reads whatever key the latest listing fetched.
    val appKeyState = remember { mutableStateOf("") }
    var appKey by appKeyState
    var path by remember { mutableStateOf("") }
    var entries by remember { mutableStateOf<List<JSONObject>?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var previewEntry by remember { mutableStateOf<JSONObject?>(null) }

    // 图片预览状态。
    var imageBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var imageLoading by remember { mutableStateOf(false) }
    // 下载覆盖层状态：null=关闭；phase: down/ok/fail。
    val dlEntryState = remember { mutableStateOf<JSONObject?>(null) }
    var dlEntry by dlEntryState
    val dlPhaseState = remember { mutableStateOf("down") }
    var dlPhase by dlPhaseState
    val dlReceivedState = remember { mutableStateOf(0L) }
    var dlReceived by dlReceivedState
    // A dlTotal of -1 means the size is unknown. Any value of 0 or below makes the overlay show an
    // indeterminate bar and received bytes only.
    val dlTotalState = remember { mutableStateOf(-1L) }
    var dlTotal by dlTotalState
    val dlFileState = remember { mutableStateOf<File?>(null) }
    var dlFile by dlFileState
    val dlCallState = remember { mutableStateOf<Call?>(null) }
    // 非媒体类型下载前确认弹窗。
    var dlConfirmEntry by remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()

    // 进入页面/切换目录时鉴权并拉取列表。
    LaunchedEffect(path) {
        loading = true
        error = ""
        entries = null
        // The key is refreshed before listing because the listing, image fetch, video URL and
        // download all use this value.
        appKey = AppKey.refresh(context)
        var list = MediaFeedRepo.listDir(context, path, appKey)
        // 顶层失败 → 回退 "/" 再试一次。
        if (list == null && path.isEmpty()) list = MediaFeedRepo.listDir(context, "/", appKey)
        loading = false
        if (list == null) {
            error = "目录加载失败，请检查服务器连接"
        } else {
            // 目录优先，再按名称排序。
            entries = list.sortedWith(compareByDescending<JSONObject> { it.optBoolean("is_dir") }.thenBy { it.optString("name").lowercase() })
        }
    }

    val currentEntry = previewEntry

    // 进入新预览项时：图片预览项带 app_key 拉取位图。
    LaunchedEffect(currentEntry?.optString("path")) {
        val e = currentEntry ?: return@LaunchedEffect
        if (e.optString("preview") != "image") return@LaunchedEffect
        // The bitmap is cleared before fetching so the previous image is not shown under the new
        // name.
        imageBitmap = null
        imageLoading = true
        imageBitmap = fetchImage(context, e.optString("path"), appKey)
        imageLoading = false
    }

    // 返回键：依次关闭确认弹窗、下载覆盖层、预览层，再回到上级目录，最后退出页面。
    BackHandler {
        // Back closes the topmost layer first, in the same order the layers are stacked below.
        // Reordering these branches would let Back skip past an open dialog or overlay.
        when {
            dlConfirmEntry != null -> dlConfirmEntry = null
            dlEntry != null -> closeDownloadOverlay(dlEntryState, dlCallState)
            currentEntry != null -> previewEntry = null
            // This moves up one level. For example, "a/b" becomes "a", "/a" becomes "", and "a"
            // becomes "" (the root).
            path.isNotEmpty() -> path = path.substringBeforeLast('/', "")
            else -> onBack()
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(tvBg)
            .padding(horizontal = 48.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TvTopBar("文件预览" + if (path.isEmpty()) "" else " / $path", onBack)
        Spacer(Modifier.height(16.dp))

        // Loading wins over error, and error wins over the list. Because the effect clears entries
        // on every run, a stale list never shows beside an error.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = tvAccent)
            }
            error.isNotEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(error, color = tvDanger, fontSize = 16.sp)
            }
            entries != null -> {
                // Delegated state cannot smart-cast, so the list is read once here.
                val list = entries!!
                LazyColumn(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(list) { entry ->
                        val name = entry.optString("name")
                        val isDir = entry.optBoolean("is_dir")
                        // 目录进入；图片/视频打开预览；其它类型先确认下载。
                        Row(
                            Modifier.fillMaxWidth().tvFocusable().clickable {
                                val pv = entry.optString("preview")
                                if (isDir) {
                                    path = entry.optString("path")
                                } else if (pv == "image" || pv == "video") {
                                    previewEntry = entry
                                } else {
                                    dlConfirmEntry = entry
                                }
                            }.padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                name,
                                color = tvTextPrimary,
                                fontSize = 16.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            if (!isDir) {
                                Text(formatSize(entry.optLong("size")), color = tvTextSecondary, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }

    // 下载确认弹窗（非媒体文件）。
    val confirmEntry = dlConfirmEntry
    // The dialog is emitted after the Column so it draws over the listing. confirmEntry is a local
    // copy, so the click handler still has the entry after dlConfirmEntry is cleared on the line
    // before startDownload.
    if (confirmEntry != null) {
        AlertDialog(
            onDismissRequest = { dlConfirmEntry = null },
            confirmButton = {
                TextButton(onClick = {
                    dlConfirmEntry = null
                    startDownload(scope, dlEntryState, dlPhaseState, dlReceivedState, dlTotalState, dlFileState, dlCallState, context, appKeyState, confirmEntry)
                }) { Text("下载") }
            },
            dismissButton = { TextButton(onClick = { dlConfirmEntry = null }) { Text("取消") } },
            title = { Text("下载文件") },
            text = {
                Text(
                    "该文件类型不支持在电视上预览，是否下载到电视本地？\n\n${confirmEntry.optString("name")}（${formatSize(confirmEntry.optLong("size"))}）",
                    color = tvTextSecondary,
                )
            },
        )
    }

    // 下载进度 / 成功 / 失败 覆盖层
    val dlOv = dlEntry
    // The download overlay comes after the listing and before the preview. Emission order is the
    // stacking order that BackHandler mirrors.
    if (dlOv != null) {
        val name = dlOv.optString("name")
        // These requesters are remembered inside the if, so they are recreated each time the
        // overlay reopens.
        val cancelFocus = remember { FocusRequester() }
        val installFocus = remember { FocusRequester() }
        // 按阶段把焦点送到可操作的按钮上。
        LaunchedEffect(dlPhase) {
            try {
                when (dlPhase) {
                    "down", "fail" -> cancelFocus.requestFocus()
                    "ok" -> installFocus.requestFocus()
                }
            } catch (_: Exception) {}
        }
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xEE000000)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier
                    .width(560.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(tvCard)
                    .padding(horizontal = 32.dp, vertical = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                when (dlPhase) {
                    "down" -> {
                        Text("正在下载", color = tvAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        Text(
                            name,
                            color = tvTextPrimary,
                            fontSize = 15.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(18.dp))
                        // Checking dlTotal > 0 also guards the division in the percentage text.
                        // coerceIn caps the bar if more bytes arrive than announced. For example,
                        // 524288 of 2097152 bytes gives 0.25 and "25%".
                        if (dlTotal > 0) {
                            LinearProgressIndicator(
                                progress = { (dlReceived.toFloat() / dlTotal).coerceIn(0f, 1f) },
                                modifier = Modifier.fillMaxWidth(),
                                color = tvAccent,
                            )
                        } else {
                            // 总大小未知 → 不定进度条。
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = tvAccent)
                        }
                        Spacer(Modifier.height(10.dp))
                        Text(
                            if (dlTotal > 0) "${formatSize(dlReceived)} / ${formatSize(dlTotal)}（${(dlReceived * 100 / dlTotal)}%）"
                            else "已下载 ${formatSize(dlReceived)}",
                            color = tvTextSecondary, fontSize = 13.sp,
                        )
                        Spacer(Modifier.height(22.dp))
                        Row(
                            Modifier.focusRequester(cancelFocus).tvFocusable().clickable { closeDownloadOverlay(dlEntryState, dlCallState) }
                                .padding(horizontal = 28.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) { Text("取消下载", color = tvDanger, fontSize = 15.sp) }
                    }
                    "ok" -> {
                        Text("下载完成", color = tvAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        Text(
                            name,
                            color = tvTextPrimary, fontSize = 15.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(6.dp))
                        // An empty string is shown when no file is set.
                        Text(dlFile?.absolutePath ?: "", color = tvTextSecondary, fontSize = 12.sp)
                        Spacer(Modifier.height(22.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            // In the "ok" phase this button holds installFocus, so it receives
                            // focus when the download completes.
                            Row(
                                Modifier.focusRequester(installFocus).tvFocusable().clickable { openDownloaded(scope, dlFileState, dlEntryState, context) }
                                    .padding(horizontal = 28.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) { Text("立即安装", color = tvAccent, fontSize = 15.sp) }
                            Row(
                                Modifier.tvFocusable().clickable { saveOnly(context, dlFileState, dlEntryState) }
                                    .padding(horizontal = 28.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) { Text("仅保存", color = tvTextSecondary, fontSize = 15.sp) }
                        }
                    }
                    else -> {
                        Text("下载失败", color = tvDanger, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(10.dp))
                        Text(
                            name,
                            color = tvTextPrimary, fontSize = 15.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text("请检查服务器连接后重试", color = tvTextSecondary, fontSize = 13.sp)
                        Spacer(Modifier.height(22.dp))
                        Row(
                            Modifier.focusRequester(cancelFocus).tvFocusable().clickable { closeDownloadOverlay(dlEntryState, dlCallState) }
                                .padding(horizontal = 28.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) { Text("关闭", color = tvTextSecondary, fontSize = 15.sp) }
                    }
                }
            }
        }
    }

    // 预览覆盖层（图片 / 视频 / 其它）
    currentEntry?.let { pe ->
        val pv = pe.optString("preview")
        // The preview is emitted last, so its black box covers both the listing and any download
        // overlay.
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            when (pv) {
                "image" -> {
                    if (imageLoading) {
                        CircularProgressIndicator(color = tvAccent)
                    } else {
                        val bmp = imageBitmap
                        if (bmp != null) {
                            Image(
                                bitmap = bmp.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                            )
                        } else {
                            Text("图片加载失败", color = tvTextSecondary, fontSize = 16.sp)
                        }
                    }
                    // 图片翻页（‹ 上一张 / › 下一张）：在当前目录的图片列表里循环切换。
                    val allImages = (entries ?: emptyList()).filter {
                        !it.optBoolean("is_dir") && it.optString("preview") == "image"
                    }
                    val idx = allImages.indexOfFirst { it.optString("path") == pe.optString("path") }
                    if (allImages.size > 1 && idx >= 0) {
                        Row(
                            Modifier.fillMaxSize().padding(horizontal = 24.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Box(
                                Modifier.tvFocusable().size(96.dp, 72.dp)
                                    .clickable { previewEntry = allImages[(idx - 1 + allImages.size) % allImages.size] },
                                contentAlignment = Alignment.Center,
                            ) { Text("‹", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold) }
                            Box(
                                Modifier.tvFocusable().size(96.dp, 72.dp)
                                    .clickable { previewEntry = allImages[(idx + 1) % allImages.size] },
                                contentAlignment = Alignment.Center,
                            ) { Text("›", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold) }
                        }
                    }
                    Text(
                        "${idx + 1}/${allImages.size}  ${pe.optString("name")}",
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 20.dp),
                        color = Color.White, fontSize = 13.sp,
                    )
                }
                "video" -> {
                    // 电视端内置播放器（ExoPlayer）。
                    val videoUrl = MediaFeedRepo.buildPreviewUrl(context, pe.optString("path"), appKey)
                    // A new player is built per URL. The DisposableEffect below uses the same key,
                    // so each player is released exactly once, either when the URL changes or when
                    // the preview leaves composition.
                    val player = remember(videoUrl) {
                        // 允许跨协议重定向。
                        ExoPlayer.Builder(context)
                            .setMediaSourceFactory(
                                DefaultMediaSourceFactory(
                                    DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true),
                                ),
                            )
                            .build().apply {
                            setMediaItem(MediaItem.fromUri(videoUrl))
                            prepare()
                            playWhenReady = true
                        }
                    }
                    DisposableEffect(videoUrl) {
                        onDispose { player.release() }
                    }
                    // AndroidView 承载原生 PlayerView（控件条 + 进度 + 时长）。
                    val playerView = remember(videoUrl) {
                        PlayerView(context).apply {
                            this.player = player
                            useController = true // 显示原生控件条
                        }
                    }
                    // 上下键：上一个 / 下一个 视频
                    val allVideos = (entries ?: emptyList()).filter {
                        !it.optBoolean("is_dir") && it.optString("preview") == "video"
                    }
                    // vIdx is -1 when the entry is not in the current list; up and down then do
                    // nothing.
                    val vIdx = allVideos.indexOfFirst { it.optString("path") == pe.optString("path") }

                    // 可聚焦的 Box 接管遥控器按键。
                    val videoFocusRequester = remember { FocusRequester() }
                    // Focus goes to the key-handling Box on each new video; otherwise the D-pad
                    // would not reach the handler below.
                    LaunchedEffect(videoUrl) {
                        try { videoFocusRequester.requestFocus() } catch (_: Exception) {}
                    }
                    Box(
                        Modifier
                            .fillMaxSize()
                            .focusRequester(videoFocusRequester)
                            .focusable()
                            .onPreviewKeyEvent { e ->
                                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                when (e.key) {
                                    Key.DirectionCenter, Key.Enter -> {
                                        playerView.showController()
                                        if (player.isPlaying) player.pause() else player.play()
                                        true
                                    }
                                    Key.DirectionLeft -> {
                                        playerView.showController()
                                        // Seeking back 10 s is clamped at zero. For example, from
                                        // 4000 ms it goes to 0.
                                        player.seekTo((player.currentPosition - 10_000).coerceAtLeast(0))
                                        true
                                    }
                                    Key.DirectionRight -> {
                                        playerView.showController()
                                        player.seekTo(player.currentPosition + 10_000)
                                        true
                                    }
                                    Key.DirectionUp -> {
                                        // Unlike images, videos do not wrap around. At the ends
                                        // the key is still consumed.
                                        if (vIdx > 0) previewEntry = allVideos[vIdx - 1]
                                        true
                                    }
                                    Key.DirectionDown -> {
                                        // The range excludes the last index. With 3 videos, only
                                        // indices 0 and 1 advance.
                                        if (vIdx in 0 until allVideos.size - 1) previewEntry = allVideos[vIdx + 1]
                                        true
                                    }
                                    else -> false
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        AndroidView(
                            factory = { playerView },
                            modifier = Modifier.fillMaxSize().aspectRatio(16f / 9f),
                        )
                        // 底部右下提示：操作说明（半透明）
                        Text(
                            "OK 暂停/继续 · 左右 快退/快进 · 上下 切换视频",
                            color = Color(0x99FFFFFF),
                            fontSize = 12.sp,
                            modifier = Modifier.align(Alignment.BottomEnd)
                                .padding(16.dp).clip(RoundedCornerShape(6.dp))
                                .background(Color(0x66000000))
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                        )
                    }
                }
                else -> Text("暂不支持预览该文件类型", color = tvTextSecondary, fontSize = 16.sp)
            }
            // This hint is drawn on top for every preview type, including the unsupported one.
            Text(
                "按返回键退出预览",
                color = Color(0x99FFFFFF),
                fontSize = 12.sp,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0x66000000))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
    }
}
