/*
 * Runs a TV file browser that a remote control drives. It lists a NAS directory through
 * MediaFeedRepo, shows images and videos full screen, and downloads other file types into app
 * storage with a transfer that reports progress and can be cancelled. TvFileBrowserScreen keeps
 * all screen state in remembered MutableState holders. It passes the holders themselves to
 * top-level helpers such as startDownload, closeDownloadOverlay, openDownloaded and saveOnly,
 * which write them directly. Each path change first refreshes the app key through AppKey.refresh,
 * and that key then goes into every preview and download URL. A download goes from the confirm
 * dialog to startDownload, which publishes its Call so that closing the overlay can cancel the
 * transfer.
 */
package com.rennono.nasagant.ui.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.Color
import com.rennono.nasagant.App
import com.rennono.nasagant.net.MediaFeedRepo
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request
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
import org.json.JSONObject
import android.os.Environment
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── 颜色常量 ──────────────────────────────────────────────────────────────────

val DIR_TINT        = Color(0xFF5AA9FF)

val FILE_TINT       = Color(0xFF9AA6B5)

// ── 工具 ──────────────────────────────────────────────────────────────────────

internal fun formatSize(bytes: Long): String = when {
    // Uses binary thresholds of 1024 steps with one decimal for GB and MB, for example 1_572_864
    // bytes gives "1.5MB" and 3_221_225_472 gives "3.0GB".
    bytes >= 1_073_741_824L -> "%.1fGB".format(bytes / 1_073_741_824.0)
    bytes >= 1_048_576L     -> "%.1fMB".format(bytes / 1_048_576.0)
    // KB is rounded to a whole number, so 2048 gives "2KB", while anything under 1024 falls
    // through to the plain byte form, such as "500 B".
    bytes >= 1_024L         -> "%.0fKB".format(bytes / 1_024.0)
    else                    -> "$bytes B"
}

/**
 * The input is in seconds, so it is multiplied by 1000 to get the milliseconds Date expects; it is
 * formatted in the default time zone, and any exception yields an empty string.
 */
internal fun formatDate(epochSecs: Long): String = try {
    SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        .format(Date(epochSecs * 1000))
} catch (_: Exception) { "" }

// ── 文件项缩略图 ──────────────────────────────────────────────────────────────

private suspend fun fetchImage(
    context: Context, path: String, key: String,
): Bitmap? = withContext(Dispatchers.IO) {
    // Fetches the preview bytes with the shared OkHttp client on the IO dispatcher and decodes
    // them in two passes so that large images are scaled down. A failed response, a missing body
    // or any exception returns null.
    try {
        val url = MediaFeedRepo.buildPreviewUrl(context, path, key)
        val req = Request.Builder().url(url).build()
        App.okHttp.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val bytes = resp.body?.bytes() ?: return@withContext null
            // The first decode only fills outWidth and outHeight and allocates no pixels.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            val maxPx = 2048
            var sample = 1
            // Doubles the sample size until both sides fit in 2048 px; for example, a 5000x3000
            // image gives sample 2 (2500 is still too wide) and then 4 (1250x750), so the loop
            // stops at 4.
            while (opts.outWidth / sample > maxPx || opts.outHeight / sample > maxPx) sample *= 2
            // The second pass decodes the real pixels at 1/sample of each side; if the bounds
            // decode failed, the sizes stay non-positive, the loop never runs and sample remains
            // 1.
            val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts2)
        }
    } catch (_: Exception) { null }
}

// ── 工具 ──────────────────────────────────────────────────────────────────────

private fun buildDownloadUrl(context: Context, path: String, key: String) =
    "${MediaFeedRepo.nasBase(context)}/download?path=${URLEncoder.encode(path, "UTF-8")}&key=${URLEncoder.encode(key, "UTF-8")}"

/**
 * Treats a file as an APK only when it is larger than 1024 bytes and starts with the two ZIP
 * signature bytes; any exception while opening or reading gives false.
 */
private fun isApkFile(file: File): Boolean {
    return try {
        // The size check also guarantees that both reads below return real bytes rather than -1 at
        // end of stream.
        if (file.length() <= 1024) return false
        // ZIP 文件头 "PK"
        file.inputStream().use { s -> s.read() == 0x50 && s.read() == 0x4B }
    } catch (_: Exception) { false }
}

