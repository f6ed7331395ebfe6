// Stand-in for Cloud Firestore's snapshots (firebase-firestore is not served): DocumentSnapshot,
// QuerySnapshot, DocumentChange and SnapshotMetadata over the in-memory documents. This
// replacement is its own server, so no snapshot comes from a cache or has pending writes.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {
    val id get() = reference.id
    val metadata = SnapshotMetadata()

    fun exists() = data != null

    fun getString(field: String) = data?.get(field) as? String

    fun getLong(field: String) = (data?.get(field) as? Number)?.toLong()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>, val documentChanges: List<DocumentChange>) {
    val metadata = SnapshotMetadata()
}

class DocumentChange internal constructor(val type: Type, val document: DocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

class SnapshotMetadata internal constructor() {
    val isFromCache = false

    fun hasPendingWrites() = false
}
