/*
 * Hosts the spider solitaire screen as a navigation destination; its single back callback pops the
 * back stack, returning to whichever route opened it.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.games.SpiderSolitaireScreen

internal class TvSpiderRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        SpiderSolitaireScreen(onBack = { navController.popBackStack() })
    }
}
