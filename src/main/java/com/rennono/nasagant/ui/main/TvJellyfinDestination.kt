/*
 * Shows the Jellyfin web interface in a web page with tvKeys on when jellyfinWebUrl yields an
 * address for the context, and otherwise removes this destination from the back stack.
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.ui.web.WebViewPage

internal class TvJellyfinDestination(
    private val context: Context,
    override val navController: NavHostController,
) : NavDestinationBuilder {
    @Composable
    override operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Resolved again on each composition, so the branch taken follows the latest result.
        val jellyfinUrl = jellyfinWebUrl(context)
        // A null address takes the pop branch, where LaunchedEffect keyed on Unit pops once after
        // composition instead of during it.
        if (jellyfinUrl != null) {
            WebViewPage(
                title = "JellyFin",
                url = jellyfinUrl,
                tvKeys = true,
                onBack = { navController.popBackStack() },
            )
        } else {
            // No Jellyfin address available: leave this screen right away.
            LaunchedEffect(Unit) { navController.popBackStack() }
        }
    }
}
