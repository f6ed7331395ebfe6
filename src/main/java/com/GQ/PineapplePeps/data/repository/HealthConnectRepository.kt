/*
 * Copies Health Connect records of the enabled categories into the active profile's database and
 * exposes them as flows with this app's own package filtered out. A sync reads granted
 * permissions, then for each record type either replays changes since a stored token or rereads a
 * snapshot of a time range, turning each record into a HealthMetricEntry through toEntry.
 * Settings, per-type tokens and hidden record ids share one preferences file, which the setters
 * write before updating the state flow.
 */
package com.GQ.PineapplePeps.data.repository

import android.app.Application
import android.content.Context
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.edit
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.GQ.PineapplePeps.data.db.HealthConnectDatabase
import com.GQ.PineapplePeps.data.model.HealthDataCategory
import com.GQ.PineapplePeps.data.model.HealthMetricEntry
import com.GQ.PineapplePeps.data.model.HealthMetricType
import com.GQ.PineapplePeps.util.selectVisibleHealthMetrics
import com.google.gson.Gson
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.jvm.internal.Ref
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

/**
 * Exact, case-sensitive membership test; the metrics flow, saveRecords and the sync's cleanup all
 * filter by the same set, so changing the set changes every path at once.
 */
internal fun isBlockedSource(packageName: String): Boolean =
    packageName in HealthConnectRepository.BLOCKED_SOURCE_PACKAGES

/**
 * Holds the category, time span, numeric value and unit that toEntry picks per record type; end
 * stays null for point-in-time records such as weight.
 */
private data class Reading(val category: HealthDataCategory, val start: Instant, val end: Instant?, val value: Double, val unit: String)

/**
 * Imports the enabled categories from Health Connect into the profile's own HealthConnectDatabase.
 * The client comes from [clientFactory]; settings and change tokens live in per-profile preferences.
 */
class HealthConnectRepository(private val app: Application) {
    /**
     * Fixed at construction: the database and the preferences name below both depend on this
     * profile, so this instance keeps serving the same profile.
     */
    private val profile = LocalProfiles.active(app)
    internal val metricDao = HealthConnectDatabase.getInstance(app, profile).healthMetricDao()
    private val prefs = app.getSharedPreferences(
        LocalProfiles.preferencesName("pineapple_health_connect", profile), Context.MODE_PRIVATE
    )
    private val gson = Gson()

    /**
     * Seeded from preferences: stored keys that HealthDataCategory.fromKey does not recognise are
     * dropped, and the non-null assertion holds because the default is an empty set. Availability
     * keeps its default until refreshAvailability runs.
     */
    private val _state = MutableStateFlow(
        HealthConnectUiState(
            enabledCategories = prefs.getStringSet(KEY_ENABLED, emptySet())!!
                .mapNotNull { HealthDataCategory.fromKey(it) }.toSet(),
            preferredSources = HealthDataCategory.entries.mapNotNull { category ->
                prefs.getString(KEY_PREFERRED + category.key, null)?.let { category to it }
            }.toMap()
        )
    )
    val state: StateFlow<HealthConnectUiState> = _state.asStateFlow()

    /**
     * Every list the DAO emits passes through BlockedSourceFilterFlow, so rows from blocked
     * packages stay out of this flow even while some are still stored.
     */
    val metrics: Flow<List<HealthMetricEntry>> = BlockedSourceFilterFlow(metricDao.getAll())

    /**
     * Today's activity records of the visible sources, summed per metric.
     */
    val activitySummary: Flow<HealthActivitySummary> = combine(metrics, state) { entries, current ->
        val todayMs = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Only entries starting at or after local midnight in the system zone count, so a run that
        // began at 23:50 yesterday is left out even if it ended today. The summary is recomputed
        // whenever metrics or state emit, including when a preferred source changes.
        val today = selectVisibleHealthMetrics(entries, current.preferredSources, BLOCKED_SOURCE_PACKAGES)
            .filter { it.categoryType == HealthDataCategory.ACTIVITY && it.startTimeMs >= todayMs }
        // Sums the non-null values of one record type and returns null, not 0, when there are
        // none. Example: step values 1200 and 800 give 2000.0, which steps turns into 2000.
        fun total(type: String) = today.filter { it.recordType == type }.mapNotNull { it.value }
            .takeIf { it.isNotEmpty() }?.sum()
        HealthActivitySummary(
            steps = total(HealthMetricType.STEPS)?.toLong(),
            distanceMiles = total(HealthMetricType.DISTANCE),
            activeCalories = total(HealthMetricType.ACTIVE_CALORIES),
            sourceNames = today.map { it.sourceName }.distinct()
        )
    }

