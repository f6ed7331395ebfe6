/*
 * Turns a Firestore query snapshot into per-record reconciliation: each added or modified change
 * names a collection and record id, which are checked before the remote copy is read and
 * reconciled.
 */
package com.GQ.PineapplePeps.data.repository

import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.QuerySnapshot

// Reconciles every non-removed change in the snapshot with the remote record it points to.
internal suspend fun ProfileSyncEngine.applySnapshot(snapshot: QuerySnapshot) {
    snapshot.documentChanges
        .filter { it.type != DocumentChange.Type.REMOVED }
        .forEach { change ->
            val collection = change.document.getString("collection") ?: return@forEach
            val id = change.document.getString("recordId") ?: return@forEach
            // Only the engine's collections, plus "settings", are reconciled.
            if (collection !in collections && collection != "settings") return@forEach
            // Firestore ids cannot contain '/', since a slash would split the id into further path
            // segments.
            if (id.isBlank() || '/' in id) return@forEach
            reconcile(collection, id, readRemote(collection, id))
        }
}
