/*
 * Holds one imported health record: its time span, optional value and unit, the source app and
 * device that produced it, and when it was imported.
 */
package com.GQ.PineapplePeps.data.model

data class HealthMetricEntry(
    val id: String,
    val category: String,
    val recordType: String,
    val healthConnectId: String,
    val startTimeMs: Long,
    val endTimeMs: Long? = null,
    val value: Double? = null,
    val unit: String? = null,
    val detailsJson: String = "",
    val sourcePackage: String,
    val sourceName: String,
    val deviceType: Int? = null,
    val deviceManufacturer: String? = null,
    val deviceModel: String? = null,
    val recordingMethod: Int = 0,
    val sourceLastModifiedMs: Long,
    val importedAtMs: Long = System.currentTimeMillis()
) {
    /**
     * Looked up from the category string on every access rather than stored, and the lookup may
     * yield null.
     */
    val categoryType: HealthDataCategory?
        get() = HealthDataCategory.fromKey(category)
}
