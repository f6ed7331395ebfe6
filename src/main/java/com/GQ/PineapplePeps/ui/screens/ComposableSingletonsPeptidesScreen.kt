/*
 * Supplies the short labels of the peptides screen: a small custom-interval caption, a Yes/No
 * confirmation pair, and the delete-peptide action with its cancel.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// PeptidesScreen's danger colour, which these labels share.
private val DANGER = Color(0xFFE05C5C)

@Composable
internal fun customIntervalLabel() = Text(text="Custom interval", fontSize=10.sp)

/**
 * Yes takes DANGER and No the plain TEXT colour, so the two answers differ by colour as well as by
 * wording.
 */
@Composable
internal fun RowScope.peptideConfirmYesText() = Text(text="Yes", color=DANGER, fontSize=12.sp)

@Composable
internal fun RowScope.peptideConfirmNoText() = Text(text="No", color=TEXT, fontSize=12.sp)

@Composable
internal fun RowScope.deletePeptideButtonText() = Text(text="Delete Peptide", color=DANGER)

@Composable
internal fun RowScope.deletePeptideCancelText() = Text(text="Cancel", color=TEXT)
