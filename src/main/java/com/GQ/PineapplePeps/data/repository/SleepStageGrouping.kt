/*
 * Groups a sleep session's stages by the stage name the repository gives them, as a Kotlin
 * Grouping that toEntry folds into minutes per name.
 */
package com.GQ.PineapplePeps.data.repository

import androidx.health.connect.client.records.SleepSessionRecord

class SleepStageGrouping(
    private val source: Iterable<SleepSessionRecord.Stage>,
    private val repository: HealthConnectRepository
) : Grouping<SleepSessionRecord.Stage, Any> {
    override fun sourceIterator(): Iterator<SleepSessionRecord.Stage> = source.iterator()
    override fun keyOf(element: SleepSessionRecord.Stage): Any = repository.sleepStageName(element.stage)
}
