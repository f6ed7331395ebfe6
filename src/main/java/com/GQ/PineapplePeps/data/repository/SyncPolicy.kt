package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.model.PendingSyncWrite
import com.google.gson.JsonParser

object SyncPolicy {
    fun samePayload(a: String?, b: String?, ignoreTimestamp: Boolean = false): Boolean {
        if (a == null || b == null) return a == b
        val left = JsonParser.parseString(a).asJsonObject
        val right = JsonParser.parseString(b).asJsonObject
        // Removing the timestamp first makes payloads that differ only in lastModifiedMs compare
        // equal.
        if (ignoreTimestamp) { left.remove("lastModifiedMs"); right.remove("lastModifiedMs") }
        return left == right
    }

    fun matchesExpected(write: PendingSyncWrite, remote: String?, modifiedMs: Long, deleted: Boolean): Boolean {
        // A null expectedExists matches only when the remote is absent and not marked deleted.
        val expectedExists = write.expectedExists ?: return remote == null && !deleted
        if (expectedExists != (remote != null)) return false
        if (remote == null) {
            // With no remote payload, the timestamp must match, or an expected 0 stands for a
            // record that never existed.
            return write.expectedModifiedMs == modifiedMs || (!deleted && write.expectedModifiedMs == 0L)
        }
        return if (write.expectedJson != null) {
            samePayload(write.expectedJson, remote)
        } else {
            write.expectedModifiedMs == modifiedMs
        }
    }
}
