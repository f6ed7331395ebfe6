/*
 * One weight reading in pounds with timestamp and notes; lastModifiedMs defaults to creation time.
 */
package com.GQ.PineapplePeps.data.model

data class WeightEntry(
    override val id: String,
    val weightLbs: Double,
    val timestampMs: Long,
    val notes: String = "",
    override val lastModifiedMs: Long = System.currentTimeMillis()
) : Syncable
