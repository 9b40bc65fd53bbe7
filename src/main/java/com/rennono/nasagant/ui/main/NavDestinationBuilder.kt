package com.rennono.nasagant.ui.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** 一个 NavHost 路由的页面：持有 navController，在 composable(route) 里以 (scope, entry) 调用。 */
internal interface NavDestinationBuilder {
    val navController: NavHostController

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry)
}
