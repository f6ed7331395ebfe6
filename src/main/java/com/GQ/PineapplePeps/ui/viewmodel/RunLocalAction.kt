/*
 * Runs a suspending action and hands its outcome to a callback, storing an error message on the
 * view model on failure.
 */
package com.GQ.PineapplePeps.ui.viewmodel

import java.util.concurrent.CancellationException

@Suppress("RethrowCaughtException")
internal suspend fun runLocalAction(block: suspend () -> Unit, viewModel: TrackerViewModel, onResult: (Result<Unit>) -> Unit) {
    // Re-throw CancellationException so coroutine cancellation semantics
    // work correctly (outer scope cancelling must propagate).
    val result: Result<Unit> = try {
        block()
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // An exception with no message gets the fallback text, so this path never sets the error
        // state to null.
        viewModel._actionError.value = e.message
            ?: "The operation could not be completed. Your unsaved input has been kept."
        Result.failure(e)
    }
    onResult(result)
}
