/*
 * Defines the fixed Compose text labels used by the import/export and report screens, each stored
 * once as a lambda that callers pass straight into a content slot. Most take a RowScope receiver,
 * which matches the content parameter of Material3 buttons. The two receiverless ones fit slots
 * typed @Composable () -> Unit. No lambda holds state, so they can be invoked in any order or more
 * than once.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Reusable composable lambdas for [ImportExportScreen] `Text` content.
 *
 * Each `val … : @Composable () -> Unit` (and the [RowScope] variants used as button content)
 * holds one fixed [androidx.compose.material3.Text] label.
 */

// ImportExportScreen's palette, which these labels share.
private val MUTED = Color(0xFF6B7690)

internal val replaceTrackingDataTitle: @Composable () -> Unit = {
    Text("Replace tracking data?")
}

internal val restoreBackupLabel: @Composable RowScope.() -> Unit = {
    Text("Restore backup")
}

internal val cancelRestoreLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val selectCsvFileLabel: @Composable RowScope.() -> Unit = { Text("Select CSV File", fontWeight = FontWeight.Bold) }

internal val exportCsvLabel: @Composable RowScope.() -> Unit = {
    Text("Export Tracking Data (CSV)", fontWeight = FontWeight.Bold)
}

/**
 * Same words as cancelRestoreLabel, but coloured with TEXT instead of inheriting the surrounding
 * content colour.
 */
internal val outlinedCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel", color = TEXT) }

internal val exportJsonLabel: @Composable RowScope.() -> Unit = {
    Text("Export Tracking Data (JSON)", fontWeight = FontWeight.Bold)
}

internal val copyToClipboardLabel: @Composable RowScope.() -> Unit = {
    Text("Copy to Clipboard", fontWeight = FontWeight.Bold)
}

internal val selectJsonFileLabel: @Composable RowScope.() -> Unit = { Text("Select JSON File", fontWeight = FontWeight.Bold) }

/**
 * MUTED at 11sp sets this placeholder apart from the bold button labels.
 */
internal val selectedFileHint: @Composable () -> Unit = {
    Text("Selected file contents or pasted JSON...", color = MUTED, fontSize = 11.sp)
}

internal val importJsonLabel: @Composable RowScope.() -> Unit = {
    Text("Import JSON Data", fontWeight = FontWeight.Bold)
}

/**
 * Dark text colour shared by configureGenerateLabel and printSavePdfLabel, so changing it alters
 * both.
 */
private val onAccentTextColor = Color(0xFF0A0C10)

internal val configureGenerateLabel: @Composable RowScope.() -> Unit = {
    Text("Configure & Generate Report", color = onAccentTextColor, fontWeight = FontWeight.Bold)
}

/**
 * Sets its own colour and a 13sp size rather than bold weight, the same size as printSavePdfLabel.
 */
internal val backToSettingsLabel: @Composable RowScope.() -> Unit = {
    Text("← Settings", color = Color(0xFF4EADC9), fontSize = 13.sp)
}

internal val printSavePdfLabel: @Composable RowScope.() -> Unit = {
    Text("Print / Save PDF", color = onAccentTextColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/**
 * A single glyph drawn white at 18sp, the largest text size in this file.
 */
internal val closeIconLabel: @Composable RowScope.() -> Unit = {
    Text("✕", color = Color.White, fontSize = 18.sp)
}
