package com.GQ.PineapplePeps.data.model

/**
 * An entity with an id and a last-modified time, as used for syncing.
 */
interface Syncable {
    val id: String
    /**
     * Epoch milliseconds; Shot defaults it to the current time when constructed.
     */
    val lastModifiedMs: Long
}
