/*
 * Immutable snapshot of sync settings and results that the repository copies on every change; the
 * defaults describe a fresh state still checking availability, with nothing enabled, synced or
 * failed.
 */
package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.model.HealthDataCategory

data class HealthConnectUiState(
    val availability: HealthConnectAvailability = HealthConnectAvailability.CHECKING,
    val enabledCategories: Set<HealthDataCategory> = emptySet(),
    val preferredSources: Map<HealthDataCategory, String> = emptyMap(),
    val grantedPermissions: Set<String> = emptySet(),
    val isSyncing: Boolean = false,
    val lastSyncMs: Long? = null,
    val lastImportedCount: Int = 0,
    val lastSkippedCount: Int = 0,
    val lastError: String? = null
)
