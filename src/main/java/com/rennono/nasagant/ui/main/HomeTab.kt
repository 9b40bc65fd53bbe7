/*
 * Builds the home tab: a title bar whose long press reads the clipboard, a scrolling area with a
 * cached network banner, and a four-column grid of service cells. On entering composition, a
 * coroutine on the IO dispatcher shows the banner file from app storage. It then refetches the
 * banner when the file is missing or the timestamp in Prefs is older than a day, rewriting the
 * file only when the new bytes differ and decode. Cell taps and clipboard matches report service
 * ids through onOpenService, while a detected download link first passes through a confirm dialog.
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.data.ServiceItem
import com.rennono.nasagant.data.Services
import com.rennono.nasagant.net.CjCode
import com.rennono.nasagant.net.CjStore
import com.rennono.nasagant.net.CjClipboard
import com.rennono.nasagant.net.readClipboardText
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 首页 Tab：顶部标题栏 + Banner + 功能网格。长按标题识别剪贴板内容。
 */
@Composable
fun HomeTab(
    modifier: Modifier = Modifier,
    onOpenService: (Int) -> Unit
) {
    val ctx = LocalContext.current
    // Remembered with no keys, so edits to the hidden ids or grid order in Prefs only show after
    // HomeTab leaves composition and returns.
    val items = rememberVisibleItems()

    // Stays null until the cache file or a download decodes, and while null the placeholder is
    // drawn instead of the image.
    var banner by remember { mutableStateOf<Bitmap?>(null) }
    // A non-null value shows the confirm dialog at the end of HomeTab; recognizeClipboard sets it,
    // and the dialog's buttons and dismiss request clear it.
    var downloadConfirmLink by remember { mutableStateOf<String?>(null) }

    // 先显示缓存文件；缓存缺失或超过 TTL 时拉取新 banner，内容不同才覆盖缓存。
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition; file reads, the blocking HTTP
        // call and writes to banner all happen on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val cacheFile = File(ctx.filesDir, BANNER_CACHE_FILE)
            if (cacheFile.exists()) {
                try {
                    // A null decode or an exception leaves banner unchanged, so a bad cache file
                    // just falls through to the freshness check below.
                    BitmapFactory.decodeFile(cacheFile.absolutePath)?.let { banner = it }
                } catch (e: Exception) {
                }
            }
            // A missing or non-numeric timestamp becomes 0, so the elapsed time far exceeds the
            // TTL and a fetch happens.
            val lastTs = Prefs.get(ctx, "homeBannerTs", "0").toLongOrNull() ?: 0L
            // With a TTL of 86,400,000 ms, a banner fetched at time T is skipped at T+23h while
            // the file exists, and fetched again at T+25h.
            if (!cacheFile.exists() || System.currentTimeMillis() - lastTs > BANNER_TTL_MS) {
                try {
                    // The appended _v parameter makes each request URL distinct, so a cache keyed
                    // on the URL cannot answer with an earlier response.
                    val req = Request.Builder()
                        .url("$BANNER_URL&_v=${System.currentTimeMillis()}")
                        .build()
                    // A fresh client is built per fetch with 5 s connect and 10 s read timeouts;
                    // use closes the response even when decoding throws.
                    OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build()
                        .newCall(req).execute().use { resp ->
                            if (resp.isSuccessful) {
                                val bytes = resp.body?.bytes()
                                if (bytes != null && bytes.isNotEmpty()) {
                                    // A byte-for-byte comparison with the stored file means an
                                    // unchanged image neither rewrites the file nor resets banner.
                                    val existing = if (cacheFile.exists()) cacheFile.readBytes() else null
                                    if (existing == null || !existing.contentEquals(bytes)) {
                                        // The file is written only after the bytes decode, so a
                                        // non-image body never replaces a good cache.
                                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                            ?.let { bmp ->
                                                cacheFile.writeBytes(bytes)
                                                banner = bmp
                                            }
                                    }
                                    // Any successful non-empty body resets the timestamp, even an
                                    // identical or undecodable one; failures and empty bodies
                                    // leave it, so the next launch retries.
                                    Prefs.set(ctx, "homeBannerTs", System.currentTimeMillis().toString())
                                }
                            }
                        }
                } catch (e: Exception) {
                }
            }
        }
    }

    // The title stays fixed while the weighted inner Column takes the remaining height and
    // scrolls.
    Column(modifier = modifier.fillMaxSize()) {
        TabTitle(
            text = "首页",
            modifier = Modifier.fillMaxWidth(),
            onLongClick = { recognizeClipboard(ctx, onOpenService) { downloadConfirmLink = it } }
        )

        // banner 和功能区一起滚动。
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp)
        ) {
            // Banner：左右边距 16，高 200；未加载时显示占位底色
            if (banner != null) {
                // FillBounds stretches the bitmap to the box whatever its aspect ratio; the
                // horizontal padding sits inside the 200 dp height, so the image is 32 dp narrower
                // than the screen.
                Image(
                    bitmap = banner!!.asImageBitmap(),
                    contentDescription = "banner",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    contentScale = ContentScale.FillBounds
                )
            } else {
                // Uses the same size, padding and clip chain as the image, so the layout does not
                // shift when the banner arrives.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color(0xFFE8EAF0))
                )
            }

            // 功能区标题：字号除以 fontScale，不随系统字体缩放
            val fontScale = LocalDensity.current.fontScale
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                Text(
                    text = "常用功能",
                    modifier = Modifier
                        .height(56.dp)
                        .padding(top = 24.dp, bottom = 8.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = (18f / fontScale).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // The weighted spacer pushes the second text to the row's right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    text = "欢迎有能力的开发者加入共建",
                    modifier = Modifier
                        .height(56.dp)
                        .padding(top = 29.dp, bottom = 8.dp)
                        .clickable {
                            Toast.makeText(ctx, "欢迎有能力的开发者加入共建，微信example_dev", Toast.LENGTH_SHORT).show()
                        },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = (14f / fontScale).sp,
                    maxLines = 1
                )
            }

            // 功能区卡片：每行 4 格，不足的用空位补齐
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // chunked(4) splits, for example, 10 items into rows of 4, 4 and 2; an empty
                    // list draws no rows.
                    items.chunked(4).forEach { rowItems ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            rowItems.forEach { item ->
                                ServiceCell(
                                    item = item,
                                    modifier = Modifier.weight(1f),
                                    onClick = { onOpenService(item.id) }
                                )
                            }
                            // The 2-item row above gets 2 weighted spacers, so its cells keep the
                            // same width as cells in full rows.
                            repeat(4 - rowItems.size) {
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
            // 滚动区底部留白
            Spacer(modifier = Modifier.height(12.dp))
        }
    }

    // Drawn outside the Column and only while a link is pending.
    downloadConfirmLink?.let { link ->
        AlertDialog(
            onDismissRequest = { downloadConfirmLink = null },
            confirmButton = {
                TextButton(onClick = {
                    downloadConfirmLink = null
                    // 记下链接并打开下载中心
                    CjClipboard.pendingDownloadLink = link
                    onOpenService(SERVICE_DOWNLOAD_CENTER)
                }) { Text("下载到NAS") }
            },
            dismissButton = {
                TextButton(onClick = { downloadConfirmLink = null }) { Text("取消") }
            },
            title = { Text("发送任务") },
            text = { Text("检测到下载链接，是否下载到NAS？\n$link") }
        )
    }
}