    /**
     * Counts from one saveRecords call: rows written and records left out.
     */
    data class SaveResult(val imported: Int, val skipped: Int)

    /**
     * Any exception from the factory, not just a null result, becomes null, which every caller
     * treats as Health Connect being unusable.
     */
    private fun client(): HealthConnectClient? = runCatching { clientFactory(app) }.getOrNull()

    suspend fun refreshAvailability() {
        val client = client()
        // A non-null client means available; otherwise the SDK status alone picks UPDATE_REQUIRED
        // or UNAVAILABLE, and a status check that throws counts as UNAVAILABLE.
        val availability = when {
            client != null -> HealthConnectAvailability.AVAILABLE
            runCatching { HealthConnectClient.getSdkStatus(app) }.getOrNull() ==
                HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> HealthConnectAvailability.UPDATE_REQUIRED
            else -> HealthConnectAvailability.UNAVAILABLE
        }
        // Without a client the granted set is reset to empty rather than left at its earlier
        // value.
        val granted = client?.permissionController?.getGrantedPermissions() ?: emptySet()
        _state.update { it.copy(availability = availability, grantedPermissions = granted) }
    }

    fun setCategoryEnabled(category: HealthDataCategory, enabled: Boolean) {
        // Disabling only drops the key from the saved set; rows already imported and the change
        // tokens of that category's types stay in place.
        val categories = if (enabled) _state.value.enabledCategories + category else _state.value.enabledCategories - category
        prefs.edit { putStringSet(KEY_ENABLED, categories.map { it.key }.toSet()) }
        _state.update { it.copy(enabledCategories = categories) }
    }

    /**
     * A null package clears the preference, so the category falls back to automatic selection.
     */
    fun setPreferredSource(category: HealthDataCategory, packageName: String?) {
        prefs.edit {
            if (packageName == null) remove(KEY_PREFERRED + category.key) else putString(KEY_PREFERRED + category.key, packageName)
        }
        _state.update {
            it.copy(preferredSources = if (packageName == null) it.preferredSources - category else it.preferredSources + (category to packageName))
        }
    }

    /**
     * Each record type of each category maps to one read permission, and ACTIVITY alone yields
     * four. The history permission is added once when includeHistory is set, so {SLEEP, WEIGHT}
     * with history gives three strings.
     */
    fun permissionsFor(categories: Set<HealthDataCategory>, includeHistory: Boolean): Set<String> =
        categories.flatMap { recordTypes(it) }.map { HealthPermission.getReadPermission(it) }.toSet() +
            if (includeHistory) setOf(HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY) else emptySet()

    /**
     * The provider's own request contract when its permission controller is one, else the library's.
     */
    @Suppress("UNCHECKED_CAST")
    fun permissionContract(): ActivityResultContract<Set<String>, Set<String>> =
        client()?.permissionController as? ActivityResultContract<Set<String>, Set<String>>
            ?: PermissionController.createRequestPermissionResultContract()

