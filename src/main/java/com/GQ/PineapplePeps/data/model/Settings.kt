package com.GQ.PineapplePeps.data.model

/**
 * User preferences.
 */
data class Settings(
    val waterGoalOz: Int = 80,
    val proteinGoalG: Int = 120,
    val calorieGoal: Int = 1800,
    val goalWeightLbs: Double? = null,
    val use24HourTime: Boolean = false,
    val logUsePills: Boolean = false,
    val hiddenPeptideIds: List<String> = emptyList(),
    val injectionSites: List<String> = DEFAULT_INJECTION_SITES,
    val reconstitutionPresets: List<ReconstitutionPreset> = emptyList(),
    val lastModifiedMs: Long = 0,
)
