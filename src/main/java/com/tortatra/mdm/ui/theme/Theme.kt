/*
 * Defines the app's brand and status colors, builds a light and a dark Material 3 color scheme
 * from them, and wraps content in MaterialTheme with the scheme picked by a dark flag.
 */
package com.tortatra.mdm.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val TortatraPrimary = Color(0xFF003366)
val TortatraPrimaryLight = Color(0xFF0066B3)
val TortatraSurface = Color(0xFFF8FAFC)

val TortatraOnSurface = Color(0xFF1A1C1E)
/**
 * These status colors pair with the Bg tints below; only StatusError enters a scheme, so the rest
 * look the same in light and dark mode.
 */
val StatusOk = Color(0xFF198754)
val StatusWarn = Color(0xFFED6C02)
val StatusError = Color(0xFFC62828)
val StatusOkBg = Color(0xFFE8F5E9)
val StatusWarnBg = Color(0xFFFFF3E0)
val StatusErrorBg = Color(0xFFFFEBEE)
private val LightColors = lightColorScheme(
    primary = TortatraPrimary, onPrimary = Color.White,
    primaryContainer = Color(0xFFCFE2FF),
    secondary = TortatraPrimaryLight, background = TortatraSurface,
    surface = Color.White, onSurface = TortatraOnSurface,
    error = StatusError
)
/**
 * The dark scheme uses its own lighter hues instead of the brand constants, so changing
 * TortatraPrimary does not affect dark mode.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF66B2FF), onPrimary = Color(0xFF001A33),
    primaryContainer = Color(0xFF004D99),
    secondary = Color(0xFF99CCFF), background = Color(0xFF0F1419),
    surface = Color(0xFF1A2332), onSurface = Color(0xFFE8EDF2),
    error = Color(0xFFFF6B6B)
)

/**
 * The default follows the system dark setting, and both schemes share TortatraTypography.
 */
@Composable
fun TortatraAgentTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = TortatraTypography, content = content
    )
}
