/*
 * Builds one dark Material 3 color scheme from the palette and wraps content in MaterialTheme with
 * it, the typography value and the corner shapes.
 */
package com.GQ.PineapplePeps.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Each on* color pairs with its base so content stays readable: the dark background on bright
 * accents, light text on dark surfaces; outline and outlineVariant share one color.
 */
private val PineappleColorScheme = darkColorScheme(
    primary = PineappleCyan,
    onPrimary = PineappleBackground,
    primaryContainer = PineappleCyanContainer,
    onPrimaryContainer = PineappleCyan,

    secondary = PineappleViolet,
    onSecondary = PineappleBackground,
    secondaryContainer = PineappleVioletContainer,
    onSecondaryContainer = PineappleViolet,

    tertiary = PineappleAmber,
    onTertiary = PineappleBackground,

    background = PineappleBackground,
    onBackground = PineappleText,

    surface = PineappleSurface,
    onSurface = PineappleText,
    surfaceVariant = PineappleSurfaceHigh,
    onSurfaceVariant = PineappleTextMuted,

    error = PineappleDanger,
    onError = PineappleBackground,

    outline = PineappleOutline,
    outlineVariant = PineappleOutline,

    surfaceContainer = PineappleSurface,
    surfaceContainerHigh = PineappleSurfaceHigh,
    surfaceContainerHighest = PineappleSurfaceHighest,
)

/**
 * Takes no dark-mode or dynamic-color parameter, so it always applies the single dark scheme
 * above.
 */
@Composable
fun PineapplePepsTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = PineappleColorScheme,
        typography = typography,
        shapes = Shapes,
        content = content
    )
}
