package com.GQ.PineapplePeps.data.model

/**
 * One logged shot of a peptide.
 */
data class Shot(
    override val id: String,
    val peptideId: String,
    val dose: Double,
    val unit: String,
    val timestampMs: Long,
    val site: String,
    val sideEffects: String,
    val notes: String,
    override val lastModifiedMs: Long = System.currentTimeMillis(),
) : Syncable
