package com.GQ.PineapplePeps.ui.screens

/**
 * The three chart views of the Charts screen.
 */
internal enum class ChartView { CONCENTRATION, WEIGHT, NUTRITION }
