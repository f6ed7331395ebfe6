/*
 * Provides the manage screen's back arrow, tinted with TEXT; the auto-mirrored icon flips in
 * right-to-left layouts.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun manageBackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back",
                    tint = TEXT)