// ── TV 可取消下载 + 进度 ────────────────────────────────────────────────────────

private suspend fun downloadCancelable(
    url: String, dest: File, onCall: (Call) -> Unit,
    onProgress: (Long, Long) -> Unit,
): Boolean = withContext(Dispatchers.IO) {
    // Streams into a sibling ".part" file and renames it to dest only after a non-empty body has
    // been fully read, so dest never holds a half-written download.
    val tmp = File(dest.absolutePath + ".part")
    try {
        val call = App.okHttp.newCall(Request.Builder().url(url).build())
        // Hands the Call out before execute so that another thread can cancel it; cancelling makes
        // execute or the stream read throw, and the catch turns that into false.
        onCall(call)
        call.execute().use { resp ->
            val body = if (resp.isSuccessful) resp.body else null
            if (body == null) return@withContext false
            // contentLength is -1 when the server sends no length, and the caller keeps its own
            // estimate in that case.
            val total = body.contentLength()
            var downloaded = 0L
            body.byteStream().use { input ->
                FileOutputStream(tmp).use { output ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    // read returns -1 at end of stream, which ends the loop; progress is reported
                    // after every chunk of up to 64 KB, for example (65536, total) after the first
                    // full buffer.
                    while (input.read(buf).also { n = it } > 0) {
                        output.write(buf, 0, n)
                        downloaded += n
                        onProgress(downloaded, total)
                    }
                }
            }
            // An empty body counts as failure, so a zero-byte file is never renamed into place.
            if (downloaded <= 0) return@withContext false
            // The result of renameTo is the value the function returns, so a failed rename also
            // reports false.
            tmp.renameTo(dest)
        }
    } catch (_: Exception) {
        return@withContext false
    } finally {
        // Runs on every path: after a successful rename the .part path no longer exists, and after
        // a failure or cancel it removes the partial data.
        tmp.delete()
    }
}


/*
 * The composable body of the TV file browser screen: remembered state, the
 * directory and preview loading effects, the back handling, the top bar, the
 * listing, the download dialog, the download overlay and the preview pane.
 */
