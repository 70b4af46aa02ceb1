/*
 * Supplies the app's Material 3 theme. YaJiTheme reads the appearance setting from
 * rememberAppSettings and turns it into a dark or light flag. It then wraps content in
 * MaterialTheme with one of two fixed color schemes and a shared scale of rounded shapes. The same
 * flag is published through LocalYaJiDarkTheme, so descendants branch on the same decision instead
 * of querying the system again. Both schemes use BrandPrimary with white onPrimary, so brand
 * accents stay the same in either mode.
 */
package com.selbenor.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.selbenor.android.ui.rememberAppSettings

/**
 * Reads as false (light) outside YaJiTheme. Because it is a static local, a change in the provided
 * value recomposes the whole provided subtree rather than only the readers.
 */
val LocalYaJiDarkTheme: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** 主色 */
val BrandPrimary = Color(0xFF0F6B66)

private val LightColors: ColorScheme = lightColorScheme(
    primary = BrandPrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE0EFED),
    onPrimaryContainer = Color(0xFF124B47),

    secondary = Color(0xFF54726E),
    secondaryContainer = Color(0xFFE4ECEA),
    onSecondaryContainer = Color(0xFF203D39),

    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF151817),

    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF151817),
    surfaceVariant = Color(0xFFEAF0EE),
    onSurfaceVariant = Color(0xFF62726D),
    surfaceContainer = Color(0xFFEAF0ED),
    surfaceContainerLow = Color(0xFFF2F2F6),
    surfaceContainerHigh = Color(0xFFEEEEEF),
    surfaceContainerHighest = Color(0xFFDCE6E1),

    outline = Color(0xFF849A91),
    outlineVariant = Color(0xFFD9E3DD),
)

private val DarkColors: ColorScheme = darkColorScheme(
    primary = BrandPrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF1B4842),
    onPrimaryContainer = Color(0xFFB9EAE2),

    secondary = Color(0xFFAACBC1),
    secondaryContainer = Color(0xFF30473F),
    onSecondaryContainer = Color(0xFFCDE5DC),

    background = Color(0xFF101916),
    onBackground = Color(0xFFE4EEE8),

    surface = Color(0xFF101916),
    onSurface = Color(0xFFE4EEE8),
    surfaceVariant = Color(0xFF26372F),
    onSurfaceVariant = Color(0xFFB2C3B9),
    surfaceContainer = Color(0xFF1D2B24),
    surfaceContainerLow = Color(0xFF18241E),
    surfaceContainerHigh = Color(0xFF27362D),
    surfaceContainerHighest = Color(0xFF304137),

    outline = Color(0xFF80998B),
    outlineVariant = Color(0xFF35493D),
)

@Composable
fun YaJiTheme(
    content: @Composable () -> Unit,
) {
    val settings = rememberAppSettings()
    // Only the exact strings "light" and "dark" force a mode. Any other value follows the system,
    // so "auto" on a phone in night mode yields true.
    val darkTheme = when (settings.appearance) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    CompositionLocalProvider(LocalYaJiDarkTheme provides darkTheme) {
        // Corner radii grow from 8 dp for extraSmall to 28 dp for extraLarge. The Shapes object is
        // rebuilt each time this function recomposes.
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            shapes = Shapes(
                extraSmall = RoundedCornerShape(8.dp),
                small = RoundedCornerShape(12.dp),
                medium = RoundedCornerShape(20.dp),
                large = RoundedCornerShape(24.dp),
                extraLarge = RoundedCornerShape(28.dp),
            ),
            content = content,
        )
    }
}
