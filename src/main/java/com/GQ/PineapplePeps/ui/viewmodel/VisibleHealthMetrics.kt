/*
 * Filters health metrics by the UI state's preferred sources and the fixed blocked-package list on
 * HealthConnectRepository, leaving the selection itself to selectVisibleHealthMetrics.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import com.GQ.PineapplePeps.data.model.HealthMetricEntry
import com.GQ.PineapplePeps.data.repository.HealthConnectRepository
import com.GQ.PineapplePeps.data.repository.HealthConnectUiState
import com.GQ.PineapplePeps.util.selectVisibleHealthMetrics

internal fun visibleHealthMetrics(
    metrics: List<HealthMetricEntry>,
    state: HealthConnectUiState
): List<HealthMetricEntry> = selectVisibleHealthMetrics(
    metrics = metrics,
    preferredSources = state.preferredSources,
    blockedSourcePackages = HealthConnectRepository.BLOCKED_SOURCE_PACKAGES
)
