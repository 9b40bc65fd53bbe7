/*
 * Loads one offline image off the main thread and shows it full screen. Two remembered states
 * decide the view: a bitmap shows the image, a finished load with no bitmap shows a message, and
 * anything else shows a spinner.
 */
package com.rennono.nasagant.ui.offline

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.rennono.nasagant.offline.OfflineFileEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 全屏预览一张离线图片 */
@Composable
internal fun ImagePreview(entry: OfflineFileEntry) {
    val context = LocalContext.current
    // Both states are keyed on entry.uri, so switching to another entry resets them to the loading
    // view instead of showing the previous bitmap.
    val bitmap = remember(entry.uri) { mutableStateOf<Bitmap?>(null) }
    val loaded = remember(entry.uri) { mutableStateOf(false) }
    LaunchedEffect(entry.uri) {
        bitmap.value = withContext(Dispatchers.IO) { loadPreviewBitmap(entry, context) }
        // Set only after the load returns, so a null bitmap with loaded true means
        // loadPreviewBitmap returned null, not that it is still running.
        loaded.value = true
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val bmp = bitmap.value
        when {
            bmp != null -> Image(bmp.asImageBitmap(), entry.name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            loaded.value -> Text("无法预览该图片", color = Color.White)
            else -> CircularProgressIndicator(color = Color.White)
        }
    }
}
