/*
 * Shows the TV file browser as a navigation destination built around the shared controller.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.tv.TvFileBrowserScreen

internal class TvFileBrowserDestination(
    override val navController: NavHostController,
) : NavDestinationBuilder {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops the top back-stack entry and returns to the screen that navigated here.
        TvFileBrowserScreen(onBack = { navController.popBackStack() })
    }
}
