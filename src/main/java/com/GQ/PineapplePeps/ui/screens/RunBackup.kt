/*
 * Puts the view model's JSON export into backupText; if the export throws, a long Toast shows the
 * message and backupText keeps its previous value.
 */
package com.GQ.PineapplePeps.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel

suspend fun runBackup(
    vm: TrackerViewModel,
    context: Context,
    backupText: MutableState<String>
) {
    try {
        backupText.value = vm.exportJson()
    } catch (t: Exception) {
        Toast.makeText(context, "Backup failed: ${t.message}", Toast.LENGTH_LONG).show()
    }
}