@Composable
fun TvFileBrowserScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Each holder is kept next to its delegated var so that the holder object can be passed to
    // top-level helpers, which assign .value and trigger recomposition the same way the var does.
    val appKeyState = remember { mutableStateOf("") }
    var appKey by appKeyState
    val pathState = remember { mutableStateOf("") }
    var path by pathState
    var entries by remember { mutableStateOf<List<JSONObject>?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    val previewEntryState = remember { mutableStateOf<JSONObject?>(null) }
    var previewEntry by previewEntryState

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
    // -1 means the total is unknown, which switches the overlay to an indeterminate bar.
    val dlTotalState = remember { mutableStateOf(-1L) }
    var dlTotal by dlTotalState
    val dlFileState = remember { mutableStateOf<File?>(null) }
    var dlFile by dlFileState
    // Holds the in-flight OkHttp Call so that closing the overlay can cancel it; startDownload
    // sets it to null once the transfer returns.
    val dlCallState = remember { mutableStateOf<Call?>(null) }
    // 非媒体类型下载前确认弹窗。
    val dlConfirmEntryState = remember { mutableStateOf<JSONObject?>(null) }
    var dlConfirmEntry by dlConfirmEntryState
    val scope = rememberCoroutineScope()

    // 进入页面/切换目录时鉴权并拉取列表。
    LaunchedEffect(path) {
        // Keyed on path, so any directory change cancels a listing still in flight and starts
        // again with cleared entries and a spinner.
        loading = true
        error = ""
        entries = null
        // The key is refreshed on every listing and stored, and later image, video and download
        // URLs reuse this stored value.
        appKey = AppKey.refresh(context)
        var list = MediaFeedRepo.listDir(context, path, appKey)
        // 顶层失败 → 回退 "/" 再试一次。
        if (list == null && path.isEmpty()) list = MediaFeedRepo.listDir(context, "/", appKey)
        // entries is set only on success; the sort puts true before false for is_dir and then
        // orders by lowercase name, so ["b.txt", dir "A", "a.jpg"] becomes "A", "a.jpg", "b.txt".
        loading = false
        if (list == null) {
            error = "目录加载失败，请检查服务器连接"
        } else {
            // 目录优先，再按名称排序。
            entries = list.sortedWith(compareByDescending<JSONObject> { it.optBoolean("is_dir") }.thenBy { it.optString("name").lowercase() })
        }
    }

    // A snapshot read once per composition; the effect, back handler and preview overlay below all
    // test this value, not the state itself.
    val currentEntry = previewEntry

    // 进入新预览项时：图片预览项带 app_key 拉取位图。
    LaunchedEffect(currentEntry?.optString("path")) {
        // Keyed on the entry path string, so moving to another image restarts the fetch, while
        // re-selecting the same path does not.
        val e = currentEntry ?: return@LaunchedEffect
        if (e.optString("preview") != "image") return@LaunchedEffect
        // Clears the previous image first so that a stale bitmap is never shown under the new name
        // while loading.
        imageBitmap = null
        imageLoading = true
        // A null result, from an HTTP failure or an undecodable image, shows the load-failed text
        // once loading ends.
        imageBitmap = fetchImage(context, e.optString("path"), appKey)
        imageLoading = false
    }

    // 返回键：依次关闭确认弹窗、下载覆盖层、预览层，再回到上级目录，最后退出页面。
    BackHandler {
        // The first matching layer is the only one closed per press, so one press never both
        // closes the preview and leaves the directory.
        when {
            dlConfirmEntry != null -> dlConfirmEntry = null
            dlEntry != null -> closeDownloadOverlay(dlEntryState, dlCallState)
            currentEntry != null -> previewEntry = null
            // substringBeforeLast with an empty default moves up one level: "a/b" becomes "a" and
            // "a" becomes "", the root.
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
        // The title shows the current relative path after a separator, and nothing extra at the
        // root.
        TvTopBar("文件预览" + if (path.isEmpty()) "" else " / $path", onBack)
        Spacer(Modifier.height(16.dp))

        // Order matters: loading wins over a stale error, and an empty list is told apart from a
        // null list that has not loaded yet.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = tvAccent)
            }
            error.isNotEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(error, color = tvDanger, fontSize = 16.sp)
            }
            entries?.isEmpty() == true -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("该目录为空", color = tvTextSecondary, fontSize = 16.sp)
            }
            entries != null -> {
                val list = entries!!
                LazyColumn(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each row gets the holders themselves, so selecting a row can change the
                    // path, open the preview or ask for download confirmation without callbacks.
                    items(list) { entry ->
                        // 目录进入；图片/视频打开预览；其它类型先确认下载。
                        TvFileItem(entry, pathState, previewEntryState, dlConfirmEntryState)
                    }
                }
            }
        }
    }

    // 下载确认弹窗（非媒体文件）。
    val confirmEntry = dlConfirmEntry
    // The local confirmEntry is captured so that the button can clear the state and still pass the
    // chosen entry to startDownload.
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
    // The overlay stays in composition while dlEntry is non-null; startDownload sets it, and
    // closeDownloadOverlay, openDownloaded, saveOnly or a successful non-APK download clear it.
    if (dlOv != null) {
        val name = dlOv.optString("name")
        // Both focus requesters live only as long as the overlay is composed and are recreated on
        // the next download.
        val cancelFocus = remember { FocusRequester() }
        val installFocus = remember { FocusRequester() }
        // 按阶段把焦点送到可操作的按钮上。
        LaunchedEffect(dlPhase) {
            // requestFocus throws when the requester is not yet attached to a node, for example in
            // the same frame as a phase change; the catch keeps that from ending the effect with
            // an error.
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
                        // A known total gives a determinate bar clamped to 0..1, even if more
                        // bytes arrive than the listed size.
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
                        // The percentage uses Long integer division, so 30 MB received of 120 MB
                        // shows 25%.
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
                        // dlFile is set only together with the "ok" phase, so this path is the
                        // saved APK.
                        Text(dlFile?.absolutePath ?: "", color = tvTextSecondary, fontSize = 12.sp)
                        Spacer(Modifier.height(22.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            // Only APK downloads reach the "ok" phase, so this button hands the
                            // file to openDownloaded to install.
                            Row(
                                Modifier.focusRequester(installFocus).tvFocusable().clickable { openDownloaded(scope, dlFileState, dlEntryState, context) }
                                    .padding(horizontal = 28.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) { Text("立即安装", color = tvAccent, fontSize = 15.sp) }
                            // Closes the overlay and only reports the saved path; the file stays
                            // in the downloads folder.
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
                        // The list for paging is taken from the current directory listing, limited
                        // to files whose preview type is image.
                        !it.optBoolean("is_dir") && it.optString("preview") == "image"
                    }
                    // idx is -1 if the previewed entry is no longer in entries; the paging buttons
                    // are then hidden and the counter reads 0/N.
                    val idx = allImages.indexOfFirst { it.optString("path") == pe.optString("path") }
                    // Paging needs at least two images, because with one the previous and next
                    // targets would both be the same entry.
                    if (allImages.size > 1 && idx >= 0) {
                        Row(
                            Modifier.fillMaxSize().padding(horizontal = 24.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Wraps backwards: with 5 images and idx 0, (0 - 1 + 5) % 5 = 4
                            // selects the last image.
                            Box(
                                Modifier.tvFocusable().size(96.dp, 72.dp)
                                    .clickable { previewEntry = allImages[(idx - 1 + allImages.size) % allImages.size] },
                                contentAlignment = Alignment.Center,
                            ) { Text("‹", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold) }
                            // Wraps forwards: with 5 images and idx 4, (4 + 1) % 5 = 0 returns to
                            // the first image.
                            Box(
                                Modifier.tvFocusable().size(96.dp, 72.dp)
                                    .clickable { previewEntry = allImages[(idx + 1) % allImages.size] },
                                contentAlignment = Alignment.Center,
                            ) { Text("›", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold) }
                        }
                    }
                    // Shows the position as 1-based, for example 3/5, followed by the file name.
                    Text(
                        "${idx + 1}/${allImages.size}  ${pe.optString("name")}",
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 20.dp),
                        color = Color.White, fontSize = 13.sp,
                    )
                }
                "video" -> {
                    // 电视端内置播放器（ExoPlayer）。
                    val videoUrl = MediaFeedRepo.buildPreviewUrl(context, pe.optString("path"), appKey)
                    // The player is keyed on the URL, so switching videos builds a fresh ExoPlayer
                    // that is already preparing and will start playing as soon as it can.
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
                    // Keyed on the same URL as the player, so the result of PlayerDisposer is
                    // disposed whenever the URL changes or the preview leaves composition.
                    DisposableEffect(videoUrl) { PlayerDisposer(player) }
                    // AndroidView 承载原生 PlayerView（控件条 + 进度 + 时长）。
                    val playerView = remember(videoUrl) {
                        // The view is remembered with the same key so that it always shows the
                        // current player and the key handler below can call showController on it.
                        PlayerView(context).apply {
                            this.player = player
                            useController = true // 显示原生控件条
                        }
                    }
                    // 上下键：上一个 / 下一个 视频
                    val allVideos = (entries ?: emptyList()).filter {
                        // The list for video switching is taken from the same listing, limited to
                        // files whose preview type is video.
                        !it.optBoolean("is_dir") && it.optString("preview") == "video"
                    }
                    // vIdx is -1 when the entry is missing from the list, and then neither up nor
                    // down changes the video.
                    val vIdx = allVideos.indexOfFirst { it.optString("path") == pe.optString("path") }

                    // 可聚焦的 Box 接管遥控器按键。
                    val videoFocusRequester = remember { FocusRequester() }
                    // Focus must sit on the wrapping Box for onPreviewKeyEvent to get remote keys;
                    // the catch covers a requester that is not attached yet.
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
                                // Only KeyDown events are handled; every handled key returns true
                                // to consume it, so the PlayerView controls do not also react to
                                // it.
                                when (e.key) {
                                    Key.DirectionCenter, Key.Enter -> {
                                        playerView.showController()
                                        // OK and Enter toggle playback based on isPlaying, and the
                                        // controller is shown so the change is visible.
                                        if (player.isPlaying) player.pause() else player.play()
                                        true
                                    }
                                    Key.DirectionLeft -> {
                                        playerView.showController()
                                        // Seeks back 10 000 ms, clamped at 0, so pressing left at
                                        // 4 s goes to the start.
                                        player.seekTo((player.currentPosition - 10_000).coerceAtLeast(0))
                                        true
                                    }
                                    Key.DirectionRight -> {
                                        playerView.showController()
                                        // Seeks forward 10 000 ms from the current position with
                                        // no upper clamp here.
                                        player.seekTo(player.currentPosition + 10_000)
                                        true
                                    }
                                    Key.DirectionUp -> {
                                        // Unlike image paging, video switching does not wrap: up
                                        // on the first video does nothing.
                                        if (vIdx > 0) previewEntry = allVideos[vIdx - 1]
                                        true
                                    }
                                    Key.DirectionDown -> {
                                        // Down moves on only while vIdx is below the last index;
                                        // with 3 videos it works from 0 or 1 but not from 2.
                                        if (vIdx in 0 until allVideos.size - 1) previewEntry = allVideos[vIdx + 1]
                                        true
                                    }
                                    else -> false
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The factory returns the remembered view rather than building a new one,
                        // so the same PlayerView survives recomposition for one URL.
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
            // This hint is drawn for every preview type; the back handler closes the preview only
            // when no dialog or download overlay is open.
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


// Download phases: "down" while running, "fail" on error, "ok" once an APK is ready.
private fun startDownload(
    scope: CoroutineScope,
    downloadEntry: MutableState<JSONObject?>,
    downloadPhase: MutableState<String>,
    downloadReceived: MutableState<Long>,
    downloadTotal: MutableState<Long>,
    downloadFile: MutableState<File?>,
    downloadCall: MutableState<Call?>,
    context: Context,
    appKey: MutableState<String>,
    entry: JSONObject
) {
    // An entry without a name is ignored before any state changes, so no overlay opens.
    val name = entry.optString("name")
    if (name.isEmpty()) return
    downloadEntry.value = entry
    downloadPhase.value = "down"
    downloadReceived.value = 0L
    // The listed size seeds the progress total, and -1 when it is missing; the server's content
    // length replaces it once known.
    downloadTotal.value = entry.optLong("size", -1L)
    downloadFile.value = null
    downloadCall.value = null
    // Whether to offer installation is decided only by the .apk extension, ignoring case, and the
    // byte check later confirms it.
    val needInstall = name.endsWith(".apk", ignoreCase = true)
    // rememberCoroutineScope runs on the main thread, so the state writes and the Toast after
    // downloadCancelable happen there while the transfer itself runs on IO.
    scope.launch {
        // Falls back to the cache directory when external storage is not available.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
        // Slashes in the name are replaced so the file stays directly in dir, for example
        // "a/b.apk" becomes "a_b.apk".
        val file = File(dir, name.replace('/', '_'))
        // Removes an earlier download of the same name before writing the new one.
        file.delete()
        // The app key is read at this moment, so it is the value stored by the most recent
        // listing.
        val url = buildDownloadUrl(context, entry.optString("path"), appKey.value)
        // Progress keeps the seeded total unless the response reports a positive length.
        val success = downloadCancelable(
            url = url,
            dest = file,
            onCall = { downloadCall.value = it },
            onProgress = { received, total ->
                downloadReceived.value = received
                if (total > 0) downloadTotal.value = total
            }
        )
        // Clears the Call once the transfer ends, so a later close has nothing left to cancel.
        downloadCall.value = null
        if (!success) {
            downloadFile.value = null
            downloadPhase.value = "fail"
            return@launch
        }
        // A file named .apk must really be an APK before it is offered for install
        if (needInstall && !isApkFile(file)) {
            file.delete()
            downloadFile.value = null
            downloadPhase.value = "fail"
            return@launch
        }
        // Only verified APKs reach the "ok" phase with the file set, which the install and save
        // buttons rely on.
        if (needInstall) {
            downloadFile.value = file
            downloadPhase.value = "ok"
        } else {
            // Other file types close the overlay right away and only report the saved path.
            downloadEntry.value = null
            Toast.makeText(context, "已保存到 ${file.absolutePath}", Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Hides the overlay first and then cancels the Call; the cancel makes downloadCancelable return
 * false, so startDownload writes "fail", but that phase stays hidden because the entry is already
 * null.
 */
private fun closeDownloadOverlay(
    downloadEntry: MutableState<JSONObject?>,
    downloadCall: MutableState<Call?>
) {
    downloadEntry.value = null
    // Safe-call because the Call is null before execute publishes it and after the transfer ends.
    downloadCall.value?.cancel()
    downloadCall.value = null
}

/**
 * Closes the topmost open layer, in this order: overlay entry, download overlay, selected entry,
 * one directory level, and finally onBack.
 */
private fun handleBack(
    selected: JSONObject?,
    onBack: () -> Unit,
    overlayEntry: MutableState<JSONObject?>,
    downloadEntry: MutableState<JSONObject?>,
    downloadCall: MutableState<Call?>,
    selectedEntry: MutableState<JSONObject?>,
    currentPath: MutableState<String>
) {
    // selected is a plain value checked for presence, while selectedEntry is the holder that gets
    // cleared.
    when {
        overlayEntry.value != null -> overlayEntry.value = null
        downloadEntry.value != null -> closeDownloadOverlay(downloadEntry, downloadCall)
        selected != null -> selectedEntry.value = null
        currentPath.value.isNotEmpty() -> {
            // Without a slash the path is one level deep and goes straight to root, so "a" becomes
            // "" and "a/b" becomes "a".
            currentPath.value = if (currentPath.value.contains('/')) {
                currentPath.value.substringBeforeLast('/')
            } else {
                ""
            }
        }
        else -> onBack()
    }
}

/**
 * Closes the overlay first and then starts installApkAndNotify in scope, so the install keeps
 * running after the overlay is gone.
 */
private fun openDownloaded(
    scope: CoroutineScope,
    downloadFile: MutableState<File?>,
    downloadEntry: MutableState<JSONObject?>,
    context: Context
) {
    val file = downloadFile.value
    // The overlay closes before the install starts; the install runs on in scope.
    downloadEntry.value = null
    // A null file, which is not expected in the "ok" phase, just closes the overlay.
    if (file != null) {
        scope.launch { installApkAndNotify(context, file) }
    }
}

private fun saveOnly(
    context: Context,
    downloadFile: MutableState<File?>,
    downloadEntry: MutableState<JSONObject?>
) {
    // Uses an empty path in the message when no file is set.
    val path = downloadFile.value?.absolutePath.orEmpty()
    downloadEntry.value = null
    Toast.makeText(context, "已保存到 $path", Toast.LENGTH_LONG).show()
}

/**
 * Selects the entry before index i, wrapping to the end: with 4 entries and i = 0 it picks index
 * 3.
 */
private fun showPrevious(list: List<JSONObject>, i: Int, selectedEntry: MutableState<JSONObject?>) {
    val size = list.size
    selectedEntry.value = list[(i - 1 + size) % size]
}

private fun showNext(list: List<JSONObject>, i: Int, selectedEntry: MutableState<JSONObject?>) {
    val size = list.size
    // Selects the entry after index i, wrapping to the start: with 4 entries and i = 3, (3 + 1) %
    // 4 = 0.
    selectedEntry.value = list[(i + 1) % size]
}

// Plain setters for the screen's state holders.
private fun setAppKeyOnly(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCurrentPathOnly(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * This holder takes a non-null list, unlike the screen's nullable entries state.
 */
private fun setEntriesOnly(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}

private fun setIsLoadingOnly(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setErrorMessageOnly(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedEntryOnly(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun setPreviewOnly(state: MutableState<Bitmap?>, value: Bitmap?) {
    state.value = value
}

private fun setShowOverlayOnly(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setDownloadEntryOnly(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}

private fun setDownloadPhaseOnly(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDownloadReceivedOnly(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun setDownloadTotalOnly(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun setDownloadFileOnly(state: MutableState<File?>, value: File?) {
    state.value = value
}

private fun setDownloadCallOnly(state: MutableState<Call?>, value: Call?) {
    state.value = value
}

/**
 * The only setter with internal rather than private visibility, so other code in the module can
 * call it.
 */
internal fun setOverlayEntryOnly(state: MutableState<JSONObject?>, value: JSONObject?) {
    state.value = value
}
