/*
 * Takes files handed over by a share action and uploads them to either the saved NAS server or a
 * WebDAV address, then shows the resulting links. The whole flow is driven by one remembered
 * UploadStatus value. It moves from Idle to Uploading, then to Success carrying links or Failed
 * carrying a message, and every part of the layout reads it to enable buttons, show progress or an
 * error, or draw the result overlay. The NAS path runs ShareUploader.upload on the IO dispatcher
 * and sends its callbacks back to the main thread through postToMain, while the WebDAV path
 * uploads the files one after another inside a coroutine. When the saved server URL is a demo
 * address, confirmation dialogs come before uploading and forwarding unless the risk warning is
 * switched off.
 */
package com.rennono.nasagant.ui.share

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RemoveRedEye
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.R
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.WebDav
import com.rennono.nasagant.ui.main.MainActivity
import com.rennono.nasagant.ui.theme.brandBlue
import com.rennono.nasagant.ui.theme.brandBlueDark
import com.rennono.nasagant.ui.theme.cardBg
import com.rennono.nasagant.ui.theme.successGreen
import com.rennono.nasagant.ui.theme.textSecondary
import com.rennono.nasagant.wkdemo.WkDemoHelper
import com.rennono.nasagant.wkdemo.WkDemoServer
import com.rennono.nasagant.wkdemo.WkDemoLaunchConsent
import com.rennono.nasagant.wkdemo.WkDemoUploadConfirmDialog
import com.rennono.nasagant.wkdemo.WkDemoForwardConfirmDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URI

/**
 * Picks the drawable for the file card from a MIME type; both Word types share ext_doc, and the
 * empty string (passed when there are no files) or any unlisted type, such as image/gif,
 * text/plain or image/webp from mimeTypeOf, falls to ext_other.
 */
private fun mimeIconRes(mime: String): Int = when (mime) {
    "image/heic", "image/heif" -> R.drawable.ext_heic
    "image/jpeg" -> R.drawable.ext_jpg
    "application/pdf" -> R.drawable.ext_pdf
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> R.drawable.ext_doc
    "image/png" -> R.drawable.ext_png
    "application/vnd.android.package-archive" -> R.drawable.ext_apk
    "application/msword" -> R.drawable.ext_doc
    "video/mp4" -> R.drawable.ext_mp4
    "application/vnd.microsoft.portable-executable" -> R.drawable.ext_exe
    else -> R.drawable.ext_other
}

/**
 * Derives a MIME type from the file name's extension alone, never from file contents, so a renamed
 * file is typed by its new name.
 */
private fun mimeTypeOf(fileName: String): String {
    // Only the text after the last dot counts, lowercased, so "report.final.PDF" gives "pdf",
    // "archive.tar.gz" gives "gz" and a name with no dot gives an empty extension, which falls to
    // "application/octet-stream".
    val ext = fileName.substringAfterLast('.', "").lowercase()
    // "heif" is mapped to image/heic as well, so both extensions get the same label and the same
    // icon.
    return when (ext) {
        "apk" -> "application/vnd.android.package-archive"
        "doc" -> "application/msword"
        "exe" -> "application/vnd.microsoft.portable-executable"
        "gif" -> "image/gif"
        "jpg", "jpeg" -> "image/jpeg"
        "mp4" -> "video/mp4"
        "pdf" -> "application/pdf"
        "png" -> "image/png"
        "txt" -> "text/plain"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "heic", "heif" -> "image/heic"
        "webp" -> "image/webp"
        else -> "application/octet-stream"
    }
}

