/*
 * Keeps a per-profile Room database and preferences file for peptides, shots, weights, daily logs
 * and settings, and queues a pending sync write for each local change. Saves go through saveRecord
 * and deletes call enqueue directly, inside the same transaction as the row change, under the key
 * "collection:id"; a null payload marks a deletion. Edits first compare the stored row with the
 * copy the user started from and fail if it differs. Settings live as a JSON record in the
 * pending-sync DAO and are mirrored to preferences, where loadSettings also folds in a legacy
 * hidden-peptides key. Import queues deletes for all existing ids, then replaces every row.
 */
package com.GQ.PineapplePeps.data.repository

import android.content.Context
import androidx.room.withTransaction
import com.GQ.PineapplePeps.data.db.AppDatabase
import com.GQ.PineapplePeps.data.model.DailyLog
import com.GQ.PineapplePeps.data.model.PendingSyncWrite
import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Settings
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.Syncable
import com.GQ.PineapplePeps.data.model.TrackerSettingsRecord
import com.GQ.PineapplePeps.data.model.WeightEntry
import com.GQ.PineapplePeps.data.model.sanitized
import com.GQ.PineapplePeps.data.model.withSanitizedInjectionSites
import com.google.gson.Gson
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * profileId is passed to both AppDatabase.getInstance and the preferences name, so it scopes both
 * stores.
 */
class TrackerRepository(context: Context, val profileId: String = LocalProfiles.active(context)) {
    internal val db = AppDatabase.getInstance(context, profileId)
    private val peptideDao = db.peptideDao()
    private val shotDao = db.shotDao()
    private val weightDao = db.weightDao()
    private val logDao = db.dailyLogDao()
    private val prefs = context.getSharedPreferences(
        LocalProfiles.preferencesName("pineapple_prefs", profileId), Context.MODE_PRIVATE
    )
    internal val gson = Gson()

    /**
     * Each peptide is sanitized as it is read, so observers see sanitized values even for stored
     * rows that repairInvalidPeptides has not yet rewritten.
     */
    val peptides: Flow<List<Peptide>> = peptideDao.getAll().map { peptides ->
        peptides.map { it.sanitized() }
    }
    val shots = shotDao.getAll()
    val weights = weightDao.getAll()
    val dailyLogs = logDao.getAll()
    val pendingWriteCount = db.pendingSyncDao().observeCount()
    /**
     * If there is no settings record, or its JSON fails to parse or parses to null, the preference
     * copy from loadSettings is emitted instead.
     */
    val settingsChanges = db.pendingSyncDao().observeSettings().map { record ->
        record?.let { row ->
            runCatching { gson.fromJson(row.json, Settings::class.java) }.getOrNull()
                ?.withSanitizedInjectionSites() ?: loadSettings()
        } ?: loadSettings()
    }
    private val DEFAULT_ORDER = listOf("tirz", "reta")

    /**
     * The queued payload and the stored row are both sanitized, so the sync JSON matches what the
     * database holds.
     */
    suspend fun savePeptide(p: Peptide) = saveRecord("peptides", p.sanitized()) {
        peptideDao.insert(p.sanitized())
    }

    suspend fun saveEditedPeptide(updated: Peptide, original: Peptide?) {
        db.withTransaction {
            // A null original with an existing row of the same id fails here, as does a non-null
            // original whose row has since been deleted.
            checkUnchanged(peptideDao.getById(updated.id)?.sanitized(), original?.sanitized())
            // The new timestamp is always above the original's, even if the clock is behind:
            // original 5000 with now 4000 gives 5001.
            savePeptide(updated.copy(
                lastModifiedMs = maxOf(System.currentTimeMillis(), (original?.lastModifiedMs ?: 0L) + 1)
            ))
        }
    }

    suspend fun deletePeptide(p: Peptide) {
        db.withTransaction {
            // If the row is already gone the check is skipped, but the delete is still queued for
            // sync.
            peptideDao.getById(p.id)?.let { checkUnchanged(it.sanitized(), p.sanitized()) }
            // Remove this peptide's shot history first (each delete syncs) so
            // no shot is ever orphaned when the peptide disappears.
            shotDao.getForPeptide(p.id).first().forEach { deleteShot(it) }
            peptideDao.delete(p)
            enqueue("peptides", p.id, null)
        }
    }

