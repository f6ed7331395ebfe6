/*
 * Reads the picked backup file on the IO dispatcher into restoreText and reports problems through
 * restoreError; if the read throws, restoreText keeps its old value.
 */
package com.GQ.PineapplePeps.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadJsonBackup(
    context: Context,
    uri: Uri,
    restoreText: MutableState<String>,
    restoreError: MutableState<String>
) {
    try {
        val text = withContext(Dispatchers.IO) { readJsonBackupText(context, uri) }
        restoreText.value = text
        // Whitespace-only text is still stored but flagged.
        if (restoreText.value.isBlank()) {
            restoreError.value = "The selected JSON file is empty."
        }
    } catch (e: Exception) {
        restoreError.value = e.message ?: "Unable to read the backup."
    }
}
