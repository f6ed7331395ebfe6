/*
 * Parses pasted backup text on the Default dispatcher to make a preview without restoring
 * anything. On success the parsed backup and the exact text it came from are stored together; on
 * failure restoreError gets the message and the earlier preview values stay as they were.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.runtime.MutableState

import com.GQ.PineapplePeps.data.repository.BackupCodec
import com.GQ.PineapplePeps.data.repository.TrackerBackup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun restoreBackup(
    restoreText: MutableState<String>,
    restorePreview: MutableState<TrackerBackup?>,
    restoreCandidate: MutableState<String>,
    restoreError: MutableState<String>
) {
    try {
        val text = restoreText.value
        val backup = withContext(Dispatchers.Default) {
            BackupCodec.parse(text)
        }
        restorePreview.value = backup
        restoreCandidate.value = text
    } catch (t: Exception) {
        restoreError.value = t.message ?: "Invalid backup data."
    }
}
