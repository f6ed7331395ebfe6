// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore and its server are not
// served): a small working replacement that keeps documents in memory, shared by every instance
// in this process, with transactions and snapshot listeners. Tasks are the real ones from
// play-services-tasks. Only the members the app calls are here.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    /** Runs the function on the current documents and applies its writes at once; the Task fails with its exception. */
    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> = task { commit { writes -> function.apply(Transaction(this, writes)) } }

    internal fun <T> task(block: () -> T): Task<T> = try {
        Tasks.forResult(block())
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** Applies the writes (path to data, null deletes) the block collects, then tells the listeners. */
    internal fun <T> commit(block: (MutableMap<String, Map<String, Any?>?>) -> T): T {
        val writes = LinkedHashMap<String, Map<String, Any?>?>()
        val before = mutableMapOf<String, Map<String, Any?>?>()
        val result = synchronized(documents) {
            block(writes).also {
                writes.forEach { (path, data) ->
                    before[path] = documents[path]
                    if (data == null) documents.remove(path) else documents[path] = data
                }
            }
        }
        val changed = writes.filter { (path, data) -> before[path] != data }
        if (changed.isNotEmpty()) synchronized(listeners) { listeners.toList() }.forEach { listener ->
            val hits = changed.keys.filter { it == listener.path || it.substringBeforeLast('/') == listener.path }
            if (hits.isNotEmpty()) listener.onChange(hits.associateWith { before[it] })
        }
        return result
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(documents) { documents[path] }

    internal fun readCollection(path: String): Map<String, Map<String, Any?>> = synchronized(documents) {
        documents.filterKeys { it.substringBeforeLast('/') == path }
    }

    /** onChange gets each changed path with its data before the change. */
    internal fun listen(path: String, onChange: (Map<String, Map<String, Any?>?>) -> Unit): ListenerRegistration {
        val listener = Listener(path, onChange)
        synchronized(listeners) { listeners += listener }
        return ListenerRegistration { synchronized(listeners) { listeners -= listener } }
    }

    private class Listener(val path: String, val onChange: (Map<String, Map<String, Any?>?>) -> Unit)

    companion object {
        private val instance = FirebaseFirestore()
        private val documents = sortedMapOf<String, Map<String, Any?>>()
        private val listeners = mutableListOf<Listener>()

        @JvmStatic
        fun getInstance() = instance
    }
}

enum class Source { DEFAULT, SERVER, CACHE }

fun interface ListenerRegistration {
    fun remove()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

class FirebaseFirestoreException(message: String) : Exception(message)
