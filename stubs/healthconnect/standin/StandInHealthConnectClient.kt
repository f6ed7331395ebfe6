/*
 * Stand-in for the Health Connect provider, a service of the phone that is not here. It implements
 * the served library's HealthConnectClient: records are kept in memory, the permission controller
 * grants what is asked (except what `refused` holds), and changes tokens / getChanges replay what
 * was inserted and deleted. Members the app does not call throw. The launcher and tests install it
 * through HealthConnectRepository.clientFactory.
 */
package healthconnect.standin

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.changes.Change
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.util.UUID
import kotlin.reflect.KClass

/**
 * Records must carry their metadata id and data origin, as the provider would have set them for
 * the app that wrote them.
 */
class StandInHealthConnectClient : HealthConnectClient {
    private val records = linkedMapOf<String, Record>()
    // The change log; a token is a position in it for a set of record types.
    private val changes = mutableListOf<Pair<KClass<out Record>, Change>>()
    private val tokens = mutableMapOf<String, Pair<Set<KClass<out Record>>, Int>>()

    /** Permissions the user refuses when asked. */
    val refused = mutableSetOf<String>()

    override val permissionController = StandInPermissionController(refused)

    override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse = synchronized(this) {
        records.forEach { record ->
            require(record.metadata.id.isNotEmpty()) { "The stand-in needs records with metadata ids." }
            this.records[record.metadata.id] = record
            changes += record::class to UpsertionChange(record)
        }
        InsertRecordsResponse(records.map { it.metadata.id })
    }

    override suspend fun updateRecords(records: List<Record>) {
        insertRecords(records)
    }

    override suspend fun deleteRecords(
        recordType: KClass<out Record>,
        recordIdsList: List<String>,
        clientRecordIdsList: List<String>
    ) = synchronized(this) {
        records.values
            .filter { recordType.isInstance(it) && (it.metadata.id in recordIdsList || it.metadata.clientRecordId in clientRecordIdsList) }
            .forEach { record ->
                records.remove(record.metadata.id)
                changes += record::class to DeletionChange(record.metadata.id)
            }
    }

    override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter) =
        throw UnsupportedOperationException("Not used by the app.")

    override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String): ReadRecordResponse<T> =
        throw UnsupportedOperationException("Not used by the app.")

    /**
     * One page with every matching record: start inclusive, end exclusive, as the provider reads.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> = synchronized(this) {
        val filter = request.timeRangeFilter
        val matching = records.values.filter { record ->
            // Interval records start at startTime, instantaneous ones at time.
            val time = record.javaClass.methods.first { it.name == "getStartTime" || it.name == "getTime" }.invoke(record) as Instant
            request.recordType.isInstance(record) &&
                (filter.startTime == null || time >= filter.startTime) &&
                (filter.endTime == null || time < filter.endTime) &&
                (request.dataOriginFilter.isEmpty() || record.metadata.dataOrigin in request.dataOriginFilter)
        }
        ReadRecordsResponse(matching as List<T>, null)
    }

    override suspend fun aggregate(request: AggregateRequest): AggregationResult =
        throw UnsupportedOperationException("Not used by the app.")

    override suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest): List<AggregationResultGroupedByDuration> =
        throw UnsupportedOperationException("Not used by the app.")

    override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest): List<AggregationResultGroupedByPeriod> =
        throw UnsupportedOperationException("Not used by the app.")

    override suspend fun getChangesToken(request: ChangesTokenRequest): String = synchronized(this) {
        UUID.randomUUID().toString().also { tokens[it] = request.recordTypes to changes.size }
    }

    /**
     * Everything logged for the token's types since it was issued; an unknown token has expired.
     */
    override suspend fun getChanges(changesToken: String): ChangesResponse = synchronized(this) {
        val (types, position) = tokens[changesToken]
            ?: return ChangesResponse(emptyList(), changesToken, false, true)
        val next = UUID.randomUUID().toString().also { tokens[it] = types to changes.size }
        ChangesResponse(changes.drop(position).filter { it.first in types }.map { it.second }, next, false, false)
    }
}

/**
 * Answers a permission request at once, without a screen: every asked permission not refused is
 * granted, and the result is the asked permissions now held.
 */
class StandInPermissionController(private val refused: Set<String>) :
    ActivityResultContract<Set<String>, Set<String>>(), PermissionController {
    private val granted = mutableSetOf<String>()

    override suspend fun getGrantedPermissions(): Set<String> = synchronized(granted) { granted.toSet() }

    override suspend fun revokeAllPermissions() = synchronized(granted) { granted.clear() }

    override fun getSynchronousResult(context: Context, input: Set<String>): SynchronousResult<Set<String>> =
        synchronized(granted) {
            granted += input - refused
            SynchronousResult(input intersect granted)
        }

    override fun createIntent(context: Context, input: Set<String>): Intent =
        throw UnsupportedOperationException("Requests are answered synchronously.")

    override fun parseResult(resultCode: Int, intent: Intent?): Set<String> = emptySet()
}
