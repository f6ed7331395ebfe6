package com.GQ.PineapplePeps.data.model

/**
 * Daily wellness log: water, protein, calories.
 */
data class DailyLog(
    override val id: String,
    val date: String,
    val waterOz: Double = 0.0,
    val proteinG: Double = 0.0,
    val caloriesKcal: Int = 0,
    val notes: String = "",
    override val lastModifiedMs: Long = System.currentTimeMillis(),
) : Syncable
