/*
 * Shows the service screen for the numeric id in the route's "id" string argument. Back pops the
 * stack, settings navigates to the "settings" route, and each link is passed with its url and
 * title to openHelp.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class TvServiceRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Missing or non-numeric id falls back to service 1
        val id = backStackEntry.arguments?.getString("id")?.toIntOrNull() ?: 1
        TvServiceScreen(
            serviceId = id,
            onBack = { navController.popBackStack() },
            onOpenSettings = { navigateTo(navController, "settings") },
            onLink = { url, title -> openHelp(navController, url, title) },
        )
    }
}
