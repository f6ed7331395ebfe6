/*
 * Lets the view model's clearActionError call be passed as a no-argument callback.
 */
package com.GQ.PineapplePeps

import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel

internal class TrackerClearActionError(
    private val viewModel: TrackerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearActionError()
    }
}
