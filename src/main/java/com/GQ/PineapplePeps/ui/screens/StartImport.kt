/*
 * Hands a previewed import's shots, weights and new peptides to the view model, setting importing
 * until the callback runs. A successful callback also clears importResult and sets importDone; a
 * failed one only clears importing.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.runtime.MutableState

import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel

fun startImport(
    vm: TrackerViewModel,
    pendingImport: ImportResult,
    importing: MutableState<Boolean>,
    importResult: MutableState<ImportResult?>,
    importDone: MutableState<Boolean>
) {
    importing.value = true
    vm.importShotsy(pendingImport.shots, pendingImport.weights, pendingImport.newPeptides) { result ->
        importing.value = false
        if (result.isSuccess) {
            importResult.value = null
            importDone.value = true
        }
        // On failure, importDone stays unset and the pending import result is kept
    }
}
