/*
 * Each emitted count is stored as the status's pending value, then a request is signalled without
 * suspending.
 */
package com.GQ.PineapplePeps.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ProgressStatusCollector(val engine: ProfileSyncEngine) : FlowCollector<Int> { override suspend fun emit(value: Int) { engine.statusState.update { it.copy(pending = value) }; engine.requests.trySend(Unit) } }
