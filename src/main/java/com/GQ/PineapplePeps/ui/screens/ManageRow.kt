/*
 * Defines the fixed set of rows on a manage menu, each with a title, a subtitle, a section heading
 * and an icon. Entries sharing a section are declared next to each other. Walking the entries in
 * declaration order therefore gives four contiguous runs: Connections (2), Tracking (3),
 * Preferences (1) and Data & support (6). Reordering constants changes ordinal order and can split
 * a run.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * section is free text, so two rows share a heading only if their strings match exactly. For
 * example, "Data & Support" would not match "Data & support".
 */
internal enum class ManageRow(
    val label: String,
    val supportingText: String,
    val section: String,
    val icon: ImageVector
) {
    /**
     * First of the two Connections rows.
     */
    HEALTH_CONNECT(
        label = "Health Connect",
        supportingText = "Import health metrics automatically",
        section = "Connections",
        icon = Icons.Filled.Favorite
    ),
    ACCOUNT_SYNC(
        label = "Account & Sync",
        supportingText = "Cloud backup and cross-device sync",
        section = "Connections",
        icon = Icons.Filled.AccountCircle
    ),
    /**
     * Starts the three-row Tracking run (PEPTIDES, HISTORY, REFERENCE).
     */
    PEPTIDES(
        label = "Peptides",
        supportingText = "Visibility, dose defaults, and order",
        section = "Tracking",
        icon = Icons.Filled.Build
    ),
    HISTORY(
        label = "Shot History",
        supportingText = "Review and edit logged shots",
        section = "Tracking",
        icon = Icons.AutoMirrored.Filled.List
    ),
    REFERENCE(
        label = "Reference",
        supportingText = "Calculators and peptide information",
        section = "Tracking",
        icon = Icons.Filled.Info
    ),
    /**
     * Sole Preferences entry.
     */
    CUSTOMIZE(
        label = "Customize",
        supportingText = "Time format, logging, and app icon",
        section = "Preferences",
        icon = Icons.Filled.Settings
    ),
    /**
     * Starts the six-row Data & support run, which continues through CHANGELOG.
     */
    IMPORT_EXPORT(
        label = "Import / Export Data",
        supportingText = "Back up or move your tracking data",
        section = "Data & support",
        icon = Icons.Filled.Share
    ),
    MANAGE_DATA(
        label = "Manage My Data",
        supportingText = "Delete records or reset the app",
        section = "Data & support",
        icon = Icons.Filled.Delete
    ),
    PRIVACY(
        label = "Privacy Policy",
        supportingText = "How PineapplePeps handles your data",
        section = "Data & support",
        icon = Icons.Filled.Lock
    ),
    BUG_REPORT(
        label = "Report a Bug",
        supportingText = "Send feedback with optional diagnostics",
        section = "Data & support",
        icon = Icons.Filled.Warning
    ),
    /**
     * APP_UPDATES and CHANGELOG both use Icons.Filled.Notifications, so the icon alone cannot tell
     * these two rows apart. The enum constant or label must be used.
     */
    APP_UPDATES(
        label = "App Updates",
        supportingText = "Check for new versions and notification status",
        section = "Data & support",
        icon = Icons.Filled.Notifications
    ),
    CHANGELOG(
        label = "Changelog",
        supportingText = "See recent improvements",
        section = "Data & support",
        icon = Icons.Filled.Notifications
    )
}
