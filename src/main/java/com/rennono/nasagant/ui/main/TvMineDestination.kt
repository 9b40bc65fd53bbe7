/*
 * Builds the TV mine destination by mapping each TvMineScreen action to navigation: three fixed
 * route strings go through navigateTo, and service picks go through openService along with the
 * stored context.
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.tv.TvMineScreen

/**
 * TV mine screen; it only wires its callbacks to routes and to openService.
 */
internal class TvMineDestination(
    override val navController: NavHostController,
    private val context: Context,
) : NavDestinationBuilder {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The serviceId the screen reports is passed unchanged to openService, together with this
        // destination's context and controller.
        TvMineScreen(
            onOpenQrLogin = { navigateTo(navController, "qrlogin") },
            onOpenSettings = { navigateTo(navController, "settings") },
            onOpenService = { serviceId -> openService(context, navController, serviceId) },
            onOpenFeedback = { navigateTo(navController, "feedback") },
        )
    }
}
