/*
 * Picks a chart color for a dose: two peptide ids have ascending dose-to-color palettes, and every
 * other id gets one fixed color and an empty palette.
 */
package com.GQ.PineapplePeps.util

import androidx.compose.ui.graphics.Color
import kotlin.math.abs

object DoseColors {

    private val TIRZ = listOf(
        2.5 to Color(0xFFFFF176),
        5.0 to Color(0xFFFFD93D),
        7.5 to Color(0xFFFFB300),
        10.0 to Color(0xFFFF6D00),
        12.5 to Color(0xFFDD2C00),
        15.0 to Color(0xFF880E0E)
    )

    private val RETA = listOf(
        2.0 to Color(0xFFE8D5FF),
        4.0 to Color(0xFFCE93D8),
        6.0 to Color(0xFFAB47BC),
        8.0 to Color(0xFF7B1FA2),
        12.0 to Color(0xFF4A148C)
    )

    fun forPeptide(peptideId: String, dose: Double): Color {
        val palette = when (peptideId) {
            "tirz" -> TIRZ
            "reta" -> RETA
            else -> return Color(0xFF4EADC9)
        }
        // The nearest palette dose wins, with ties going to the lower entry since minByOrNull
        // keeps the first minimum; a dose of 6.25 picks 5.0.
        return palette.minByOrNull { abs(it.first - dose) }?.second ?: palette.last().second
    }

    fun palette(peptideId: String): List<Pair<Double, Color>> = when (peptideId) {
        "tirz" -> TIRZ
        "reta" -> RETA
        else -> emptyList()
    }
}
