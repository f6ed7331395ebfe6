/*
 * Validates an edited shot's dose, saves it alongside its pre-edit version, then refreshes the
 * widget.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import com.GQ.PineapplePeps.data.model.Shot

internal suspend fun updateShotAndRefreshWidget(
    model: TrackerViewModel,
    shot: Shot,
    original: Shot
) {
    require(shot.dose.isFinite() && shot.dose > 0) { "Enter a positive dose." }
    model.repo.saveEditedShot(updated = shot, original = original)
    model.refreshWidget()
}
