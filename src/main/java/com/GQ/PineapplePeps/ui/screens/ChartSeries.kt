/*
 * Describes one chart series as a plain value: Long/Float point pairs with a colour and label,
 * plus an area flag (false by default) and a width (2.5 by default).
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.ui.graphics.Color

data class ChartSeries(
    val points: List<Pair<Long, Float>>,
    val color: Color,
    val label: String,
    val area: Boolean = false,
    val width: Float = 2.5f,
)
