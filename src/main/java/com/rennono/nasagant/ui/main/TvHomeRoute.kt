package com.rennono.nasagant.ui.main

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.tv.TvHomeScreen

/**
 * Tiles either open a service by number through tvAppNavOpenService, which also needs the context,
 * or navigate by route name through tvAppNavNav.
 */
internal class TvHomeRoute(
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        TvHomeScreen(
            onOpenHtmlP2p = { tvAppNavOpenService(context, navController, 30) },
            onOpenLinkNas = { tvAppNavOpenService(context, navController, 2) },
            onOpenGanttManager = { tvAppNavOpenService(context, navController, 14) },
            onOpenQrLogin = { tvAppNavNav(navController, "qrlogin") },
            onOpenMore = { tvAppNavNav(navController, "more") },
            onOpenMine = { tvAppNavNav(navController, "mine") },
        )
    }
}