    /**
     * Applies the changes since each record type's stored token. A type without a token, with an
     * expired one, or every type when importFullHistory is set, is read again as a whole snapshot
     * (the last 30 days, or all of history). Categories whose permissions are not granted are left out.
     */
    suspend fun syncEnabledCategories(importFullHistory: Boolean = false) {
        // Without a client nothing is read; availability and permissions are refreshed instead and
        // the state shows the result.
        val client = client() ?: return refreshAvailability()
        _state.update { it.copy(isSyncing = true, lastError = null) }
        // Mutable counters shared by reference with applyChangesSince, readSnapshot and the change
        // flushes, which all add to these same totals.
        val imported = Ref.IntRef()
        val skipped = Ref.IntRef()
        try {
            // Permissions are reread on each sync, so categories revoked since the last refresh
            // fail the filter below.
            val granted = client.permissionController.getGrantedPermissions()
            _state.update { it.copy(grantedPermissions = granted) }
            // Clears any stored rows from blocked packages before new imports run.
            metricDao.deleteBySourcePackages(BLOCKED_SOURCE_PACKAGES)
            // A category counts only when every one of its read permissions is granted; for
            // ACTIVITY one missing type leaves out all four.
            _state.value.enabledCategories
                .filter { granted.containsAll(permissionsFor(setOf(it), false)) }
                .flatMap { recordTypes(it) }
                .forEach { type ->
                    val key = KEY_TOKEN + type.simpleName
                    // Full-history mode ignores stored tokens, forcing a snapshot for every type.
                    // The key appends the class's simple name, as in changes_token_StepsRecord.
                    val token = if (importFullHistory) null else prefs.getString(key, null)
                    // A null from applyChangesSince, meaning an expired token, falls through to a
                    // snapshot, which yields a fresh token.
                    val next = token?.let { applyChangesSince(client, it, imported, skipped) }
                        ?: readSnapshot(client, type, importFullHistory, imported, skipped)
                    // Saved right after each type finishes, so if a later type throws, earlier
                    // types keep their new tokens while the failing type keeps its old one.
                    prefs.edit { putString(key, next) }
                }
            _state.update {
                it.copy(isSyncing = false, lastSyncMs = System.currentTimeMillis(), lastImportedCount = imported.element, lastSkippedCount = skipped.element)
            }
        } catch (e: Exception) {
            // Any exception ends the whole loop; the counts of a partial run are not published,
            // only the message or the fallback text.
            _state.update { it.copy(isSyncing = false, lastError = e.message ?: "Health Connect sync failed.") }
        }
    }

    /**
     * Returns the next token, or null when the token has expired.
     */
    private suspend fun applyChangesSince(client: HealthConnectClient, token: String, imported: Ref.IntRef, skipped: Ref.IntRef): String? {
        var next = token
        do {
            val response = client.getChanges(next)
            // Expiry can arrive on a later page after earlier pages were already written; the
            // caller then reads a snapshot, which replaces the range.
            if (response.changesTokenExpired) return null
            applyChanges(response, imported, skipped)
            // The token from the last page, once hasMore is false, is the one the caller stores.
            next = response.nextChangesToken
        } while (response.hasMore)
        return next
    }

    /**
     * The token is taken before reading, so changes made during the read come with the next sync.
     * Stored records of the type in the range are replaced, so records deleted meanwhile go too.
     */
    private suspend fun readSnapshot(
        client: HealthConnectClient,
        type: KClass<out Record>,
        fullHistory: Boolean,
        imported: Ref.IntRef,
        skipped: Ref.IntRef
    ): String {
        val token = client.getChangesToken(ChangesTokenRequest(setOf(type)))
        val end = Instant.now()
        // The range ends now and starts 30 days earlier, or at the epoch for full history.
        val start = if (fullHistory) Instant.EPOCH else end.minus(Duration.ofDays(30))
        val records = mutableListOf<Record>()
        var pageToken: String? = null
        do {
            // All pages are collected before anything is deleted, so a read that throws leaves the
            // stored rows untouched.
            val response = client.readRecords(ReadRecordsRequest(type, TimeRangeFilter.between(start, end), pageToken = pageToken))
            records += response.records
            pageToken = response.pageToken
        } while (pageToken != null)
        metricDao.deleteSnapshotRange(recordTypeKey(type), start.toEpochMilli(), end.toEpochMilli())
        val result = saveRecords(records)
        imported.element += result.imported
        skipped.element += result.skipped
        return token
    }

