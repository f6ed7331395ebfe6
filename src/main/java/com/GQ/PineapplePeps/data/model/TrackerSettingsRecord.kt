/*
 * Holds tracker settings as one JSON string under an id defaulting to "main".
 */
package com.GQ.PineapplePeps.data.model

data class TrackerSettingsRecord(
    val id: String = "main",
    val json: String
)
