package com.GQ.PineapplePeps

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Pairs a text label with its icon; visible only within this file.
 */
private data class AppDestination(
    val label: String,
    val icon: ImageVector,
)
