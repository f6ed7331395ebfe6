/*
 * Keeps a local Room database and a per-user Firestore tree in two-way sync for four record
 * collections plus one settings document. Local edits wait as pending writes, and flush sends each
 * one in a Firestore transaction that first checks the server still holds the version the write
 * expected; deletes become tombstone documents. Snapshot listeners and syncNow read server state
 * and pass each record through reconcile, which weighs the local row, the stored baseline and any
 * pending write to adopt the remote copy, queue the local one or raise a conflict. One mutex
 * serializes flushes, reconciles and conflict resolutions, and a conflated channel wakes the flush
 * loop started by start.
 */
package com.GQ.PineapplePeps.data.repository

import androidx.room.withTransaction
import com.GQ.PineapplePeps.data.model.DailyLog
import com.GQ.PineapplePeps.data.model.PendingSyncWrite
import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.SyncBaseline
import com.GQ.PineapplePeps.data.model.TrackerSettingsRecord
import com.GQ.PineapplePeps.data.model.WeightEntry
import com.GQ.PineapplePeps.data.model.sanitized
import com.GQ.PineapplePeps.util.DefaultPeptides
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

class ProfileSyncEngine(internal val repo: TrackerRepository, private val uid: String) {
    /**
     * base is the users/uid document; every collection, tombstone and the settings document live
     * under it.
     */
    internal val db = repo.db; private val gson = BackupCodec.gson; private val firestore = FirebaseFirestore.getInstance()
    private val base = firestore.collection("users").document(uid)
    /**
     * SupervisorJob keeps one failed child from cancelling the flush loop or the other launched
     * work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * CONFLATED keeps at most one waiting signal, so a burst of trySend calls before the loop
     * receives produces a single flush.
     */
    private val mutex = Mutex(); internal val requests = Channel<Unit>(Channel.CONFLATED); private val listeners = mutableListOf<ListenerRegistration>()
    /**
     * Holds at most one conflict per "collection:id" key; while a key is listed, flush skips its
     * pending write.
     */
    private val conflicts = MutableStateFlow<List<PendingConflict>>(emptyList())
    val pendingConflicts: StateFlow<List<PendingConflict>> = conflicts
    internal val statusState = MutableStateFlow(TrackerSyncStatus())
    val status: StateFlow<TrackerSyncStatus> = statusState
    internal val collections = listOf("peptides", "shots", "weights", "dailyLogs")
    /**
     * Names whose first full snapshot has been reconciled; later listener snapshots for them only
     * handle documentChanges.
     */
    private val initializedCollections = mutableSetOf<String>()

    /**
     * json is null when the record is absent or tombstoned; modified is lastModifiedMs, or 0 when
     * missing; deleted is true only when a tombstone exists.
     */
    internal data class Remote(val json: String?, val modified: Long = 0, val deleted: Boolean = false)

