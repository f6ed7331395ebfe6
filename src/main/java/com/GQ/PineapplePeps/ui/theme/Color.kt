/*
 * Defines the app's fixed ARGB palette: dark background and surface tones, cyan and violet accents
 * with darker container shades, amber, text tones, and success and danger colors.
 */
package com.GQ.PineapplePeps.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Every value starts with 0xFF, so every color is fully opaque.
 */
val PineappleBackground = Color(0xFF0A0C10)
val PineappleSurface = Color(0xFF13161D)
val PineappleSurfaceHigh = Color(0xFF1A1E28)
val PineappleSurfaceHighest = Color(0xFF222736)
val PineappleOutline = Color(0xFF2A3045)

val PineappleCyan = Color(0xFF58C4E3)
val PineappleCyanContainer = Color(0xFF173A46)
val PineappleViolet = Color(0xFFC99BFF)
val PineappleVioletContainer = Color(0xFF3B2854)

val PineappleAmber = Color(0xFFFFB65C)

val PineappleText = Color(0xFFF1F4FA)
val PineappleTextMuted = Color(0xFF98A4BA)

val PineappleSuccess = Color(0xFF4DCC8A)
val PineappleDanger = Color(0xFFFF7B83)
