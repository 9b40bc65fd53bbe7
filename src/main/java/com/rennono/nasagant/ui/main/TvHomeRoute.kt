package com.rennono.nasagant.ui.main

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.tv.TvHomeScreen

/**
 * Tiles either open a service by number through openService, which also needs the context,
 * or navigate by route name through navigateTo.
 */
internal class TvHomeRoute(
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        TvHomeScreen(
            onOpenMediaFeed = { openService(context, navController, 30) },
            onOpenFiles = { openService(context, navController, 2) },
            onOpenJellyfin = { openService(context, navController, 14) },
            onOpenQrLogin = { navigateTo(navController, "qrlogin") },
            onOpenMore = { navigateTo(navController, "more") },
            onOpenMine = { navigateTo(navController, "mine") },
        )
    }
}