    /**
     * Records from blocked sources, hidden records and unsupported types are skipped.
     */
    suspend fun saveRecords(records: List<Record>): SaveResult {
        // Hidden ids are read once per call. Skipped counts everything left out: of 10 records
        // with 2 hidden and 1 of an unsupported type, 7 are imported and 3 skipped.
        val hidden = prefs.getStringSet(KEY_HIDDEN, emptySet())!!
        val entries = records.mapNotNull { record ->
            if (isBlockedSource(record.metadata.dataOrigin.packageName) || record.metadata.id in hidden) null
            else toEntry(record)
        }
        metricDao.upsertAll(entries)
        return SaveResult(imported = entries.size, skipped = records.size - entries.size)
    }

    /**
     * Removes the record and keeps it out of later imports.
     */
    suspend fun hideImportedRecord(id: String) {
        // A new set is built with + instead of changing the one preferences returned. The id is
        // recorded before the row goes, and saveRecords checks this same set, so later imports
        // leave the record out.
        prefs.edit { putStringSet(KEY_HIDDEN, prefs.getStringSet(KEY_HIDDEN, emptySet())!! + id) }
        metricDao.deleteByHealthConnectId(id)
    }

    /**
     * Deletes every imported record and forgets the categories, sources, tokens and hidden ids.
     */
    suspend fun deleteAllImportedData() {
        // Clearing the preferences also drops every change token, so the next sync reads snapshots
        // for all types. Availability, permissions and the last counts in state keep their values.
        metricDao.deleteAll()
        prefs.edit { clear() }
        _state.update { it.copy(enabledCategories = emptySet(), preferredSources = emptyMap(), lastSyncMs = null) }
    }

    /**
     * Stage numbers missing from the library's map read as "unknown".
     */
    fun sleepStageName(stage: Int): String =
        SleepSessionRecord.STAGE_TYPE_INT_TO_STRING_MAP[stage] ?: "unknown"

    private fun toEntry(record: Record): HealthMetricEntry? {
        // Unsupported types return null, which saveRecords counts as skipped. Session values are
        // whole minutes, truncated: 7 h 59 min 59 s gives 479.
        val reading = when (record) {
            is WeightRecord -> Reading(HealthDataCategory.WEIGHT, record.time, null, record.weight.inPounds, "lb")
            is BodyFatRecord -> Reading(HealthDataCategory.BODY_FAT, record.time, null, record.percentage.value, "%")
            is LeanBodyMassRecord -> Reading(HealthDataCategory.LEAN_MASS, record.time, null, record.mass.inPounds, "lb")
            is BoneMassRecord -> Reading(HealthDataCategory.BONE_MASS, record.time, null, record.mass.inPounds, "lb")
            is BodyWaterMassRecord -> Reading(HealthDataCategory.BODY_WATER, record.time, null, record.mass.inPounds, "lb")
            is SleepSessionRecord -> Reading(HealthDataCategory.SLEEP, record.startTime, record.endTime, Duration.between(record.startTime, record.endTime).toMinutes().toDouble(), "min")
            is ExerciseSessionRecord -> Reading(HealthDataCategory.ACTIVITY, record.startTime, record.endTime, Duration.between(record.startTime, record.endTime).toMinutes().toDouble(), "min")
            is StepsRecord -> Reading(HealthDataCategory.ACTIVITY, record.startTime, record.endTime, record.count.toDouble(), "steps")
            is DistanceRecord -> Reading(HealthDataCategory.ACTIVITY, record.startTime, record.endTime, record.distance.inMiles, "mi")
            is ActiveCaloriesBurnedRecord -> Reading(HealthDataCategory.ACTIVITY, record.startTime, record.endTime, record.energy.inKilocalories, "kcal")
            else -> return null
        }
        // Extra fields stored as JSON. For sleep, stageMinutes maps each stage name to its summed
        // minutes, because Grouping.fold gives one total per key; two stages of one name lasting
        // 20 min 40 s and 25 min 40 s give 45, since each is truncated before adding.
        val details: Map<String, Any?> = when (record) {
            is SleepSessionRecord -> mapOf(
                "title" to record.title,
                "stages" to record.stages.map {
                    mapOf("stage" to sleepStageName(it.stage), "startTimeMs" to it.startTime.toEpochMilli(), "endTimeMs" to it.endTime.toEpochMilli())
                },
                "stageMinutes" to SleepStageGrouping(record.stages, this)
                    .fold(0L) { total, stage -> total + Duration.between(stage.startTime, stage.endTime).toMinutes() }
            )
            is ExerciseSessionRecord -> mapOf("exerciseType" to record.exerciseType, "title" to record.title)
            else -> emptyMap()
        }
        val metadata = record.metadata
        val packageName = metadata.dataOrigin.packageName
        // id and healthConnectId both take the Health Connect record id.
        return HealthMetricEntry(
            id = metadata.id,
            category = reading.category.key,
            recordType = recordTypeKey(record::class),
            healthConnectId = metadata.id,
            startTimeMs = reading.start.toEpochMilli(),
            endTimeMs = reading.end?.toEpochMilli(),
            value = reading.value,
            unit = reading.unit,
            detailsJson = gson.toJson(details),
            sourcePackage = packageName,
            sourceName = runCatching {
                // Falls back to the package name when the label lookup throws, for example when
                // the source app is not installed.
                app.packageManager.getApplicationLabel(app.packageManager.getApplicationInfo(packageName, 0)).toString()
            }.getOrDefault(packageName),
            deviceType = metadata.device?.type,
            deviceManufacturer = metadata.device?.manufacturer,
            deviceModel = metadata.device?.model,
            recordingMethod = metadata.recordingMethod,
            sourceLastModifiedMs = metadata.lastModifiedTime.toEpochMilli()
        )
    }

