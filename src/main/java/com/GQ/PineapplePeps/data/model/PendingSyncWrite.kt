/*
 * A queued write for one record in a named collection, tagged with a generation and an optional
 * expected prior state.
 */
package com.GQ.PineapplePeps.data.model

data class PendingSyncWrite(
    val key: String,
    val collectionName: String,
    val recordId: String,
    val payloadJson: String?,
    val generation: Long,
    val expectedModifiedMs: Long?,
    val expectedJson: String?,
    val expectedExists: Boolean?
)
