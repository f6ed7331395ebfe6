/*
 * Reconciles the single "main" settings record against its freshly read remote copy.
 */
package com.GQ.PineapplePeps.data.repository

private suspend fun ProfileSyncEngine.syncSettings() = reconcile("settings", "main", readRemote("settings", "main"))
