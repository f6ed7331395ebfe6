// Stand-in for Cloud Firestore's Transaction (firebase-firestore is not served): reads the
// in-memory documents and collects writes that FirebaseFirestore.runTransaction applies together.
package com.google.firebase.firestore

class Transaction internal constructor(
    private val firestore: FirebaseFirestore,
    private val writes: MutableMap<String, Map<String, Any?>?>
) {
    fun interface Function<T> {
        fun apply(transaction: Transaction): T
    }

    fun get(documentRef: DocumentReference) = DocumentSnapshot(documentRef, firestore.read(documentRef.path))

    fun set(documentRef: DocumentReference, data: Any) = apply { writes[documentRef.path] = toFirestoreMap(data) }

    fun delete(documentRef: DocumentReference) = apply { writes[documentRef.path] = null }
}
