package com.GQ.PineapplePeps.ui.screens

/**
 * File-private, so no other file can reference these three values.
 */
private enum class ChartView { CONCENTRATION, WEIGHT, NUTRITION }
