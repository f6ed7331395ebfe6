/*
 * Supplies the fixed labels of the delete-all-data button and its confirmation dialog as small
 * composables, so the screen can place them straight into its button and dialog slots.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Private to this file; the peptides file declares its own DANGER with the same value, so changing
 * one leaves the other as it is.
 */
private val MUTED = Color(0xFF6B7690)
private val DANGER = Color(0xFFE05C5C)

@Composable
internal fun RowScope.deleteAllDataButtonText() = Text(text="Delete All Data", color=Color.White, fontWeight=FontWeight.Bold)

@Composable
internal fun deleteAllDataDialogTitle() = Text(text="Delete all data?", color=TEXT)

@Composable
internal fun deleteAllDataDialogMessage() = Text(text="This will permanently erase all shots, weight entries, and health logs — from this device AND your synced account, so it's gone on every device you're signed into. This cannot be undone.", color=MUTED)

@Composable
internal fun RowScope.deleteAllDataConfirmText() = Text(text="Delete", color=DANGER, fontWeight=FontWeight.Bold)

@Composable
internal fun RowScope.deleteAllDataCancelText() = Text(text="Cancel", color=MUTED)
