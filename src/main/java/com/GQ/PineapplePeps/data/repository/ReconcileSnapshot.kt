/*
 * Reconciles the named collection against a Firestore query snapshot by delegation.
 */
package com.GQ.PineapplePeps.data.repository

import com.google.firebase.firestore.QuerySnapshot

private suspend fun ProfileSyncEngine.reconcileSnapshot(name: String, snapshot: QuerySnapshot) = reconcileCollection(name, snapshot)
