/*
 * Saves a record through the given block, then enqueues its JSON under the collection and record
 * id.
 */
package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.model.Syncable

private suspend fun TrackerRepository.saveRecord(
    collection: String,
    record: Syncable,
    json: String,
    save: suspend () -> Unit,
) {
    // Local save first, sync second.
    save()
    // Skipped if save throws, so nothing unsaved gets queued.
    enqueue(collection, record.id, json)
}
