/*
 * Shows a pairing screen for a TV: it fetches a pair code from TvPair, renders it as a QR image
 * and polls TvPair for status every 2 seconds for up to 5 minutes. When the phone side reports
 * Ready, it checks the pushed server URL, stores the pushed settings in Prefs, saves the profile,
 * refreshes the app key, and then calls onDone. The retry counter restarts the whole flow.
 * pairCode is the key for both the polling effect and the QR effect. consumed marks success and
 * drives the final toast and navigation.
 */
package com.rennono.nasagant.ui.tv

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.AppKey
import com.rennono.nasagant.net.AutoLogin
import com.rennono.nasagant.net.ProfileSync
import com.rennono.nasagant.net.TvPair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 用 ZXing 把文本渲染成黑白二维码 Bitmap，失败返回 null。 */
private suspend fun qrBitmap(content: String, size: Int): Bitmap? = withContext(Dispatchers.IO) {
    // Any exception from encoding or from bitmap creation yields null, and the caller then keeps
    // showing a spinner in the QR box.
    try {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        // Pixels are stored row by row at index y * size + x, so with size 480 the pixel at x=10,
        // y=2 is stored at 2*480+10 = 970.
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            val row = y * size
            for (x in 0 until size) pixels[row + x] = if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        // RGB_565 uses 2 bytes per pixel, which is enough for pure black and white; a 480×480
        // bitmap takes 460,800 bytes.
        Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565)
    } catch (_: Exception) { null }
}

/** Android TV 二维码配对/登录页。 */
@Composable
fun TvQrLoginScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Incrementing this counter restarts the creation effect below, which resets all state.
    var retry by remember { mutableIntStateOf(0) }
    var pairCode by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var consumed by remember { mutableStateOf(false) }
    // Because it is remembered with pairCode as the key, the old QR is dropped whenever the code
    // changes, so a stale image never shows beside a new code.
    var qr by remember(pairCode) { mutableStateOf<Bitmap?>(null) }

    LaunchedEffect(retry) {
        creating = true
        error = ""
        // Setting pairCode to null restarts both effects keyed on it: the old poll loop is
        // cancelled and the new instances return at once until a fresh code arrives.
        pairCode = null
        consumed = false
        val created = TvPair.create(ctx)
        creating = false
        if (created == null) error = "配对码获取失败，请检查网络后重试" else pairCode = created
    }

    LaunchedEffect(pairCode) {
        val code = pairCode ?: return@LaunchedEffect
        // The 5-minute window matches the validity stated on screen; if it passes with no Ready,
        // the effect ends without setting an error.
        val deadline = System.currentTimeMillis() + 5 * 60_000L
        var ready: TvPair.Status.Ready? = null
        // 每 2 秒轮询一次配对状态，直到就绪、失败或超时
        while (System.currentTimeMillis() < deadline && !consumed) {
            when (val st = TvPair.status(code)) {
                is TvPair.Status.Ready -> { ready = st; break }
                is TvPair.Status.Failed -> { error = st.msg; return@LaunchedEffect }
                // Only Waiting sleeps and loops; Ready breaks out with the payload, and Failed
                // shows its message and stops.
                TvPair.Status.Waiting -> delay(2000)
            }
        }
        val r = ready ?: return@LaunchedEffect
        val serverUrl = r.payload.serverUrl.trim()
        if (!AutoLogin.isServerConfigured(serverUrl)) {
            error = "手机端推送的服务器地址无效"
            return@LaunchedEffect
        }
        if (!serverUrl.trimEnd('/').endsWith("/upload", ignoreCase = true)) {
            error = "手机端推送的服务器地址无效（需以 /upload 结尾）"
            return@LaunchedEffect
        }
        // 1. 保存服务器地址 + WebDAV 地址
        Prefs.set(ctx, "serverUrl", serverUrl)
        Prefs.set(ctx, "webdavUrl", r.payload.webdavUrl.trim())
        // 2. 保存 Jellyfin 地址 + 导航链接（非空时）
        if (r.payload.jellyfinServerUrl.isNotBlank()) {
            Prefs.set(ctx, "jellyfinUrl", r.payload.jellyfinServerUrl.trim())
        }
        if (r.payload.navLinks.isNotEmpty()) {
            Prefs.set(ctx, "navLinks", r.payload.navLinks)
        }
        // 3. 写缓存昵称/头像
        ProfileSync.savePairedProfile(ctx, r.payload.nickname, r.payload.avatar)
        // 4. 刷新 API 密钥
        AppKey.refresh(ctx)
        // Set only after every save and the key refresh, so the success path starts only once the
        // settings are in place.
        consumed = true
    }

    LaunchedEffect(consumed) {
        if (consumed) {
            Toast.makeText(ctx, "配对成功", Toast.LENGTH_SHORT).show()
            // The 1.6-second pause keeps the toast and success text visible before leaving the
            // screen.
            delay(1600)
            onDone()
        }
    }

    LaunchedEffect(pairCode) {
        // The 480-pixel QR is rendered off the main thread, separately from polling, so the code
        // text can appear before the image is ready.
        qr = pairCode?.let { qrBitmap(TvPair.qrContent(it), 480) }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(tvBg).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Branch order matters: success overrides everything, then loading, then the QR view, and
        // finally the error view when no code exists.
        if (consumed) {
            Text("配对成功，正在进入…", color = tvAccent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        } else if (creating) {
            CircularProgressIndicator(color = tvAccent)
            Spacer(Modifier.height(20.dp))
            Text("正在获取配对码…", color = tvTextSecondary, fontSize = 15.sp)
        } else if (pairCode != null) {
            Text("扫码配对", color = tvTextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text("请使用 NAS助手手机版「扫码识别」扫描此二维码，配对码5分钟内有效",
                color = tvTextSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            Box(
                Modifier.size(320.dp).clip(RoundedCornerShape(12.dp)).background(Color.White).padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                val bmp = qr
                if (bmp != null) Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                else CircularProgressIndicator(color = tvAccent)
            }
            Spacer(Modifier.height(14.dp))
            Text("配对码：${pairCode}", color = tvTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(18.dp))
            Box(
                Modifier.tvFocusable().size(180.dp, 52.dp).clickable { retry++ },
                contentAlignment = Alignment.Center,
            ) { Text("重新生成", color = tvAccent, fontSize = 16.sp) }
        } else {
            // The fallback text covers the case where no code exists and no message was set.
            Text(error.ifEmpty { "配对码获取失败" }, color = tvDanger, fontSize = 18.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(22.dp))
            Box(
                Modifier.tvFocusable().size(180.dp, 52.dp).clickable { retry++ },
                contentAlignment = Alignment.Center,
            ) { Text("重试", color = tvAccent, fontSize = 16.sp) }
        }
        // Errors raised during polling (a Failed status or an invalid URL) occur while pairCode is
        // still set, so they appear under the QR instead of replacing it.
        if (error.isNotEmpty() && !consumed && pairCode != null) {
            Spacer(Modifier.height(10.dp)); Text(error, color = tvDanger, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
    }
}
