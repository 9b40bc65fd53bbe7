/*
 * Renders the mini-games menu as a navigation destination. Back pops the back stack, and the two
 * game tiles navigate to the "spider" and "snake" routes through navigateTo.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.games.MiniGamesScreen

internal class TvMiniGamesRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        MiniGamesScreen(
            onBack = { navController.popBackStack() },
            onOpenSpider = { navigateTo(navController, "spider") },
            onOpenSnake = { navigateTo(navController, "snake") },
        )
    }
}
