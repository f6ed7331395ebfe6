/*
 * Exposes the tracker's data to the UI as state flows and runs every user edit as a coroutine in
 * the view model scope. Reads come from the tracker and Health Connect repositories, converted
 * with stateIn, and are combined into ordered, filtered and merged views. Writes go through
 * localAction, which runs the block, reports failures and then asks any attached cloud sync to
 * push. Cloud sync is optional: attachSync creates a Firestore repository for a user and starts
 * collectors for its conflicts and status, and detachSync tears all of that down and resets the
 * shared state. Most actions that change peptides or shots also broadcast a widget update.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.GQ.PineapplePeps.data.model.AppRelease
import com.GQ.PineapplePeps.data.model.DailyLog
import com.GQ.PineapplePeps.data.model.HealthDataCategory
import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Settings
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.WeightEntry
import com.GQ.PineapplePeps.data.model.withSanitizedInjectionSites
import com.GQ.PineapplePeps.data.repository.AppUpdateRepository
import com.GQ.PineapplePeps.data.repository.FirestoreSyncRepository
import com.GQ.PineapplePeps.data.repository.HealthConnectRepository
import com.GQ.PineapplePeps.data.repository.LocalProfiles
import com.GQ.PineapplePeps.data.repository.PendingConflict
import com.GQ.PineapplePeps.data.repository.TrackerRepository
import com.GQ.PineapplePeps.data.repository.TrackerSyncStatus
import com.GQ.PineapplePeps.util.DefaultPeptides
import com.GQ.PineapplePeps.widget.PineappleWidgetReceiver
import com.google.firebase.auth.FirebaseAuth
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TrackerViewModel(app: Application) : AndroidViewModel(app) {
    internal val repo = TrackerRepository(app)
    internal val healthConnectRepo = HealthConnectRepository(app)
    private val appUpdateRepo = AppUpdateRepository(app)
    val appUpdateState = appUpdateRepo.state
    private var syncRepo: FirestoreSyncRepository? = null
    private var attachJob: Job? = null
    internal val _syncStatus = MutableStateFlow(TrackerSyncStatus())
    val syncStatus = _syncStatus.asStateFlow()
    internal val _actionError = MutableStateFlow<String?>(null)
    val actionError = _actionError.asStateFlow()
    internal val _pendingConflicts = MutableStateFlow<List<PendingConflict>>(emptyList())
    val pendingConflicts = _pendingConflicts.asStateFlow()
    private var conflictCollectJob: Job? = null
    private var statusCollectJob: Job? = null

    /**
     * Each stream is shared eagerly from creation, so collectors see an empty list until the
     * repository's first emission arrives.
     */
    val peptides = repo.peptides.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val shots = repo.shots.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val storedWeights = repo.weights.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val dailyLogs = repo.dailyLogs.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val healthConnectState = healthConnectRepo.state
    val healthActivitySummary = healthConnectRepo.activitySummary
    val healthMetrics = healthConnectRepo.metrics.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Only metrics whose category is currently enabled in the Health Connect state are passed on,
     * so disabling a category hides its metrics immediately, without deleting them.
     */
    val visibleHealthMetrics = combine(healthMetrics, healthConnectState) { metrics, state ->
        visibleHealthMetrics(metrics.filter { it.categoryType in state.enabledCategories }, state)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Stored entries and the visible health metrics are merged, and the result is sorted by
     * timestamp in ascending order.
     */
    val weights = combine(storedWeights, visibleHealthMetrics) { stored, metrics ->
        weights(stored, metrics).sortedBy { it.timestampMs }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Settings are read once from the repository when the view model is created; later changes
     * arrive through the settingsChanges collector started in init.
     */
    internal val _settings = MutableStateFlow(repo.loadSettings())
    val settings = _settings.asStateFlow()

    // Peptide ordering / visibility
    private val _peptideOrder  = MutableStateFlow<List<String>>(repo.getPeptideOrder())
    /**
     * Seeded from the persisted hidden IDs so visibility is correct before any settings change is
     * observed.
     */
    internal val _hiddenPeptides = MutableStateFlow<Set<String>>(_settings.value.hiddenPeptideIds.toSet())
    val peptideOrder   = _peptideOrder.asStateFlow()
    val hiddenPeptides = _hiddenPeptides.asStateFlow()

    /** peptides sorted by user-defined order; peptides not yet in the order go last. */
    val orderedPeptides = combine(peptides, _peptideOrder) { list, order ->
        val effectiveOrder = order.ifEmpty { repo.defaultPeptideOrder(list) }
        list.sortedWith(PeptideOrderComparator(effectiveOrder))
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** orderedPeptides with hidden entries filtered out — used for selection UIs. */
    val visiblePeptides = combine(orderedPeptides, _hiddenPeptides) { list, hidden ->
        visiblePeptides(list, hidden)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        // Settings are initialised before invalid peptides are repaired and defaults are seeded.
        // Defaults are seeded only when no Firebase user is signed in at startup.
        localAction {
            repo.initializeSettings()
            repo.repairInvalidPeptides()
            if (FirebaseAuth.getInstance().currentUser == null) {
                repo.seedDefaultsIfEmpty(DefaultPeptides.all)
            }
            healthConnectRepo.refreshAvailability()
        }
        // Mirror settings changes coming from the repository
        viewModelScope.launch {
            repo.settingsChanges.filterNotNull().collect(SettingsCollector(this@TrackerViewModel))
        }
        // Refresh the widget whenever peptides, shots or hidden peptides change
        viewModelScope.launch {
            // Any emission from peptides, shots or the hidden set triggers a widget broadcast
            // before the triple reaches the collector.
            combine(repo.peptides, repo.shots, _hiddenPeptides) { peps, shs, hidden -> combineTriple(peps, shs, hidden) }
                .onEach { refreshWidget() }
                .collect(ReminderCollector(this@TrackerViewModel))
        }
    }

    fun clearActionError() { _actionError.value = null }

    /**
     * Every failure is stored in actionError, using fixed text when the message is null.
     * onResult then receives the same Result.
     */
    private fun localAction(onResult: (Result<Unit>) -> Unit = {}, block: suspend () -> Unit) = viewModelScope.launch {
        runLocalAction(block, this@TrackerViewModel, onResult)
        // A local change is queued for the cloud; the engine pushes it now rather than on its timer.
        syncRepo?.requestSync()
    }

    // ── Cloud sync ───────────────────────────────────────────────────────────
    fun attachSync(uid: String) {
        // Sync is attached only for the active local profile. A second call with the same uid is a
        // no-op, so repeated auth callbacks do not restart listening.
        if (repo.profileId != LocalProfiles.active(getApplication())) return
        if (syncRepo?.uid == uid) return
        // The previous sync is torn down first, so at most one Firestore repository and one pair
        // of collectors is alive at a time.
        detachSync()
        val sync = FirestoreSyncRepository(getApplication(), uid, repo.profileId)
        syncRepo = sync
        conflictCollectJob = viewModelScope.launch { collectPendingConflicts(sync, this@TrackerViewModel) }
        statusCollectJob = viewModelScope.launch { collectSyncStatus(sync, this@TrackerViewModel) }
        attachJob = localAction {
            repo.initializeSettings()
            // The identity check stops a sync from listening after it has been replaced or
            // detached while initializeSettings was still running.
            if (syncRepo === sync) sync.startListening()
        }
    }

    fun detachSync() {
        // Cancelling the pending attach job comes first, so a half-started attach cannot call
        // startListening on a repository that is being discarded.
        attachJob?.cancel()
        syncRepo?.stopListening()
        syncRepo = null
        conflictCollectJob?.cancel()
        statusCollectJob?.cancel()
        // Conflicts and status are reset to their empty defaults so the UI shows no stale data
        // from the detached account.
        _pendingConflicts.value = emptyList()
        _syncStatus.value = TrackerSyncStatus()
    }

    override fun onCleared() { detachSync(); super.onCleared() }

    /**
     * Does nothing when no sync is attached, because the safe call skips the resolve.
     */
    fun resolveConflict(conflict: PendingConflict, keepLocal: Boolean) = localAction { syncRepo?.resolveConflict(conflict, keepLocal) }

    /**
     * Unlike localAction, this neither writes actionError nor requests a sync afterwards; the
     * caller receives the pushed count or the failure.
     */
    fun pushAllLocal(onResult: (Result<Int>) -> Unit) = viewModelScope.launch {
        val result = try {
            // Without an attached sync, the result is a failure with "Not signed in".
            val repository = syncRepo ?: throw IllegalStateException("Not signed in")
            Result.success(repository.pushAllLocal())
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than wrapped, so a cancelled scope ends the
            // coroutine and onResult is not called.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        onResult(result)
    }

    fun checkForAppUpdate() = viewModelScope.launch { appUpdateRepo.checkNow() }
    fun reloadAppUpdateState() = appUpdateRepo.reloadFromPreferences()
    fun remindAppUpdateLater(release: AppRelease) = appUpdateRepo.remindLater(release)

    // ── Peptides ─────────────────────────────────────────────────────────────
    fun savePeptide(p: Peptide, original: Peptide? = null, onResult: (Result<Unit>) -> Unit = {}) = localAction(onResult) {
        // The original peptide is passed alongside the edit so the repository can compare the two.
        repo.saveEditedPeptide(p, original)
        refreshWidget()
    }

    fun deletePeptide(p: Peptide, onResult: (Result<Unit>) -> Unit = {}) = localAction(onResult) {
        repo.deletePeptide(p)
        refreshWidget()
    }

    // ── Peptide ordering / visibility ────────────────────────────────────────
    fun reorderPeptides(newOrder: List<String>) {
        // The flow is updated before the order is persisted, so orderedPeptides re-sorts at once
        // without waiting for storage.
        _peptideOrder.value = newOrder
        repo.savePeptideOrder(newOrder)
    }

    fun togglePeptideVisibility(peptideId: String) {
        val cur = _hiddenPeptides.value
        // Toggling an ID flips membership: with hidden {b}, toggling "a" gives {a, b} and toggling
        // "b" gives {}.
        val next = if (peptideId in cur) cur - peptideId else cur + peptideId
        // Sorting makes the same set always yield the same stored list, for example [a, b] rather
        // than [b, a].
        val nextList = next.sorted()
        // The hidden set is not assigned here. The change goes through saveSettings, so it is
        // persisted, reported and synced like any other settings edit.
        saveSettings(_settings.value.copy(hiddenPeptideIds = nextList))
    }

    // ── Shots ────────────────────────────────────────────────────────────────
    fun logShot(
        peptide: Peptide,
        dose: Double,
        unit: String,
        site: String,
        sideEffects: List<String>,
        notes: String,
        dateTimeMs: Long = System.currentTimeMillis(),
        weightLbs: Double? = null,
        onResult: (Result<Unit>) -> Unit = {},
    ) = localAction(onResult) {
        logShotAndRefreshWidget(this, dose, peptide, unit, dateTimeMs, site, sideEffects, notes, weightLbs)
    }

    fun deleteShot(s: Shot) = localAction {
        repo.deleteShot(s)
        refreshWidget()
    }

    fun updateShot(s: Shot, original: Shot, onResult: (Result<Unit>) -> Unit = {}) = localAction(onResult) {
        updateShotAndRefreshWidget(this, s, original)
    }

    internal fun refreshWidget() {
        val ctx = getApplication<Application>().applicationContext
        // Any exception from the widget manager is ignored, so a widget problem never turns a
        // successful data change into a reported failure.
        try {
            val appWidgetManager = AppWidgetManager.getInstance(ctx)
            val componentName = ComponentName(ctx, PineappleWidgetReceiver::class.java)
            val ids = appWidgetManager.getAppWidgetIds(componentName)
            // The broadcast is sent only when at least one widget instance exists. It targets the
            // receiver component explicitly and carries every instance ID.
            if (ids.isNotEmpty()) {
                val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                    component = componentName
                }
                ctx.sendBroadcast(intent)
            }
        } catch (e: Exception) {
        }
    }

    // ── Weights ──────────────────────────────────────────────────────────────
    fun logWeight(
        lbs: Double,
        notes: String = "",
        timestampMs: Long = System.currentTimeMillis(),
        onResult: (Result<Unit>) -> Unit = {},
    ) = localAction(onResult) {
        // Each call gets a fresh random ID, so logging the same weight twice creates two entries.
        val entry = WeightEntry(id = UUID.randomUUID().toString(), weightLbs = lbs, timestampMs = timestampMs, notes = notes)
        repo.saveWeight(entry)
    }

    fun deleteWeight(w: WeightEntry) = localAction { deleteWeightEntry(w, this) }

    fun refreshHealthConnect() = localAction { healthConnectRepo.refreshAvailability() }
    fun syncHealthConnect(importFullHistory: Boolean = false) = localAction {
        healthConnectRepo.syncEnabledCategories(importFullHistory)
    }
    fun syncHealthConnectOnResume() = localAction {
        healthConnectRepo.refreshAvailability()
        // Automatic syncing on resume is skipped when no category is enabled; availability is
        // still refreshed.
        if (healthConnectState.value.enabledCategories.isNotEmpty()) {
            healthConnectRepo.syncEnabledCategories()
        }
    }
    fun setHealthCategoryEnabled(category: HealthDataCategory, enabled: Boolean) {
        healthConnectRepo.setCategoryEnabled(category, enabled)
        // Only enabling a category triggers a sync; disabling just records the setting.
        if (enabled) syncHealthConnect()
    }
    fun setPreferredHealthSource(category: HealthDataCategory, packageName: String?) {
        healthConnectRepo.setPreferredSource(category, packageName)
        // Changing the preferred source always triggers a sync, even when the source is cleared
        // with null.
        syncHealthConnect()
    }
    fun healthPermissionsFor(categories: Set<HealthDataCategory>, includeHistory: Boolean = false) =
        healthConnectRepo.permissionsFor(categories, includeHistory)
    fun healthPermissionContract() = healthConnectRepo.permissionContract()

    // ── Daily Log ────────────────────────────────────────────────────────────
    fun logDailyEntry(
        waterOz: Double,
        proteinG: Double,
        calories: Int,
        notes: String = "",
        date: String = LocalDate.now().toString(),
        weightLbs: Double? = null,
        weightTimestampMs: Long = System.currentTimeMillis(),
        onResult: (Result<Unit>) -> Unit = {}
    ) = localAction(onResult) {
        // The lookup and the save run in one transaction, so no other write can land between
        // finding the day's log and storing the merged one.
        repo.db.withTransaction {
        val existing = repo.getDailyLogForDate(date)
        // An existing day keeps its old value for any field given as zero or negative, and its old
        // notes when the new notes are blank. For example, stored water 40 with a call of water 0
        // and protein 30 gives water 40 and protein 30.
        val entry = if (existing != null) {
            existing.copy(
                waterOz  = if (waterOz  > 0) waterOz  else existing.waterOz,
                proteinG = if (proteinG > 0) proteinG else existing.proteinG,
                caloriesKcal = if (calories > 0) calories else existing.caloriesKcal,
                notes    = notes.ifBlank { existing.notes }
            )
        } else {
            // A new day stores the given values as they are, including zeros.
            DailyLog(id = UUID.randomUUID().toString(), date = date, waterOz = waterOz, proteinG = proteinG, caloriesKcal = calories, notes = notes)
        }
        repo.saveDailyLog(entry)
        // A weight is saved only when it is positive, as a separate entry with its own ID and the
        // given timestamp.
        if (weightLbs != null && weightLbs > 0) {
            val weightEntry = WeightEntry(
                id = UUID.randomUUID().toString(),
                weightLbs = weightLbs,
                timestampMs = weightTimestampMs,
                notes = "",
            )
            repo.saveWeight(weightEntry)
        }
    }

    }
    fun deleteDailyLog(l: DailyLog) = localAction { repo.deleteDailyLog(l) }

    // ── Settings ─────────────────────────────────────────────────────────────
    fun saveSettings(s: Settings, onResult: (Result<Unit>) -> Unit = {}) = localAction(onResult) { repo.saveSettings(s.withSanitizedInjectionSites(), s.lastModifiedMs) }

    // ── Data management ──────────────────────────────────────────────────────
    fun deleteAllData(onDone: () -> Unit = {}) =
        localAction(onResult = { if (it.isSuccess) onDone() }) {
            // Imported Health Connect data is removed before local tracking data, and the widget
            // is refreshed last.
            healthConnectRepo.deleteAllImportedData()
            repo.deleteAllTracking()
            refreshWidget()
        }

    fun importShotsy(newShots: List<Shot>, newWeights: List<WeightEntry>, newPeptides: List<Peptide> = emptyList(), onResult: (Result<Unit>) -> Unit = {}) = localAction(onResult) {
        // All imported rows go in one transaction, so a failure partway through leaves none of
        // them saved. Peptides are written before the shots that may refer to them.
        repo.db.withTransaction {
            newPeptides.forEach { repo.savePeptide(it) }
            newShots.forEach   { repo.saveShot(it) }
            newWeights.forEach { repo.saveWeight(it) }
        }
        // The widget is refreshed once after the whole import rather than for every row.
        refreshWidget()
    }

    suspend fun exportJson(): String = repo.exportSnapshot()
    fun importJson(json: String, onResult: (Result<Unit>) -> Unit = {}) = localAction(onResult) {
        // getOrThrow turns a failed import result into an exception, so localAction reports it and
        // the widget is not refreshed.
        repo.importJson(json).getOrThrow()
        refreshWidget()
    }

    companion object {
        private const val HEALTH_CONNECT_WEIGHT_PREFIX = "health-connect:"
    }
}
