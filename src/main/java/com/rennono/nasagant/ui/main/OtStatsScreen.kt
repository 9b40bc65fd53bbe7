/*
 * Shows an overtime statistics page. It first looks up the account uid and shows a spinner until
 * the uid arrives. It then builds a script that sets window.OTG_SYNC and calls otSyncReady if that
 * function is defined, and hands the script and the target URL to WebViewPage.
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.data.Services
import com.rennono.nasagant.net.PushRepo
import com.rennono.nasagant.ui.web.WebViewPage
import org.json.JSONObject

/**
 * 加班统计：取到账号 uid 后注入 OTG_SYNC，走原生 WebViewPage（injectJs）。
 */
@Composable
fun OtStatsScreen(onBack: () -> Unit, showBar: Boolean = false) {
    val ctx = LocalContext.current
    val myUid = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // A failed lookup becomes an empty string rather than null, so the screen moves past the
        // spinner instead of waiting forever.
        myUid.value = try { PushRepo.accountUid(ctx) } catch (e: Exception) { "" }
    }
    val uid = myUid.value
    if (uid == null) {
        Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // 注入 OTG_SYNC 后调 otSyncReady()，让加班统计页直接自动查询。
    val otSyncJs = "(function(){try{window.OTG_SYNC={base:'http://ot-sync.example/hw_auth/ot_sync.php',key:'YOUR_OT_SYNC_KEY'," +
        "uid:${JSONObject.quote(uid)}};if(typeof window.otSyncReady==='function'){window.otSyncReady()}}catch(e){}})()"
    WebViewPage(
        title = "加班统计",
        url = Services.targetUrl(31, Prefs.serverUrl(ctx)) ?: "",
        onBack = onBack,
        injectJs = otSyncJs,
        showTopBar = showBar,
    )
}
