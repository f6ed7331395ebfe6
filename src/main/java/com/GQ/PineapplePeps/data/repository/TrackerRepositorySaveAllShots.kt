/*
 * Saves each shot in list order through saveShot; it stops at the first failure.
 */
package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.model.Shot

private suspend fun TrackerRepository.saveAllShots(shots: List<Shot>) { shots.forEach { saveShot(it) } }