    /**
     * The order in each list is the order in which sync visits that category's types.
     */
    private fun recordTypes(category: HealthDataCategory): List<KClass<out Record>> = when (category) {
        HealthDataCategory.WEIGHT -> listOf(WeightRecord::class)
        HealthDataCategory.BODY_FAT -> listOf(BodyFatRecord::class)
        HealthDataCategory.LEAN_MASS -> listOf(LeanBodyMassRecord::class)
        HealthDataCategory.BONE_MASS -> listOf(BoneMassRecord::class)
        HealthDataCategory.BODY_WATER -> listOf(BodyWaterMassRecord::class)
        HealthDataCategory.SLEEP -> listOf(SleepSessionRecord::class)
        HealthDataCategory.ACTIVITY -> listOf(StepsRecord::class, ExerciseSessionRecord::class, DistanceRecord::class, ActiveCaloriesBurnedRecord::class)
    }

    /**
     * Any class not listed, ActiveCaloriesBurnedRecord included, maps to ACTIVE_CALORIES; a type
     * added to recordTypes without its own branch here would be stored under that key.
     */
    private fun recordTypeKey(type: KClass<out Record>): String = when (type) {
        WeightRecord::class -> HealthMetricType.WEIGHT
        BodyFatRecord::class -> HealthMetricType.BODY_FAT
        LeanBodyMassRecord::class -> HealthMetricType.LEAN_MASS
        BoneMassRecord::class -> HealthMetricType.BONE_MASS
        BodyWaterMassRecord::class -> HealthMetricType.BODY_WATER
        SleepSessionRecord::class -> HealthMetricType.SLEEP
        ExerciseSessionRecord::class -> HealthMetricType.EXERCISE
        StepsRecord::class -> HealthMetricType.STEPS
        DistanceRecord::class -> HealthMetricType.DISTANCE
        else -> HealthMetricType.ACTIVE_CALORIES
    }

    companion object {
        /**
         * This app's own package: records it would write are never read back as imports.
         */
        val BLOCKED_SOURCE_PACKAGES: Set<String> = setOf("com.GQ.PineapplePeps")

        /**
         * Where every repository gets its client: the real one when the SDK reports Health Connect
         * available, else null. The launcher and tests put the stand-in here.
         */
        @Volatile
        var clientFactory: (Context) -> HealthConnectClient? = { context ->
            if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE) HealthConnectClient.getOrCreate(context)
            else null
        }

        /**
         * Keys in the per-profile preferences; the preferred and token keys are prefixes that get
         * a category key or record class name appended.
         */
        private const val KEY_ENABLED = "enabled_categories"
        private const val KEY_PREFERRED = "preferred_source_"
        private const val KEY_TOKEN = "changes_token_"
        private const val KEY_HIDDEN = "hidden_record_ids"
    }
}
