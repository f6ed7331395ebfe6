/*
 * Calls the view model's detachSync when a Compose disposable effect ends, tying detachment to
 * leaving composition.
 */
package com.GQ.PineapplePeps

import androidx.compose.runtime.DisposableEffectResult
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel

internal class TrackerDetachDisposable(
    private val viewModel: TrackerViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.detachSync()
    }
}
