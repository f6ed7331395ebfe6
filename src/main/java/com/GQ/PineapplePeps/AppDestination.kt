package com.GQ.PineapplePeps

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Pairs a bottom-bar label with its icon.
 */
internal data class AppDestination(
    val label: String,
    val icon: ImageVector,
)