    /** Seeds starter peptides once, only if none are stored yet. */
    suspend fun seedDefaultsIfEmpty(defaults: List<Peptide>) {
        // The flag is set after the transaction even when peptides already existed, so seeding is
        // tried at most once per profile.
        if (prefs.getBoolean("defaults_seeded", false)) return
        db.withTransaction {
            if (peptideDao.getAll().first().isNotEmpty()) return@withTransaction
            defaults.forEach { peptide -> savePeptide(peptide) }
        }
        prefs.edit().putBoolean("defaults_seeded", true).apply()
    }

    /** Rewrites stored peptides that differ from their sanitized form. */
    suspend fun repairInvalidPeptides() {
        val peptides = peptideDao.getAll().first()
        val repaired = peptides.map { it.sanitized() }
        // List equality means nothing is written when every row is already sanitized.
        if (repaired == peptides) return
        // These rewrites are not queued with enqueue, so they create no pending sync writes.
        peptideDao.insertAll(repaired)
    }

    suspend fun saveShot(s: Shot) = saveRecord("shots", s) {
        shotDao.insert(s)
    }

    suspend fun saveEditedShot(updated: Shot, original: Shot) {
        db.withTransaction {
            // Unlike peptides, shots are compared as stored, without sanitizing.
            checkUnchanged(shotDao.getById(updated.id), original)
            // Runs after the unchanged check and before the save, so a shot can't be saved
            // pointing at a peptide that no longer exists.
            checkNotNull(peptideDao.getById(updated.peptideId)) {
                "The selected peptide was deleted. Choose an existing peptide before saving."
            }
            saveShot(updated.copy(
                lastModifiedMs = maxOf(System.currentTimeMillis(), original.lastModifiedMs + 1)
            ))
        }
    }

    suspend fun deleteShot(s: Shot) {
        db.withTransaction {
            shotDao.getById(s.id)?.let { checkUnchanged(it, s) }
            shotDao.delete(s)
            enqueue("shots", s.id, null)
        }
    }

    /**
     * The saves, and the sync writes each one queues, run inside this one outer transaction.
     */
    suspend fun importShots(shots: List<Shot>) = db.withTransaction {
        shots.forEach { saveShot(it) }
    }

    suspend fun saveWeight(w: WeightEntry) = saveRecord("weights", w) {
        weightDao.insert(w)
    }

    suspend fun deleteWeight(w: WeightEntry) {
        db.withTransaction {
            weightDao.getById(w.id)?.let { checkUnchanged(it, w) }
            weightDao.delete(w)
            enqueue("weights", w.id, null)
        }
    }

    suspend fun importWeights(entries: List<WeightEntry>) = db.withTransaction {
        entries.forEach { saveWeight(it) }
    }

    // Daily logs
    fun logsForToday() = logDao.getForDate(LocalDate.now().toString())
    /**
     * Takes the first emission of the flow and the first log in it, or null if there is none.
     */
    suspend fun getDailyLogForDate(date: String): DailyLog? = logDao.getForDate(date).first().firstOrNull()
    suspend fun saveDailyLog(l: DailyLog) = saveRecord("dailyLogs", l) {
        logDao.insert(l)
    }

    suspend fun deleteDailyLog(l: DailyLog) {
        db.withTransaction {
            logDao.getById(l.id)?.let { checkUnchanged(it, l) }
            logDao.delete(l)
            enqueue("dailyLogs", l.id, null)
        }
    }

    /**
     * Uses equals, so for data-class records any field difference, including lastModifiedMs,
     * counts as a change.
     */
    private fun checkUnchanged(current: Syncable?, original: Syncable?) {
        if (current != original) error(
            "This record changed or was deleted while you were editing. Your draft is still here; review the current record before retrying."
        )
    }

