/*
 * Reads the backup's text through the readTransferFile extension on Context.
 */
package com.GQ.PineapplePeps.ui.screens

import android.content.Context
import android.net.Uri

internal suspend fun readJsonBackupText(context: Context, uri: Uri): String =
    context.readTransferFile(uri)
