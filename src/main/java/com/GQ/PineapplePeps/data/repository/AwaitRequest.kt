/*
 * Suspends until the engine's requests channel yields its next item.
 */
package com.GQ.PineapplePeps.data.repository

private suspend fun ProfileSyncEngine.awaitRequest() = requests.receive()
