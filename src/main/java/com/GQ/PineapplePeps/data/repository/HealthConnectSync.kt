/*
 * Applies one response of Health Connect changes to the local database. Upserted records are
 * batched and saved through saveRecords; before each deletion the batch is flushed, so a record
 * upserted and then deleted in the same response ends up deleted, and the counters add up across
 * flushes.
 */
package com.GQ.PineapplePeps.data.repository

import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.response.ChangesResponse

import kotlin.jvm.internal.Ref

internal suspend fun HealthConnectRepository.applyChanges(
    response: ChangesResponse,
    imported: Ref.IntRef,
    skipped: Ref.IntRef
) {
    // Upserts collected since the last deletion, saved together as one batch.
    val pending = mutableListOf<Record>()
    response.changes.forEach { change ->
        when (change) {
            is UpsertionChange -> pending += change.record
            is DeletionChange -> {
                // Save pending upserts first so changes are applied in order.
                flushUpserts(pending, imported, skipped)
                metricDao.deleteByHealthConnectId(change.recordId)
            }
        }
    }
    flushUpserts(pending, imported, skipped)
}

private suspend fun HealthConnectRepository.flushUpserts(
    pending: MutableList<Record>,
    imported: Ref.IntRef,
    skipped: Ref.IntRef
) {
    // An empty batch returns early and adds nothing to either counter.
    if (pending.isEmpty()) return
    val result = saveRecords(pending)
    imported.element += result.imported
    skipped.element += result.skipped
    // Cleared so the next batch starts empty and no record is saved twice.
    pending.clear()
}