    /** Stores the legacy settings as the first settings record if none exists, then mirrors them to preferences. */
    suspend fun initializeSettings() {
        val settings = db.withTransaction {
            // An existing record wins; preferences are only read when the table has no settings
            // yet.
            db.pendingSyncDao().settings()?.let { return@withTransaction gson.fromJson(it.json, Settings::class.java) }
            val legacy = loadSettings()
            db.pendingSyncDao().saveSettings(
                TrackerSettingsRecord(json = gson.toJson(legacy))
            )
            legacy
        }
        // Preferences are updated only after the transaction has committed.
        mirrorSettings(settings!!)
    }

    private suspend fun <T : Syncable> saveRecord(collection: String, record: T, save: suspend () -> Unit) {
        // The payload is built outside the transaction; only the row write and the queue entry
        // share it.
        val json = BackupCodec.normalize(collection, gson.toJsonTree(record).asJsonObject).toString()
        db.withTransaction { save(); enqueue(collection, record.id, json) }
    }

    /**
     * Several changes to one record before a sync collapse into a single entry, because the key is
     * the same.
     */
    internal suspend fun enqueue(collection: String, id: String, json: String?) {
        val key = "$collection:$id"
        val existing = db.pendingSyncDao().get(key)
        val synced = db.syncBaselineDao().get(key)
        db.pendingSyncDao().upsert(
            PendingSyncWrite(
                key = key, collectionName = collection, recordId = id, payloadJson = json,
                generation = maxOf(System.currentTimeMillis(), (existing?.generation ?: 0L) + 1),
                expectedModifiedMs = if (existing != null) existing.expectedModifiedMs else synced?.lastSyncedModifiedMs,
                expectedJson = if (existing != null) existing.expectedJson else synced?.payloadJson,
                expectedExists = if (existing != null) existing.expectedExists else synced?.remoteExists
            )
        )
    }

    // Settings (stored in SharedPreferences as JSON)
    fun loadSettings(): Settings {
        val json = prefs.getString("settings_json", null)
        // A missing value gives defaults, and so does any parse error.
        val base = try {
            if (json == null) Settings() else {
                (gson.fromJson(json, Settings::class.java) ?: Settings()).withSanitizedInjectionSites()
            }
        } catch (e: Exception) { Settings() }
        // Without the legacy key the parsed settings are returned without writing anything.
        if (!prefs.contains("hidden_peptides")) return base
        // Migrate the legacy key into the settings, then remove it.
        val legacy = try {
            gson.fromJson(prefs.getString("hidden_peptides", null), Array<String>::class.java)
                ?.toList().orEmpty()
        } catch (e: Exception) { emptyList() }
        // Ids are trimmed, blanks dropped and duplicates removed: [" a", "b"] plus legacy ["a"]
        // gives ["a", "b"].
        val migrated = base.copy(
            hiddenPeptideIds = (base.hiddenPeptideIds + legacy)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
        )
        // Writing back also removes the legacy key, so this migration happens only once.
        mirrorSettings(migrated)
        return migrated
    }

    suspend fun saveSettings(s: Settings, expectedModifiedMs: Long? = null) {
        // A var lets the bumped copy leave the transaction lambda for mirroring.
        var saved = s
        db.withTransaction {
            val previous = db.pendingSyncDao().settings()
            val previousSettings = previous?.let {
                gson.fromJson(it.json, Settings::class.java)
            }
            // A missing record counts as timestamp 0, so a caller expecting 0 passes when no
            // settings are stored.
            if (expectedModifiedMs != null && (previousSettings?.lastModifiedMs ?: 0L) != expectedModifiedMs) {
                error("Settings changed while you were editing. Reopen the form to load the current settings, then retry.")
            }
            // Without an expected timestamp no check is made, and s keeps the lastModifiedMs it
            // came with.
            if (expectedModifiedMs != null) saved = s.copy(
                lastModifiedMs = maxOf(System.currentTimeMillis(), (previousSettings?.lastModifiedMs ?: 0L) + 1)
            )
            val json = BackupCodec.normalize(
                "settings",
                gson.toJsonTree(saved).asJsonObject
            ).toString()
            db.pendingSyncDao().saveSettings(
                TrackerSettingsRecord(json = json)
            )
            enqueue("settings", "main", json)
        }
        mirrorSettings(saved)
    }

