/*
 * Shows the TV more screen as a destination whose back action pops this entry and whose service
 * choices are forwarded to openService.
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.tv.TvMoreScreen

internal class TvMoreDestination(
    override val navController: NavHostController,
    private val context: Context,
) : NavDestinationBuilder {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // openService receives the context held by this destination together with the chosen
        // serviceId.
        TvMoreScreen(
            onBack = { navController.popBackStack() },
            onOpenService = { serviceId -> openService(context, navController, serviceId) },
        )
    }
}
