/*
 * Shows the TV QR login screen as a navigation destination built around the shared controller.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.tv.TvQrLoginScreen

internal class TvQrLoginDestination(
    override val navController: NavHostController,
) : NavDestinationBuilder {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Finishing the flow through onDone pops this entry and returns to the screen that opened
        // it.
        TvQrLoginScreen(onDone = { navController.popBackStack() })
    }
}
