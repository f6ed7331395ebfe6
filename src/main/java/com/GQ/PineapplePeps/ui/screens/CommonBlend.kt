package com.GQ.PineapplePeps.ui.screens

/** A named blend: its components and the anchor component's index, dose and unit. */
internal data class CommonBlend(
    val label: String,
    val components: List<Pair<String, Double>>, // name -> amount
    val anchorIndex: Int,
    val anchorDose: Double,
    val anchorUnit: String,
)
