// Stand-in for Cloud Firestore's CollectionReference and DocumentReference (firebase-firestore is
// not served): paths into the in-memory documents of FirebaseFirestore, with reads, writes and
// snapshot listeners. Objects are stored as maps of their properties, as Firestore stores them.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import java.util.UUID

class CollectionReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {
    val id get() = path.substringAfterLast('/')

    fun document() = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")

    fun get(source: Source): Task<QuerySnapshot> = firestore.task { snapshot(emptyMap()) }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val registration = firestore.listen(path) { before -> listener.onEvent(snapshot(before), null) }
        listener.onEvent(snapshot(emptyMap()), null)
        return registration
    }

    /** The collection now; the paths in before changed (mapped to their data before), or all documents were added when it is empty. */
    private fun snapshot(before: Map<String, Map<String, Any?>?>): QuerySnapshot {
        val docs = firestore.readCollection(path).map { (docPath, data) -> DocumentSnapshot(DocumentReference(firestore, docPath), data) }
        val changes = if (before.isEmpty()) docs.map { DocumentChange(DocumentChange.Type.ADDED, it) }
        else before.map { (docPath, old) ->
            val now = docs.firstOrNull { it.reference.path == docPath }
            when {
                now == null -> DocumentChange(DocumentChange.Type.REMOVED, DocumentSnapshot(DocumentReference(firestore, docPath), old))
                old == null -> DocumentChange(DocumentChange.Type.ADDED, now)
                else -> DocumentChange(DocumentChange.Type.MODIFIED, now)
            }
        }
        return QuerySnapshot(docs, changes)
    }
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    val id get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(firestore, "$path/$collectionPath")

    fun set(data: Any): Task<Void?> = firestore.task { firestore.commit { it[path] = toFirestoreMap(data) }; null }

    fun delete(): Task<Void?> = firestore.task { firestore.commit { it[path] = null }; null }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val registration = firestore.listen(path) { listener.onEvent(DocumentSnapshot(this, firestore.read(path)), null) }
        listener.onEvent(DocumentSnapshot(this, firestore.read(path)), null)
        return registration
    }
}

/** A map of the value's properties, nested objects and lists included, as Firestore stores an object. */
internal fun toFirestoreMap(data: Any): Map<String, Any?> = @Suppress("UNCHECKED_CAST") (toFirestoreValue(data) as Map<String, Any?>)

private fun toFirestoreValue(value: Any?): Any? = when (value) {
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    null, is String, is Number, is Boolean -> value
    is Enum<*> -> value.name
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to toFirestoreValue(v) }
    is Iterable<*> -> value.map { toFirestoreValue(it) }
    else -> value.javaClass.methods
        .filter { it.parameterCount == 0 && it.name != "getClass" && (it.name.startsWith("get") || it.name.startsWith("is")) }
        .associate { it.name.removePrefix("get").removePrefix("is").replaceFirstChar(Char::lowercaseChar) to toFirestoreValue(it.invoke(value)) }
}
