package com.GQ.PineapplePeps.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * A plotted series of concentration points.
 *
 * [future] holds one flag per entry of [points].
 */
data class ConcSeries(
    val points: List<Pair<Long, Float>>,
    val future: List<Boolean>,
    val color: Color,
    val label: String,
    val width: Float = 2.5f,
)
