/*
 * Shows a NAS web page for a path: it checks that a server address is stored, resolves the URL to
 * load (with or without auto-login) and passes it to a WebView page. The url, blocked and retry
 * state are keyed on nextPath, so a new path starts fresh. The effect reruns when the path or
 * retry count changes. A spinner shows while url is null.
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.AutoLogin
import com.rennono.nasagant.ui.tv.ServerBlockedScreen
import com.rennono.nasagant.ui.web.WebViewPage

@Composable
fun NasWebScreen(
    nextPath: String,
    title: String,
    autoLogin: Boolean,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenHelp: (String, String) -> Unit,
) {
    val context = LocalContext.current
    var url by remember(nextPath) { mutableStateOf<String?>(null) }
    var blocked by remember(nextPath) { mutableStateOf(false) }
    var retry by remember(nextPath) { mutableIntStateOf(0) }

    LaunchedEffect(nextPath, retry) {
        // Clearing both flags first makes a retry show the spinner again instead of the old
        // screen.
        blocked = false
        url = null
        val base = Prefs.serverUrl(context)
        if (!AutoLogin.isServerConfigured(base)) {
            blocked = true
        } else {
            url = AutoLogin.resolve(context, nextPath, autoLogin)
        }
    }

    if (blocked) {
        // Bumping retry changes the effect key, so the server check and resolve run again.
        ServerBlockedScreen(onBack = onBack, onOpenSettings = onOpenSettings, onOpenHelp = onOpenHelp, onRetry = { retry += 1 })
    } else if (url == null) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
        }
    } else {
        // The null case is handled above, so url is set here, but a delegated var is not
        // smart-cast.
        WebViewPage(title = title, url = url!!, handleBack = true, onBack = onBack)
    }
}
