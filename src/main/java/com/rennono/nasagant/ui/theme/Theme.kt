/*
 * Supplies the app's Material 3 theme and two extra colors that follow the same dark or light
 * choice. NasagantTheme picks a dark or light scheme from forceDark or the system setting. It also
 * publishes forceDark through LocalForceDarkTheme, which isAppDarkTheme, cardBg and textSecondary
 * read, so these getters honor the forced mode only inside the theme.
 */
package com.rennono.nasagant.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val brandBlue = Color(0xFF0F4CC7)
val brandBlueDark = Color(0xFF7FA8F2)
val successGreen = Color(0xFF00B578)

/**
 * Defaults to false, so outside NasagantTheme only the system setting decides.
 */
val LocalForceDarkTheme = staticCompositionLocalOf { false }

@Composable
fun isAppDarkTheme(): Boolean = LocalForceDarkTheme.current || isSystemInDarkTheme()

val cardBg: Color
    @Composable get() = if (isAppDarkTheme()) {
        Color(0xFF232936)
    } else {
        Color(0xFFF2F5FA)
    }

val textSecondary: Color
    @Composable get() = if (isAppDarkTheme()) {
        Color(0xFF8E9BB3)
    } else {
        Color(0xFF66738A)
    }

@Composable
fun NasagantTheme(
    forceDark: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme: ColorScheme = when {
        // Must match isAppDarkTheme, or scheme colors and cardBg/textSecondary disagree.
        forceDark || isSystemInDarkTheme() -> darkColorScheme(primary = brandBlueDark)
        else -> lightColorScheme(primary = brandBlue)
    }
    // Because the local is static, changing forceDark recomposes all of the provided content, not
    // only the composables that read it.
    CompositionLocalProvider(LocalForceDarkTheme provides forceDark) {
        MaterialTheme(
            colorScheme = colorScheme,
            content = content
        )
    }
}