/**
 * Tab 顶部标题栏，固定高度 56。
 *
 * - `onLongClick` 非 null 时响应长按，不响应短按。
 */
@Composable
fun TabTitle(
    text: String,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null
) {
    // Dividing by fontScale cancels system scaling: at 1.3 the size becomes about 18.46 sp, which
    // renders like 24 sp at scale 1.
    val fontScale = LocalDensity.current.fontScale
    val baseModifier = modifier
        .fillMaxWidth()
        .height(56.dp)
        .padding(start = 16.dp)
    // Indication is null, so there is no ripple; the empty onClick consumes short taps and ignores
    // them.
    val clickModifier = if (onLongClick != null) {
        val interaction = remember { MutableInteractionSource() }
        Modifier.combinedClickable(
            interactionSource = interaction,
            indication = null,
            onClick = { /* 短按不响应 */ },
            onLongClick = onLongClick
        )
    } else Modifier
    // The click modifier follows the start padding in the chain, so the leftmost 16 dp do not
    // react to long presses.
    Box(
        modifier = baseModifier.then(clickModifier),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = (24f / fontScale).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/**
 * Filters Services.LIST by hidden ids and sorts it by the position of each id in the effective
 * order, computed once per composition.
 */
@Composable
private fun rememberVisibleItems(): List<ServiceItem> {
    val ctx = LocalContext.current
    return remember {
        val order = Services.effectiveOrder(Prefs.gridOrder(ctx))
        // Prefs.hiddenIds is called inside the lambda, once for each item in the list.
        Services.LIST.filter { it.id !in Prefs.hiddenIds(ctx) }
            .sortedBy { item ->
                // 不在 order 中的 id 排到末尾
                val idx = order.indexOf(item.id)
                // Unordered ids share Int.MAX_VALUE, and the stable sort keeps them in LIST order:
                // with order [5, 2] and ids [1, 2, 5], the result is 5, 2, 1.
                if (idx < 0) Int.MAX_VALUE else idx
            }
    }
}

/**
 * 网格单 cell：45dp 高的图标 + 4dp 间距 + 12sp 文字，整格可点。
 */
@Composable
private fun ServiceCell(
    item: ServiceItem,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The caller passes a weight modifier, so each cell takes an equal share of its row, and the
    // whole cell is the tap target.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = GridIcons.iconResOf(item.id)),
            contentDescription = item.label,
            modifier = Modifier.height(45.dp),
            contentScale = ContentScale.Fit
        )
        // Unlike the titles, 12.sp is not divided by fontScale, so cell labels follow the system
        // font size.
        Text(
            text = item.label,
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

private const val BANNER_URL = "http://nasagent.example/banner.php?radom=android&device=android"
private const val BANNER_CACHE_FILE = "home_banner.img"
/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
 */
private const val BANNER_TTL_MS = 24L * 60 * 60 * 1000

/** 标题长按识别剪贴板：宸极验证码存入后打开推送消息，下载链接弹窗确认下载到NAS */
private fun recognizeClipboard(
    ctx: Context,
    onOpenService: (Int) -> Unit,
    onDownloadLink: (String) -> Unit
) {
    // A null clipboard becomes an empty string and is reported as empty.
    val text = readClipboardText(ctx).orEmpty()
    if (text.isBlank()) {
        Toast.makeText(ctx, "剪贴板为空", Toast.LENGTH_SHORT).show(); return
    }
    // The code entry is checked before the link, so text matching both only opens
    // SERVICE_PUSH_MESSAGES.
    CjCode.decodeCjEntry(text)?.let {
        CjStore.add(it)
        onOpenService(SERVICE_PUSH_MESSAGES)
        return
    }
    // An empty result counts as no link.
    val link = CjCode.matchDownloadLink(text)
    if (link.isNotEmpty()) {
        onDownloadLink(link)
        return
    }
    // Reached only when the text is non-blank and neither check matched.
    Toast.makeText(ctx, "未识别到宸极验证码或下载链接", Toast.LENGTH_SHORT).show()
}

/**
 * Service id passed to onOpenService once a decoded entry has been added to CjStore.
 */
private const val SERVICE_PUSH_MESSAGES = 24

/**
 * Service id opened by the dialog's confirm button after the link is stored in
 * CjClipboard.pendingDownloadLink.
 */
private const val SERVICE_DOWNLOAD_CENTER = 19
