/*
 * Pairs local and remote summaries of one record; onResolve(keepLocal) applies the choice.
 */
package com.GQ.PineapplePeps.data.repository

data class PendingConflict(
    val collection: String,
    val id: String,
    val localSummary: String,
    val remoteSummary: String,
    val onResolve: suspend (keepLocal: Boolean) -> Unit
)
