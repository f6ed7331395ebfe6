package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.db.SyncBaselineDao
import com.GQ.PineapplePeps.data.model.SyncBaseline
import com.GQ.PineapplePeps.data.model.Syncable
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

/**
 * Generic sync engine for a single Firestore collection.
 *
 * **On write (push):**
 *   Writes the item to the cloud. On success, updates the syncBaseline.
 *
 * **On change (listen):**
 *   Compares cloudValue vs localValue vs syncBaseline:
 *   - localValue modified, cloudValue not → nothing to do.
 *   - cloudValue modified, localValue not → Auto: pull cloud to local.
 *   - Both modified → open "Conflict Modal" (caller presents the UI and
 *     calls resolve() with the chosen side).
 */
class FirestoreCollectionSync<T : Syncable>(
    private val uid: String,
    private val collectionName: String,
    private val clazz: Class<T>,
    private val syncBaselineDao: SyncBaselineDao,
    private val getLocal: suspend (String) -> T?,
    private val saveLocal: suspend (T) -> Unit,
    private val deleteLocalById: suspend (String) -> Unit,
    private val onConflict: (PendingConflict) -> Unit
) {
    private val firestore = FirebaseFirestore.getInstance()
    private val gson = Gson()
    private val changeLock = Mutex()

    /**
     * Items live under users/{uid}/{collectionName}.
     */
    private val collection get() =
        firestore.collection("users").document(uid).collection(collectionName)

    // ── Push ─────────────────────────────────────────────────────────────────
    // Syncs to cloud and updates baseline.

    /** Push an item to cloud. Updates syncBaseline on success.
     *
     * Uses `set`, which creates the document if it does not exist yet.
     */
    suspend fun push(item: T) {
        // Round-trip through JSON into a plain Map so Firestore receives ordinary fields; Gson
        // reads every JSON number back as Double.
        @Suppress("UNCHECKED_CAST")
        val map = gson.fromJson(gson.toJson(item), Map::class.java) as Map<String, Any?>

        // The baseline is written only after the cloud write completes, so if set throws, the item
        // still counts as locally modified on the next comparison.
        collection.document(item.id).set(map).await()

        syncBaselineDao.upsert(
            SyncBaseline(
                key = "$collectionName:${item.id}",
                lastSyncedModifiedMs = item.lastModifiedMs
            )
        )
    }

    /** Push a deletion to cloud. Removes from baseline on success. */
    suspend fun pushDelete(id: String) {
        collection.document(id).delete().await()
        // The baseline is removed only after the cloud delete succeeds.
        syncBaselineDao.delete("$collectionName:$id")
    }

    // ── Listener ─────────────────────────────────────────────────────────────
    // Watches for cloud changes and applies triangle-logic for each change.

    /**
     * Attach a real-time cloud listener. Apply triangle-logic for every change.
     * The returned [ListenerRegistration] must be stored and removed when no longer needed.
     */
    fun listen(): ListenerRegistration {
        return collection.addSnapshotListener { snapshot, e ->
            if (e != null || snapshot == null) return@addSnapshotListener
            for (change in snapshot.documentChanges) {
                val docId = change.document.id
                // Each change runs in its own coroutine; it takes the lock before its first
                // suspension, so changes are applied one at a time in the order they arrive.
                CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
                    changeLock.withLock { when (change.type) {
                        DocumentChange.Type.REMOVED -> {
                            // A cloud removal deletes the local copy without checking the
                            // baseline, even if local edits are newer.
                            deleteLocalById(docId)
                            syncBaselineDao.delete("$collectionName:$docId")
                        }
                        else -> {
                            val cloudValue = gson.fromJson(
                                gson.toJson(change.document.data), clazz
                            )
                            handleRemoteChange(cloudValue)
                        }
                    } }
                }
            }
        }
    }

    // ── Triangle Logic ────────────────────────────────────────────────────────

    private suspend fun handleRemoteChange(cloudValue: T) {
        // This key format must match the one in push and pushDelete, or baselines are never found.
        val key = "$collectionName:${cloudValue.id}"
        val baseline = syncBaselineDao.get(key)
        val localValue = getLocal(cloudValue.id)

        // Case: item doesn't exist locally → pull cloud
        if (localValue == null) {
            saveLocal(cloudValue)
            syncBaselineDao.upsert(
                SyncBaseline(key, cloudValue.lastModifiedMs)
            )
            return
        }

        // With no baseline, the newer timestamp wins, and a tie keeps the local value.
        if (baseline == null) {
            // First time we see this item: use whichever is newer as the baseline
            if (cloudValue.lastModifiedMs > localValue.lastModifiedMs) {
                saveLocal(cloudValue)
            }
            // Either way, set the baseline to the newer timestamp
            syncBaselineDao.upsert(
                SyncBaseline(key, maxOf(cloudValue.lastModifiedMs, localValue.lastModifiedMs))
            )
            return
        }

        // Both sides are compared against the last synced timestamp. For example, with a baseline
        // of 100, a local value of 150 and a cloud value of 100, only local counts as modified.
        val localModified = localValue.lastModifiedMs > baseline.lastSyncedModifiedMs
        val cloudModified = cloudValue.lastModifiedMs > baseline.lastSyncedModifiedMs

        // If neither side is modified, no branch matches and nothing is written.
        when {
            // Only cloud changed → pull to local
            !localModified && cloudModified -> {
                saveLocal(cloudValue)
                syncBaselineDao.upsert(SyncBaseline(key, cloudValue.lastModifiedMs))
            }
            // Only local changed → nothing to do
            localModified && !cloudModified -> {
            }
            // Both changed → conflict inbox
            localModified && cloudModified -> {
                // Equality uses the equals of T, so converged edits only skip the prompt if T
                // compares by content.
                if (localValue == cloudValue) {
                    // They converged to the same value — just update the baseline
                    syncBaselineDao.upsert(
                        SyncBaseline(key, maxOf(localValue.lastModifiedMs, cloudValue.lastModifiedMs))
                    )
                } else {
                    // Notify the UI so the user can choose
                    onConflict(
                        PendingConflict(
                            collection = collectionName,
                            id = cloudValue.id,
                            localSummary = localValue.toString(),
                            remoteSummary = cloudValue.toString(),
                            onResolve = { useLocal ->
                                // Save the chosen side locally, then push it to cloud
                                val chosen = if (useLocal) localValue else cloudValue
                                saveLocal(chosen)
                                push(chosen)
                            }
                        )
                    )
                }
            }
            // Neither changed → ignore
        }
    }
}