    fun start() {
        scope.launch {
            // Mirrors the pending-write count into status; a count of 0 also clears syncing, while
            // a nonzero count leaves syncing as it was.
            repo.pendingWriteCount.collect { statusState.update { s ->
                s.copy(pending = it, syncing = if (it == 0) false else s.syncing)
            } }
        }
        scope.launch {
            // Flush on every request, and at least every 30 seconds.
            while (isActive) {
                // A timeout yields null and a received signal yields Unit; flush runs either way.
                withTimeoutOrNull(30_000) { requests.receive() }
                // CancellationException is rethrown so scope cancellation ends the loop; other
                // failures only mark status, and the loop retries on the next wake or timeout.
                try { mutex.withLock { flush() } }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) { statusState.update { it.copy(syncing = false, error = "Saved on this device. Sync will retry: ${e.message ?: "connection unavailable"}") } }
            }
        }
        // Snapshots served from cache or carrying unconfirmed local writes are ignored, so only
        // server-confirmed states reach reconcile.
        collections.forEach { name ->
            listeners += base.collection(name).addSnapshotListener { snap, e ->
                if (e != null) statusState.update { it.copy(error = e.message) }
                else if (snap != null && !snap.metadata.isFromCache && !snap.metadata.hasPendingWrites()) launchChecked { reconcileCollection(name, snap) }
            }
        }
        // The snapshot itself is not used: readRemote re-reads the document with its tombstone so
        // a deleted settings record is seen as deleted.
        listeners += base.collection("meta").document("settings").addSnapshotListener { snap, e ->
            if (e != null) statusState.update { it.copy(error = e.message) }
            else if (snap != null && !snap.metadata.isFromCache && !snap.metadata.hasPendingWrites()) launchChecked { reconcile("settings", "main", readRemote("settings", "main")) }
        }
        listeners += base.collection("tombstones").addSnapshotListener { snap, e ->
            if (e != null) statusState.update { it.copy(error = e.message) }
            else if (snap != null && !snap.metadata.isFromCache && !snap.metadata.hasPendingWrites()) launchChecked {
                // Every document in the tombstone snapshot is reconciled as a deletion, not only
                // changed ones; entries lacking collection or recordId are skipped.
                snap.documents.forEach { doc ->
                    val name = doc.getString("collection") ?: return@forEach; val id = doc.getString("recordId") ?: return@forEach
                    reconcile(name, id, Remote(null, doc.getLong("lastModifiedMs") ?: 0, true))
                }
            }
        }
    }

    /**
     * Runs block under the mutex, then signals the flush loop so writes queued by reconcile go out
     * without waiting up to 30 seconds.
     */
    private fun launchChecked(block: suspend () -> Unit) {
        scope.launch {
            try { mutex.withLock { block() }; requests.trySend(Unit) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { statusState.update { it.copy(error = "Sync needs attention: ${e.message}") } }
        }
    }
    /**
     * After stop, start launches nothing because the scope is cancelled, and trySend on the closed
     * channel fails quietly.
     */
    fun stop() { listeners.forEach { it.remove() }; listeners.clear(); scope.cancel(); requests.close() }
    fun requestSync() { requests.trySend(Unit) }

    /**
     * Full pass from the server, bypassing the cache: every collection with full set, then
     * settings, then a flush; returns the writes pushed. Holding the mutex throughout makes
     * listener reconciles and the loop's flush wait; failures update status and are rethrown.
     */
    suspend fun syncNow(): Int = mutex.withLock {
        try {
            collections.forEach { name -> reconcileCollection(name, base.collection(name).get(Source.SERVER).await(), full = true) }
            reconcile("settings", "main", readRemote("settings", "main"))
            val pushed = flush(); statusState.update { it.copy(error = null) }; pushed
        } catch (e: Exception) { statusState.update { it.copy(syncing = false, error = "Saved locally. Sync will retry: ${e.message}") }; throw e }
    }

    // A tombstone means the record was deleted from the synced account.
    private fun remote(collection: String, doc: DocumentSnapshot, tombstone: DocumentSnapshot): Remote =
        if (tombstone.exists()) Remote(null, tombstone.getLong("lastModifiedMs") ?: 0, true)
        else documentJson(collection, doc).let { Remote(it, modified(it)) }

    /**
     * Reads the record and its tombstone in one transaction so both reflect the same moment; a
     * tombstone outranks a still-present document.
     */
    internal suspend fun readRemote(collection: String, id: String): Remote =
        firestore.runTransaction { tx ->
            remote(collection, tx.get(reference(collection, id)), tx.get(tombstone(collection, id)))
        }.await()

    /**
     * Each document is re-read through readRemote rather than taken from the snapshot. On a full
     * pass, records present locally or in a baseline but absent from the snapshot are also
     * checked, so remote deletions without a document are caught.
     */
    internal suspend fun reconcileCollection(name: String, snapshot: QuerySnapshot, full: Boolean = false) {
        val remoteIds = snapshot.documents.mapTo(mutableSetOf()) { it.id }
        // The first snapshot for a name is handled in full even from a listener; e.g. the first
        // "shots" snapshot reconciles all documents, later ones only the changed ones.
        val processFull = full || name !in initializedCollections
        val documents = if (processFull) snapshot.documents else snapshot.documentChanges.map { it.document }
        documents.forEach { reconcile(name, it.id, readRemote(name, it.id)) }
        if (!processFull) return
        // Defaults are seeded only when a full pass finds peptides empty both on the server and
        // locally.
        if (name == "peptides" && remoteIds.isEmpty() && localRecords(name).isEmpty()) repo.seedDefaultsIfEmpty(DefaultPeptides.all)
        // Records known locally or by baseline but missing remotely are checked one by one.
        val localIds = localRecords(name).keys + db.syncBaselineDao().getAll()
            .filter { it.key.startsWith("$name:") }.map { it.key.substringAfter(':') }
        (localIds - remoteIds).forEach { reconcile(name, it, readRemote(name, it)) }
        // Marked only after the whole pass succeeds; an exception earlier leaves the next snapshot
        // to do a full pass again.
        initializedCollections += name
    }
    /**
     * Serializes rows the same way as localJson, peptides via sanitized, so ids and payloads
     * compare consistently; any other name reads the settings record under key "main".
     */
    private suspend fun localRecords(name: String) = when (name) {
        "shots" -> db.shotDao().getAll().first().associate { it.id to gson.toJson(it) }
        "peptides" -> db.peptideDao().getAll().first().associate { it.id to gson.toJson(it.sanitized()) }
        "weights" -> db.weightDao().getAll().first().associate { it.id to gson.toJson(it) }
        "dailyLogs" -> db.dailyLogDao().getAll().first().associate { it.id to gson.toJson(it) }
        else -> db.pendingSyncDao().settings()?.let { mapOf("main" to it.json) } ?: emptyMap()
    }

    /**
     * All reads and writes for one key run in one Room transaction. Without a pending write, the
     * baseline guides the choice; with one, the write is checked against the remote state.
     */
    internal suspend fun reconcile(name: String, id: String, remote: Remote) {
        db.withTransaction {
            val key = "$name:$id"
            val write = db.pendingSyncDao().get(key)
            val baseline = db.syncBaselineDao().get(key)
            val local = localJson(name, id)
            val localChanged = SyncPolicy.localChanged(local != null, local, baseline)
            when {
                write == null -> {
                    // A local edit that already matches a remote still at the baseline needs no
                    // upload: adopt the remote and refresh the baseline.
                    if (localChanged && SyncPolicy.samePayload(local, remote.json, local != null) &&
                        SyncPolicy.remoteAtBaseline(remote.modified, remote.deleted, baseline)) {
                        saveRemote(name, id, remote); return@withTransaction
                    }
                    baseline?.let {
                        // KEEP_LOCAL still applies a remote absence or deletion to the local row;
                        // CONFLICT first queues the local version so the conflict carries a
                        // pending write with a generation.
                        when (SyncPolicy.remoteChange(localChanged, remote.modified, remote.deleted, it)) {
                            SyncPolicy.RemoteDecision.KEEP_LOCAL ->
                                if (remote.json == null || remote.deleted) saveRemote(name, id, remote)
                            SyncPolicy.RemoteDecision.REMOTE_WINS -> saveRemote(name, id, remote)
                            SyncPolicy.RemoteDecision.REMOTE_DELETE -> saveRemote(name, id, remote)
                            SyncPolicy.RemoteDecision.CONFLICT -> addConflict(queueLocal(name, id, local), remote)
                            SyncPolicy.RemoteDecision.UNCHANGED -> return@withTransaction
                        }
                        return@withTransaction
                    }
                    // No baseline yet: with nothing local, the remote is adopted, and an absent
                    // remote still records a baseline with remoteExists false.
                    if (local == null) { saveRemote(name, id, remote); return@withTransaction }
                    if (SyncPolicy.samePayload(local, remote.json)) { saveRemote(name, id, remote); return@withTransaction }
                    // For settings and shots the local copy is queued with no conflict; with no
                    // baseline its expected fields are null, and flush's matchesExpected check
                    // decides whether it can be written.
                    if (name == "settings" || name == "shots") {
                        queueLocal(name, id, local)
                        return@withTransaction
                    }
                    // Other collections queue silently when the local change has a lastModifiedMs
                    // or SyncPolicy says no conflict is needed; otherwise the user is asked.
                    val localModified = modified(local)
                    if (localChanged && (!SyncPolicy.bootstrapDecisionNeedsConflict(local, remote.json) ||
                            localModified > 0L)) {
                        queueLocal(name, id, local)
                    }
                    else addConflict(queueLocal(name, id, local), remote)
                }
                else -> {
                    // The server already holds what this write would send, so only that generation
                    // is dropped and the remote becomes the baseline.
                    if (SyncPolicy.samePayload(write.payloadJson, remote.json, write.payloadJson != null)) {
                        db.pendingSyncDao().deleteGeneration(key, write.generation); saveRemote(name, id, remote); return@withTransaction
                    }
                    // A remote deletion against a pending edit becomes a conflict; a pending
                    // delete is left, and flush sees the tombstone and treats it as done.
                    if (remote.deleted) {
                        if (write.payloadJson != null) addConflict(write, remote)
                        return@withTransaction
                    }
                    when (name) {
                        "shots", "settings" -> if (!SyncPolicy.matchesExpected(write, remote.json, remote.modified, remote.deleted)) addConflict(write, remote)
                        else -> {
                            // Other collections skip when the remote still equals the baseline
                            // payload, since the pending write can then overwrite it safely.
                            val base = baseline?.payloadJson
                            if (SyncPolicy.samePayload(base, remote.json, base != null)) return@withTransaction
                            if (SyncPolicy.writeNeedsConflict(base, write.payloadJson, remote.json, baseline, remote.modified))
                                addConflict(write, remote)
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends pending writes one at a time and returns how many completed; a non-Changed exception
     * aborts the remaining items and propagates.
     */
    private suspend fun flush(): Int {
        statusState.update { it.copy(syncing = true) }; var synced = 0
        db.pendingSyncDao().getAll().forEach { item ->
            coroutineContext.ensureActive()
            if (conflicts.value.any { "${it.collection}:${it.id}" == item.key }) return@forEach
            try {
                val remote = firestore.runTransaction { tx ->
                    val ref = reference(item.collectionName, item.recordId); val tombstone = tombstone(item.collectionName, item.recordId)
                    val doc = tx.get(ref)
                    val tombDoc = tx.get(tombstone)
                    val beforeDeleted = tombDoc.exists()
                    val current = remote(item.collectionName, doc, tombDoc)
                    // Already applied on the server, either the same payload or an existing
                    // tombstone for a delete, so nothing is written.
                    if ((item.payloadJson != null && SyncPolicy.samePayload(item.payloadJson, current.json, true)) ||
                        (item.payloadJson == null && current.json == null && current.deleted)) return@runTransaction current
                    // Write only if the server still holds the version this write was based on.
                    if (!SyncPolicy.matchesExpected(item, current.json, current.modified, beforeDeleted)) throw Changed(current)
                    // The new version exceeds both the server's and the payload's stamps even
                    // under clock skew; e.g. now 1000, server 1500, payload 1200 gives 1501.
                    val version = maxOf(System.currentTimeMillis(), current.modified + 1, modified(item.payloadJson) + 1)
                    if (item.payloadJson == null) {
                        // Deletes leave a tombstone carrying the version so other devices
                        // reconcile the removal.
                        tx.delete(ref); tx.set(tombstone, mapOf("collection" to item.collectionName, "recordId" to item.recordId, "lastModifiedMs" to version))
                        Remote(null, version, true)
                    } else {
                        // The sent payload carries the new version as lastModifiedMs, and any
                        // tombstone for the record is removed.
                        val payload = JsonParser.parseString(item.payloadJson).asJsonObject.apply { addProperty("lastModifiedMs", version) }
                        val map = gson.fromJson(payload, Map::class.java) as Map<String, Any?>
                        tx.set(ref, map); tx.delete(tombstone); Remote(payload.toString(), version)
                    }
                }.await()
                db.withTransaction {
                    val current = db.pendingSyncDao().get(item.key)
                    // Generation unchanged means no edit happened during sending: drop the write
                    // and record what was sent as the baseline. If the write vanished meanwhile,
                    // nothing local changes.
                    if (current?.generation == item.generation) {
                        db.pendingSyncDao().deleteGeneration(item.key, item.generation); saveRemote(item.collectionName, item.recordId, remote); return@withTransaction
                    }
                    // The record was edited again while sending: keep the newer edit, rebased on what was sent.
                    if (current != null) {
                        // The baseline and the newer write's expected fields point at what was
                        // sent, so the next flush passes the matchesExpected check.
                        db.syncBaselineDao().upsert(SyncBaseline(item.key, remote.modified, remote.json, remote.json != null))
                        db.pendingSyncDao().upsert(current.copy(
                            expectedModifiedMs = remote.modified,
                            expectedJson = remote.json,
                            expectedExists = remote.json != null
                        ))
                    }
                }
                synced++
            } catch (e: Exception) {
                // Changed can arrive wrapped by the transaction or await, so the cause chain is
                // searched; the record becomes a conflict and flush moves on.
                val changed = generateSequence<Throwable>(e) { it.cause }.filterIsInstance<Changed>().firstOrNull() ?: throw e
                addConflict(item, changed.remote)
            }
        }
        // The flush loop's "Saved on this device." error is cleared only when at least one write
        // succeeded; other errors stay.
        statusState.update { it.copy(syncing = false, pending = db.pendingSyncDao().getAll().size,
            error = if (synced > 0) it.error?.takeUnless { error -> error.startsWith("Saved on this device.") } else it.error) }
        return synced
    }

    /**
     * Uses the same serialization as localRecords; returns null when the row is absent.
     */
    internal suspend fun localJson(name: String, id: String): String? = when (name) {
        "peptides" -> db.peptideDao().getById(id)?.let { gson.toJson(it.sanitized()) }
        "shots" -> db.shotDao().getById(id)?.let { gson.toJson(it) }
        "weights" -> db.weightDao().getById(id)?.let { gson.toJson(it) }
        "dailyLogs" -> db.dailyLogDao().getById(id)?.let { gson.toJson(it) }
        else -> db.pendingSyncDao().settings()?.json
    }

    /**
     * A null json deletes the local row, except settings, which are never deleted locally. The
     * baseline is always refreshed with the remote stamp and existence.
     */
    internal suspend fun saveRemote(name: String, id: String, remote: Remote) {
        val json = remote.json
        when (name) {
            "peptides" -> if (json == null) db.peptideDao().deleteById(id) else db.peptideDao().insert(gson.fromJson(json, Peptide::class.java))
            "shots" -> if (json == null) db.shotDao().deleteById(id) else db.shotDao().insert(gson.fromJson(json, Shot::class.java))
            "weights" -> if (json == null) db.weightDao().deleteById(id) else db.weightDao().insert(gson.fromJson(json, WeightEntry::class.java))
            "dailyLogs" -> if (json == null) db.dailyLogDao().deleteById(id) else db.dailyLogDao().insert(gson.fromJson(json, DailyLog::class.java))
            "settings" -> if (json != null) db.pendingSyncDao().saveSettings(TrackerSettingsRecord(json = json))
        }
        db.syncBaselineDao().upsert(SyncBaseline("$name:$id", remote.modified, json, json != null))
    }
    /**
     * Each call takes a new generation so flush can detect edits made while sending; expected
     * fields come from the baseline, and the upsert replaces any earlier write for the key.
     */
    private suspend fun queueLocal(name: String, id: String, local: String?): PendingSyncWrite = db.syncBaselineDao().get("$name:$id").let { baseline ->
        PendingSyncWrite("$name:$id", name, id, local, SyncPolicy.newGeneration(), baseline?.lastSyncedModifiedMs, baseline?.payloadJson, baseline?.remoteExists) }.also { db.pendingSyncDao().upsert(it) }

    /**
     * Absent documents give null; record collections get the document id added as "id", while
     * settings keep only their fields before normalization.
     */
    private fun documentJson(collection: String, doc: DocumentSnapshot): String? =
        if (!doc.exists()) null else gson.toJsonTree(doc.data).asJsonObject.apply {
            if (collection != "settings") addProperty("id", doc.id)
        }.let { BackupCodec.normalize(collection, it).toString() }

    /**
     * Returns 0 for null json or a payload without lastModifiedMs.
     */
    internal fun modified(json: String?) = json?.let { JsonParser.parseString(it).asJsonObject.get("lastModifiedMs")?.asLong } ?: 0L
    /**
     * Thrown inside the Firestore transaction to abort it and carry the server state out to flush.
     */
    internal class Changed(val remote: Remote) : Exception()
    private fun reference(collection: String, id: String) = if (collection == "settings") base.collection("meta").document("settings") else base.collection(collection).document(id)
    /**
     * Tombstone ids are "collection:id", matching the keys used locally.
     */
    private fun tombstone(collection: String, id: String) = base.collection("tombstones").document("$collection:$id")

    internal fun removeConflict(key: String) { conflicts.update { it.filterNot { conflict -> "${conflict.collection}:${conflict.id}" == key } } }
    /**
     * Builds a conflict showing both versions, with fixed text for either deletion, and a resolver
     * that runs under the mutex and then wakes the flush loop.
     */
    internal fun addConflict(write: PendingSyncWrite, remote: Remote) {
        val conflict = PendingConflict(
            write.collectionName, write.recordId, write.payloadJson ?: "Deleted on this device",
            remote.json ?: "Deleted from the synced account",
            { keepLocal -> mutex.withLock {
                // Current server and pending states are re-read before resolving; if the pending
                // write is gone, the conflict is simply removed.
                val currentRemote = readRemote(write.collectionName, write.recordId)
                val current = db.pendingSyncDao().get(write.key)
                if (current != null) {
                    // Resolve only against the versions the user actually reviewed.
                    if (current.generation != write.generation ||
                        !SyncPolicy.samePayload(currentRemote.json, remote.json) ||
                        currentRemote.modified != remote.modified) {
                        // The listed conflict is replaced with the fresh versions, and the
                        // exception reaches the caller of the resolver.
                        addConflict(current, currentRemote)
                        throw IllegalStateException("This record changed again. Review the updated versions.")
                    }
                    db.withTransaction { resolveConflict(keepLocal, current, currentRemote) }
                }
                removeConflict(write.key)
            }; requests.trySend(Unit) }
        )
        // Replaces any existing conflict for the same key, so each record appears once.
        conflicts.update { current ->
            current.filterNot { "${it.collection}:${it.id}" == write.key } + conflict
        }
    }

    /**
     * Runs inside the caller's Room transaction. Keeping local rebases the write's expected fields
     * on the current remote so the next flush may overwrite it; otherwise the write is dropped and
     * the remote adopted.
     */
    private suspend fun resolveConflict(keepLocal: Boolean, write: PendingSyncWrite, remote: Remote) {
        if (keepLocal) {
            db.pendingSyncDao().upsert(write.copy(
                expectedModifiedMs = remote.modified,
                expectedJson = remote.json,
                expectedExists = remote.json != null
            ))
        } else {
            db.pendingSyncDao().deleteGeneration(write.key, write.generation)
            saveRemote(write.collectionName, write.recordId, remote)
        }
    }

}
