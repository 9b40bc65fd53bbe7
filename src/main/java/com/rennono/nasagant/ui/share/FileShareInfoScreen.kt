/*
 * Shows a help screen that explains how to send files into the app from other apps' share sheet or
 * "open with" list. FileShareInfoScreen lays out one scrolling column: a banner with a tappable
 * pill showing the configured server address, an intro line, two sections of numbered StepCard
 * entries, a TipsCard and a footer. Each StepCard draws its illustration through GifImage, which
 * decodes the drawable resource off the main thread. GifImage then shows the result either as an
 * animated drawable in a classic ImageView or as a static bitmap. The only mutable state is the
 * address visibility toggle and each GifImage's decoded content.
 */
package com.rennono.nasagant.ui.share

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.rennono.nasagant.R
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.ui.common.AppTopBar
import com.rennono.nasagant.ui.theme.brandBlue
import com.rennono.nasagant.ui.theme.cardBg
import com.rennono.nasagant.ui.theme.isAppDarkTheme
import com.rennono.nasagant.ui.theme.textSecondary
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun FileShareInfoScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Starts false, so the address is masked on first display. It is held only by remember, so it
    // resets to masked whenever the screen leaves composition.
    var urlVisible by remember { mutableStateOf(false) }
    val (host, port) = remember {
        try { val uri = URI(Prefs.serverUrl(context)); (uri.host ?: Prefs.serverUrl(context)) to (if (uri.port >= 0) uri.port.toString() else "") }
        catch (e: Exception) { Prefs.serverUrl(context) to "" }
    }
    // The masked form still shows the port. With port "5000" the pill reads the asterisks then
    // ":5000", and with an empty port only the asterisks appear.
    val pillText = if (urlVisible) host + (if (port.isNotEmpty()) ":$port" else "")
        else "**************" + (if (port.isNotEmpty()) ":$port" else "")

    Scaffold(topBar = { AppTopBar("文件分享", onBack) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState())) {

            // ── 顶部 Banner + 浮层 URL ──
            Box(Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 20.dp)) {
                Image(painterResource(R.drawable.share_top), "文件分享banner",
                    Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop)
                // The pill is overlaid on the banner's bottom edge. clickable comes after clip and
                // background so the ripple follows the rounded shape. The trailing padding sits
                // inside the clickable area, so the whole pill responds to taps.
                Row(
                    Modifier.align(Alignment.BottomCenter)
                        .padding(bottom = 14.dp)
                        .widthIn(max = 320.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color(0xEBFFFFFF))
                        .clickable { urlVisible = !urlVisible }
                        .padding(start = 16.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A weight with fill = false lets a long address shrink and ellipsize instead
                    // of pushing the icon past the 320dp width cap.
                    Text(pillText, Modifier.weight(1f, fill = false), color = Color(0xFF17212F),
                        fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The icon mirrors the current state. The content description names the action
                    // a tap performs, hiding when shown and showing when hidden.
                    Icon(if (urlVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                        if (urlVisible) "隐藏地址" else "显示地址",
                        Modifier.padding(start = 8.dp).size(18.dp), tint = Color(0xBF17212F) )
                }
            }

            // ── 标题说明 ──
            Column(Modifier.fillMaxWidth().padding(start = 20.dp, top = 20.dp, end = 20.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    Box(Modifier.padding(top = 3.dp).size(width = 5.dp, height = 18.dp).clip(RoundedCornerShape(2.dp)).background(brandBlue))
                    Text("在其他APP中通过「分享」或「打开方式」选择NAS助手，文件会自动接收上传",
                        Modifier.padding(start = 10.dp).weight(1f),
                        fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.Medium)
                }
            }

            Spacer(Modifier.height(24.dp))

            // ── 方式一：长按分享 ──
            SectionTitle("方式一 · 长按分享")
            Spacer(Modifier.height(12.dp))
            // The last argument is the illustration's width-to-height ratio, used by aspectRatio
            // to size the image box before decoding finishes. At 320dp width, 0.59375 reserves
            // about 539dp of height. Step labels continue from 1 to 4 across both sections.
            StepCard("1", "在文件管理、相册等APP中长按文件，点击「分享」", R.drawable.share_step1, 0.59375f)
            Spacer(Modifier.height(16.dp))
            StepCard("2", "在分享面板中选择「NAS助手」，文件会自动接收上传", R.drawable.share_step2, 1.023569f)

            Spacer(Modifier.height(24.dp))

            // ── 方式二：打开方式 ──
            SectionTitle("方式二 · 打开方式")
            Spacer(Modifier.height(12.dp))
            StepCard("3", "在微信等APP中打开文件时，点击「用其他应用打开」", R.drawable.share_step3, 0.71952665f)
            Spacer(Modifier.height(16.dp))
            StepCard("4", "在「选择打开方式」列表中选择「NAS助手」", R.drawable.share_step4, 0.94263566f)

            Spacer(Modifier.height(26.dp))

            // ── 温馨提示 ──
            TipsCard()

            Spacer(Modifier.height(26.dp))

            Text("NAS助手 · 文件分享", Modifier.fillMaxWidth().padding(bottom = 26.dp),
                fontSize = 13.sp, color = textSecondary, textAlign = TextAlign.Center)
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, Modifier, color = brandBlue,
        fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun StepCard(step: String, text: String, img: Int, ratio: Float) {
    // clip precedes background so the fill follows the 16dp rounded corners, and the padding then
    // insets the content.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(cardBg)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // A 20dp box with a 10dp corner radius makes a circular badge.
            Box(Modifier.size(20.dp).clip(RoundedCornerShape(10.dp)).background(brandBlue),
                contentAlignment = Alignment.Center) {
                Text(step, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
            Text(text, modifier = Modifier.padding(start = 8.dp).weight(1f),
                fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp)
        }
        Spacer(Modifier.height(12.dp))
        // The size comes entirely from this modifier, so the card keeps its final height even
        // while GifImage is still empty.
        GifImage(img, Modifier.fillMaxWidth().aspectRatio(ratio).clip(RoundedCornerShape(10.dp)))
    }
}

@Composable
private fun TipsCard() {
    // The tips background switches between a dark and a light tint based on the app theme. Only
    // the heading uses brandBlue, and the body text uses default colours.
    val dark = isAppDarkTheme()
    val tipsBg = if (dark) Color(0xFF1B2130) else Color(0xFFEEF3FF)
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
        .background(tipsBg).padding(18.dp)) {
        Text("温馨提示", color = brandBlue, fontSize = 16.sp,
            fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 8.dp))
        Text("请将安全敏感文件移到共享区域以外，当前版本没有安全防护机制。为避免不必要的风险，请及时转移个人隐私文件。",
            fontSize = 14.sp, lineHeight = 24.sp, modifier = Modifier.padding(bottom = 10.dp))
        Text("程序代码完全开源，绝不存在任何个人数据云端传输行为。但受当前网络环境影响，传输过程中可能遭遇未知第三方扫描和拦截，建议开启HTTPS以提高安全性。",
            fontSize = 14.sp, lineHeight = 24.sp, modifier = Modifier.padding(bottom = 10.dp))
        Text("建议保留类型：影视、非私密照片、可共享数据等。",
            fontSize = 14.sp, lineHeight = 24.sp)
    }
}

@Composable
private fun GifImage(res: Int, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Holds null while loading, then whatever the decoder returned. Keying remember on res resets
    // it to null when a different resource is passed.
    val content = remember(res) { mutableStateOf<Any?>(null) }
    // Decoding runs on the IO dispatcher, and the result is assigned back on the effect's own
    // context. Changing res cancels the running decode and starts a new one.
    LaunchedEffect(res) {
        content.value = withContext(Dispatchers.IO) {
            // ImageDecoder exists only on API 28 and later. For an animated GIF it returns an
            // AnimatedImageDrawable. If it throws, BitmapFactory is used instead, and that yields
            // a single static frame.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    val src = ImageDecoder.createSource(context.resources, res)
                    ImageDecoder.decodeDrawable(src)
                } catch (e: Exception) {
                    BitmapFactory.decodeResource(context.resources, res)
                }
            } else {
                // On older devices only the static BitmapFactory path is available, so the
                // illustration never animates.
                BitmapFactory.decodeResource(context.resources, res)
            }
        }
    }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Only the two cases below are drawn. Any other value, including null while loading,
        // leaves the box empty but still sized.
        when (val image = content.value) {
            is AnimatedImageDrawable -> {
                // Compose Image cannot play an AnimatedImageDrawable, so the drawable is hosted in
                // an ImageView. update runs on first composition and again on recomposition,
                // re-setting and restarting the drawable. FIT_XY stretches it to the box, whose
                // proportions come from the caller's aspect ratio.
                AndroidView(
                    factory = { ctx -> ImageView(ctx) },
                    update = { iv ->
                        iv.scaleType = ImageView.ScaleType.FIT_XY
                        iv.setImageDrawable(image)
                        image.start()
                    },
                    modifier = Modifier.matchParentSize()
                )
            }
            is Bitmap -> {
                // FillBounds stretches the bitmap the same way FIT_XY does, so the static fallback
                // fills the same area as the animated version.
                Image(image.asImageBitmap(), contentDescription = null,
                    modifier = Modifier.matchParentSize(), contentScale = ContentScale.FillBounds)
            }
            else -> {}
        }
    }
}