/** 分享文件的上传界面。 */
@Composable
fun UploadScreen(files: List<File>, ready: Boolean, onFinish: () -> Unit) {
    // Used to read Prefs, show toasts and start the share chooser, the main activity and link
    // viewers.
    val ctx = LocalContext.current
    // Coroutines launched here are cancelled when this screen leaves composition, which also stops
    // callbacks posted through postToMain.
    val scope = rememberCoroutineScope()
    // Used only by the "copy links" button in the success overlay.
    val clipboardManager = LocalClipboardManager.current

    // Both upload buttons set this to Uploading before any work starts, which disables both
    // buttons until it becomes Success or Failed; tapping the overlay or its close button puts it
    // back to Idle.
    var uploadStatus by remember { mutableStateOf<UploadStatus>(UploadStatus.Idle) }
    // Fraction from 0 to 1, used both as the linear bar's progress and, multiplied by 100, as the
    // percentage in the status line.
    var progressVal by remember { mutableStateOf(0f) }
    // While empty, the status line shows a generic uploading message instead of a name and
    // percentage; the error callback also stores the failing file's name here.
    var progressName by remember { mutableStateOf("") }
    // Starts false, so the banner first shows the masked address.
    var showFullUrl by remember { mutableStateOf(false) }

    // The palette switches between two hard-coded colour sets depending on the system dark mode.
    val isDarkTheme = isSystemInDarkTheme()
    val titleColor = Color(if (isDarkTheme) 0xFFF2F2F2 else 0xFF17212F)
    val secondaryBtnBg = Color(if (isDarkTheme) 0xFF1D2740 else 0xFFE8EEF9)
    val brandBtn = if (isDarkTheme) brandBlueDark else brandBlue

    // 已配置真实 NAS 地址才允许上传；占位值/非 http 地址视为未配置
    val savedUrl = Prefs.serverUrl(ctx)
    val serverReady = !savedUrl.contains("youdomain.com") && savedUrl.startsWith("http")
    // When true, the NAS button and the forward button go through the demo confirmation dialogs
    // below.
    val isWkDemoUrl = WkDemoServer.isDemoUrl(savedUrl)
    // Set by the NAS button for a demo URL; cleared by either button of the risk dialog.
    var showRiskDialog by remember { mutableStateOf(false) }
    // Set by the forward button for a demo URL; cleared by either button of the forward dialog.
    var showForwardDialog by remember { mutableStateOf(false) }

    // The URI constructor throws on malformed input, so runCatching turns that into null and the
    // host falls back to the raw string.
    val parsedUri = runCatching { URI(savedUrl) }.getOrNull()
    val host = parsedUri?.host?.takeIf { it.isNotEmpty() } ?: savedUrl
    // URI.getPort returns -1 when no port is written, so portNum is non-empty only for an explicit
    // port; the !! is reached only after a non-null parse, because a null URI gives -1 here.
    val portNum = if ((parsedUri?.port ?: -1) > 0) parsedUri!!.port.toString() else ""
    val portSuffix = if (portNum.isNotEmpty()) ":$portNum" else ""
    // The host is always replaced by a fixed run of asterisks while the port stays visible, e.g.
    // "**************:5005".
    val maskedUrl = "**************$portSuffix"
    val unmaskedUrl = host + (if (portNum.isNotEmpty()) ":$portNum" else "")

    // NAS upload, started by the NAS button directly or by the demo risk dialog's confirm.
    fun doUpload() {
        // Set synchronously, before the coroutine starts, so both buttons are disabled from the
        // next frame and a second tap cannot start a parallel upload.
        uploadStatus = UploadStatus.Uploading
        // ShareUploader.upload is called on the IO dispatcher; its callbacks may fire off the main
        // thread, so each one writes Compose state through postToMain.
        scope.launch {
            withContext(Dispatchers.IO) {
                ShareUploader.upload(
                    ctx = ctx,
                    serverUrl = savedUrl,
                    files = files,
                    onProgress = { name, progress ->
                        postToMain(scope) {
                            // Updated together, so the status line and the bar always describe the
                            // same file.
                            progressName = name
                            progressVal = progress
                        }
                    },
                    onResult = { links ->
                        postToMain(scope) { uploadStatus = UploadStatus.Success(links) }
                    },
                    onError = { name, msg ->
                        postToMain(scope) {
                            // The message is what the error line shows; the stored name is
                            // displayed only while status is Uploading.
                            progressName = name
                            uploadStatus = UploadStatus.Failed(msg)
                        }
                    },
                )
            }
        }
    }

    // 通过系统分享面板转发上传后的链接
    val forwardLinks = {
        val current = uploadStatus
        if (current is UploadStatus.Success) {
            // forwardLinks reads uploadStatus at call time and does nothing unless it is Success;
            // the links are sent as plain text, one per line.
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, current.links.joinToString("\n"))
                putExtra(Intent.EXTRA_TITLE, "NAS助手文件分享")
            }
            // Wrapping in createChooser shows the app picker on every forward instead of using a
            // remembered default.
            ctx.startActivity(Intent.createChooser(intent, "转发"))
        }
    }

    // The success overlay and the demo dialogs are emitted after this column, so they are drawn
    // later in the same parent.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Fixed 56dp top bar holding the back button and the title.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Back only calls onFinish; unlike the "return home" button at the bottom, it does not
            // start MainActivity.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color(if (isDarkTheme) 0x1AFFFFFF else 0x0D000000))
                    .clickable(onClick = onFinish),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier.size(26.dp),
                    tint = titleColor,
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                text = "文件分享系统",
                color = titleColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // The scroll state is remembered, so the body keeps its scroll position across
        // recompositions such as progress updates.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            // Banner image with the server address pill placed on its bottom edge.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                Image(
                    painter = painterResource(R.drawable.share_top),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // 点击服务器地址 → 切换完整地址 / 打码显示
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 14.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color(0xEBFFFFFF))
                        .clickable {
                            // Each tap flips between masked and unmasked text; nothing here hides
                            // the address again automatically.
                            showFullUrl = !showFullUrl
                        }
                        .padding(start = 16.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Recomputed on each recomposition from showFullUrl, so the text and the eye
                    // icon always agree.
                    val displayUrl = if (showFullUrl) unmaskedUrl else maskedUrl
                    // The fixed 210dp width with a single ellipsized line keeps the pill's size
                    // the same whichever form is shown.
                    Text(
                        text = displayUrl,
                        modifier = Modifier.width(210.dp),
                        color = Color(0xFF17212F),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(8.dp))
                    Icon(
                        imageVector = if (showFullUrl) Icons.Filled.RemoveRedEye else Icons.Filled.VisibilityOff,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color(0xBF17213A),
                    )
                }
            }

            // Static titles above the file card.
            Text(
                text = "行者NAS助手",
                modifier = Modifier.padding(top = 20.dp),
                color = titleColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "文件上传中心",
                modifier = Modifier.padding(top = 2.dp, bottom = 16.dp),
                color = textSecondary,
                fontSize = 13.sp,
            )

            // File card: one icon and one type line summarising the shared files.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cardBg, RoundedCornerShape(16.dp))
                    .padding(vertical = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // True only while no files have arrived and the caller has not signalled ready;
                // once ready with an empty list, the "no file" text is shown instead.
                val isSharing = files.isEmpty() && !ready  // true = 分享内容尚未就绪
                // Only the first file's name decides the icon and type, so [a.jpg, b.pdf] shows
                // the JPEG icon with "image/jpeg" and a count of 2.
                val mimeType = if (files.isNotEmpty()) mimeTypeOf(files.first().name) else ""
                Image(
                    painter = painterResource(mimeIconRes(mimeType)),
                    contentDescription = null,
                    modifier = Modifier.size(72.dp),
                    contentScale = ContentScale.Fit,
                )
                // The branches are checked in order: not ready and empty, then empty, then more
                // than one file, then exactly one.
                Text(
                    text = when {
                        isSharing -> "正在读取分享内容..."
                        files.isEmpty() -> "未获取到可上传的文件"
                        files.size > 1 -> "文件类型：${mimeType}（共 ${files.size} 个文件）"
                        else -> "文件类型：${mimeType}"
                    },
                    modifier = Modifier.padding(top = 10.dp),
                    color = textSecondary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // The tip card lists each file with its size.
            Text(
                text = "温馨提示",
                modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
                color = titleColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cardBg, RoundedCornerShape(12.dp))
                    .padding(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("即将上传：", color = textSecondary, fontSize = 12.sp)
                // Unlike the card above, this tests ready alone, so while not ready the reading
                // line appears even when files are already listed below it.
                if (!ready) {
                    Text("正在读取分享内容...", color = textSecondary, fontSize = 12.sp)
                } else if (files.isEmpty()) {
                    Text("未获取到可上传的文件", color = textSecondary, fontSize = 12.sp)
                }
                // Lists every file, even while not ready or uploading.
                for (file in files) {
                    // Integer division truncates: 1500 bytes shows as 1 KB and anything under 1024
                    // bytes as 0 KB.
                    Text(
                        text = "${file.name}（${file.length() / 1024} KB）",
                        color = textSecondary,
                        fontSize = 12.sp,
                    )
                }
            }

            // Progress is shown only in the Uploading state, for both the NAS and the WebDAV path.
            if (uploadStatus is UploadStatus.Uploading) {
                Spacer(Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    // The percentage truncates, so 0.426 shows as 42%.
                    Text(
                        text = if (progressName.isEmpty()) "正在上传..."
                        else "正在上传：$progressName ${(progressVal * 100).toInt()}%",
                        color = textSecondary,
                        fontSize = 13.sp,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // The lambda form reads progressVal when the bar is drawn.
                LinearProgressIndicator(
                    progress = { progressVal },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // A WebDAV exception without a message gives an empty message here, leaving only the
            // prefix text.
            if (uploadStatus is UploadStatus.Failed) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "上传失败：${(uploadStatus as UploadStatus.Failed).message}",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                )
            }

            // 两个上传按钮并列显示：上传NAS（左）  上传WebDAV（右）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A：上传NAS
                Button(
                    onClick = {
                        if (isWkDemoUrl && !WkDemoHelper.isRiskWarnOff(ctx)) {
                            // For a demo URL the upload waits until the risk dialog is confirmed;
                            // once the warning is switched off, the button uploads directly.
                            showRiskDialog = true
                        } else {
                            // A non-demo URL uploads straight away.
                            doUpload()
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    enabled = ready && files.isNotEmpty() && serverReady && uploadStatus !is UploadStatus.Uploading,
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = brandBlue,
                        disabledContainerColor = brandBlue.copy(alpha = 0.45f),
                    ),
                ) {
                    // Both buttons show "uploading" while either path is running, because they
                    // share uploadStatus.
                    Text(
                        text = if (uploadStatus is UploadStatus.Uploading) "上传中..." else "上传NAS",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }

                // B：上传WebDAV（与 A 按钮同布局）
                Button(
                    onClick = {
                        val rawUrl = Prefs.get(ctx, "webdavUrl", "").trim()
                        if (rawUrl.isEmpty()) {
                            // With no WebDAV address saved, the click ends here and uploadStatus
                            // is left unchanged.
                            Toast.makeText(ctx, "请先在系统设置中配置WebDAV地址", Toast.LENGTH_SHORT).show()
                            // Returns from the onClick lambda only, not from UploadScreen.
                            return@Button
                        }
                        // 无效格式提前拦截，避免点击后才失败
                        val probeTarget = WebDav.buildTarget(rawUrl, files.firstOrNull()?.name ?: "file")
                        if (probeTarget.putUrl.isEmpty()) {
                            // An empty putUrl from buildTarget is taken as a malformed address.
                            // The probe uses the first file's name, or "file" if there is none,
                            // only to build that target.
                            Toast.makeText(ctx, "WebDAV地址格式错误，应以http(s)://开头", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        uploadStatus = UploadStatus.Uploading
                        scope.launch {
                            // rememberCoroutineScope runs on the main dispatcher, so these state
                            // writes need no posting. Only the upload call below moves to IO.
                            uploadStatus = try {
                                // Files are uploaded one after another. The first exception aborts
                                // the rest and turns the whole result into Failed, so links from
                                // files already uploaded are not kept. progressVal is not written
                                // on this path, so the bar and percentage keep whatever value they
                                // last held.
                                val links = files.map { file ->
                                    progressName = file.name
                                    // Only the network call moves to IO; the value WebDav.upload
                                    // returns becomes that file's entry in links, in file order.
                                    withContext(Dispatchers.IO) { WebDav.upload(rawUrl, file) }
                                }
                                // Reached only after every file returned a link, so links has one
                                // entry per file.
                                UploadStatus.Success(links)
                            } catch (e: Exception) {
                                // Any Exception, including a network failure, ends as Failed; a
                                // null message becomes the empty string.
                                UploadStatus.Failed(e.message ?: "")
                            }
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    enabled = ready && files.isNotEmpty() && uploadStatus !is UploadStatus.Uploading,
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = secondaryBtnBg,
                        contentColor = brandBtn,
                        disabledContainerColor = secondaryBtnBg.copy(alpha = 0.45f),
                        disabledContentColor = brandBtn.copy(alpha = 0.45f),
                    ),
                ) {
                    // maxLines 1 keeps the longer label from wrapping inside the half-width
                    // button.
                    Text(
                        text = if (uploadStatus is UploadStatus.Uploading) "上传中..." else "上传WebDAV",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }

            // 未配置服务器地址时给出引导（占位值 youdomain.com 也视为未配置）
            if (!serverReady) {
                // Shown whenever serverReady is false, which includes a non-http address, not only
                // the placeholder.
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "当前服务器地址为默认占位值，请到「我的-系统设置」填写真实地址",
                    color = textSecondary,
                    fontSize = 12.sp,
                )
            }

            // Return home: starts MainActivity, then closes this screen through onFinish.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp, bottom = 32.dp)
                    .height(48.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(cardBg)
                    .clickable {
                        // NEW_TASK allows the start from this context, and CLEAR_TOP brings an
                        // existing MainActivity instance forward by closing activities above it in
                        // its task.
                        ctx.startActivity(
                            Intent(ctx, MainActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            }
                        )
                        // Called after startActivity, so the main screen is already requested when
                        // this screen is finished.
                        onFinish()
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text("返回主页", color = textSecondary, fontSize = 16.sp)
            }
        }
    }

    // 上传结果遮罩
    if (uploadStatus is UploadStatus.Success) {
        // The explicit cast is needed because a delegated local var cannot be smart-cast, even
        // right after the is-check.
        val success = uploadStatus as UploadStatus.Success
        val links = success.links
        // Dimmed full-screen scrim; tapping it resets status to Idle, which removes the overlay
        // and re-enables both upload buttons.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x73000000))
                .clickable { uploadStatus = UploadStatus.Idle },
            contentAlignment = Alignment.Center,
        ) {
            // The card takes 86% of the width and is centred by the scrim Box.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.86f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable(enabled = false) {}
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spacer(Modifier.weight(1f))
                    // The close button resets status to Idle, the same as tapping the scrim.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(Color(if (isDarkTheme) 0x1AFFFFFF else 0x0F000000))
                            .clickable { uploadStatus = UploadStatus.Idle },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = "关闭",
                            modifier = Modifier.size(16.dp),
                            tint = if (isDarkTheme) Color.White else Color(0x99000000),
                        )
                    }
                }
                // Green success badge with a white check mark.
                Box(
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(successGreen),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = Color.White,
                    )
                }
                Text(
                    "上传完成",
                    modifier = Modifier.padding(top = 14.dp),
                    color = titleColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "文件已成功上传至NAS服务器",
                    modifier = Modifier.padding(top = 6.dp),
                    color = textSecondary,
                    fontSize = 12.sp,
                )
                // Tinted box that holds the link list.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp, bottom = 20.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(if (isDarkTheme) 0x14FFFFFF else 0x0A000000))
                        .padding(12.dp),
                ) {
                    // One text per uploaded link, each cut to two lines with an ellipsis; the copy
                    // and forward buttons still use the full strings.
                    for (item in links) {
                        Text(
                            text = item,
                            color = Color(if (isDarkTheme) 0x99FFFFFF else 0x99000000),
                            fontSize = 13.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Forwarding follows the same demo rule as uploading: the dialog comes first
                // unless the risk warning is off.
                Button(
                    onClick = {
                        if (isWkDemoUrl && !WkDemoHelper.isRiskWarnOff(ctx)) {
                            // forwardLinks runs only from the dialog's confirm.
                            showForwardDialog = true
                        } else {
                            // Sends the links through the system share chooser.
                            forwardLinks()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    shape = RoundedCornerShape(23.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
                ) { Text("转发") }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Copies every link, one per line, the same text that forwarding sends.
                    Button(
                        onClick = {
                            val text = links.joinToString("\n")
                            clipboardManager.setText(AnnotatedString(text))
                            Toast.makeText(ctx, "链接已复制", Toast.LENGTH_SHORT).show()
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(42.dp),
                        shape = RoundedCornerShape(21.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = secondaryBtnBg,
                            contentColor = brandBtn,
                        ),
                    ) { Text("复制链接") }
                    Button(
                        onClick = {
                            val firstUrl = links.first()
                            val folderUrl = firstUrl.substringBeforeLast('/') + "/"
                            try {
                                // Any Throwable from startActivity, such as no app for the URL, is
                                // caught and ignored, so the tap has no visible effect.
                                ctx.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(folderUrl))
                                )
                            } catch (_: Throwable) {
                                // 没有可打开该链接的应用
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(42.dp),
                        shape = RoundedCornerShape(21.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = secondaryBtnBg,
                            contentColor = brandBtn,
                        ),
                    ) { Text("打开文件夹") }
                }
            }
        }
    }

    // 演示服务器：上传前的风险确认
    if (showRiskDialog) {
        // Confirm closes the dialog and then uploads through doUpload; cancel only closes it,
        // leaving status Idle.
        WkDemoUploadConfirmDialog(
            onConfirm = {
                showRiskDialog = false
                doUpload()
            },
            onCancel = { showRiskDialog = false },
        )
    }

    // 演示服务器：转发前的确认
    if (showForwardDialog) {
        // Confirm closes the dialog and then forwards; cancel only closes it, so the success
        // overlay stays open.
        WkDemoForwardConfirmDialog(
            onConfirm = {
                showForwardDialog = false
                forwardLinks()
            },
            onCancel = { showForwardDialog = false },
        )
    }

    // Demo 版启动告知
    WkDemoLaunchConsent(800L)
}

/**
 * Runs block on the main dispatcher inside the given scope, so Compose state written from the
 * upload callbacks changes on the main thread. A block posted after the scope is cancelled does
 * not run.
 */
internal fun postToMain(scope: CoroutineScope, block: () -> Unit) {
    scope.launch(Dispatchers.Main) { block() }
}
