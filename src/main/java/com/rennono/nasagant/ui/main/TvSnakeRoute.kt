/*
 * Hosts the snake game as a navigation destination; its single back callback pops the back stack,
 * returning to whichever route opened it.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.games.SnakeScreen

internal class TvSnakeRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        SnakeScreen(onBack = { navController.popBackStack() })
    }
}
