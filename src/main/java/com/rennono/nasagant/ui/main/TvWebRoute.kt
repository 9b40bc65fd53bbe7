/*
 * Shows a web page whose url and title come from the shared PendingWebView holder, not from route
 * arguments, so a url must be set there before navigating here.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.web.PendingWebView
import com.rennono.nasagant.ui.web.WebViewPage

internal class TvWebRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val url = PendingWebView.url
        // Navigation is a side effect, so it runs in LaunchedEffect rather than during
        // composition; the Unit key starts it once.
        if (url == null) {
            // Nothing pending to show, so leave this screen
            LaunchedEffect(Unit) { navController.popBackStack() }
            return
        }
        val title = PendingWebView.title
        WebViewPage(
            title = title,
            url = url,
            tvKeys = true,
            onBack = { navController.popBackStack() },
        )
    }
}