    internal fun mirrorSettings(s: Settings) {
        // Also drops the legacy hidden_peptides key each time settings are mirrored.
        prefs.edit().putString("settings_json", gson.toJson(s.withSanitizedInjectionSites()))
            .remove("hidden_peptides").apply()
    }

    fun exportJson(peptides: List<Peptide>, shots: List<Shot>,
                   weights: List<WeightEntry>, logs: List<DailyLog>,
                   settings: Settings): String =
        gson.toJson(TrackerBackup(peptides, shots, weights, logs, settings.withSanitizedInjectionSites()))

    suspend fun importJson(json: String): Result<Unit> = try {
        // Parsing runs before the transaction, so a malformed backup throws before any row
        // changes.
        val backup = BackupCodec.parse(json)
        db.withTransaction {
            (peptideDao.getAll().first().map { "peptides" to it.id } +
                shotDao.getAll().first().map { "shots" to it.id } +
                weightDao.getAll().first().map { "weights" to it.id } +
                logDao.getAll().first().map { "dailyLogs" to it.id })
                .forEach { (collection, id) -> enqueue(collection, id, null) }
            // These bulk deletes queue nothing themselves; the loop above already did.
            peptideDao.deleteAll()
            shotDao.deleteAll()
            weightDao.deleteAll()
            logDao.deleteAll()
            backup.peptides.forEach { savePeptide(it) }
            backup.shots.forEach { saveShot(it) }
            backup.weights.forEach { saveWeight(it) }
            backup.dailyLogs.forEach { saveDailyLog(it) }
            // Unlike saveSettings, this JSON is not passed through BackupCodec.normalize before
            // being stored and queued.
            val backupJson = gson.toJson(backup.settings.withSanitizedInjectionSites())
            db.pendingSyncDao().saveSettings(
                TrackerSettingsRecord(json = backupJson)
            )
            enqueue("settings", "main", backupJson)
        }
        mirrorSettings(backup.settings)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Deleting through deleteShot queues a sync delete for each shot, which deleteAll would not
     * do.
     */
    suspend fun deleteAllShots() = db.withTransaction {
        shotDao.getAll().first().forEach { deleteShot(it) }
    }
    suspend fun deleteAllWeights() = db.withTransaction {
        weightDao.getAll().first().forEach { deleteWeight(it) }
    }
    suspend fun deleteAllDailyLogs() = db.withTransaction {
        logDao.getAll().first().forEach { deleteDailyLog(it) }
    }
    /**
     * All three clears share one transaction, so a failure rolls back every deletion.
     */
    suspend fun deleteAllTracking() = db.withTransaction {
        deleteAllShots()
        deleteAllWeights()
        deleteAllDailyLogs()
    }

    /** A single transaction-consistent full snapshot for cloud upload. */
    suspend fun exportSnapshot(): String = db.withTransaction {
        exportJson(peptideDao.getAll().first(), shotDao.getAll().first(),
            weightDao.getAll().first(), logDao.getAll().first(),
            db.pendingSyncDao().settings()?.let { gson.fromJson(it.json, Settings::class.java) } ?: loadSettings())
    }

    // Peptide display order (separate from the data list)
    fun getPeptideOrder(): List<String> {
        val json = prefs.getString("peptide_order", null) ?: return emptyList()
        // A missing key or malformed JSON both give an empty order.
        return try { gson.fromJson(json, Array<String>::class.java).toList() } catch (e: Exception) { emptyList() }
    }

    fun savePeptideOrder(order: List<String>) {
        prefs.edit().putString("peptide_order", gson.toJson(order)).apply()
    }

    /** Default order for the two built-in peptides; custom ones keep their relative order. */
    fun defaultPeptideOrder(peptides: List<Peptide>): List<String> {
        val builtIn = DEFAULT_ORDER
        // Built-in ids always come first, even if absent from the list: [reta, x, tirz, y] gives
        // [tirz, reta, x, y].
        return builtIn + peptides.filter { it.id !in builtIn }.map { it.id }
    }
}
