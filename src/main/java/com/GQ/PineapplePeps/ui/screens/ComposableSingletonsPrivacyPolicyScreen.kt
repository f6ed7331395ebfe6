/*
 * Holds the privacy policy screen's contact-address label and back arrow, coloured from
 * PRIVACY_ACCENT and PRIVACY_TEXT rather than the TEXT used by the other screens.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.privacyContactEmailText() = Text(text="support@mail.example", color=PRIVACY_ACCENT)

@Composable
internal fun privacyBackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back",
                            tint = PRIVACY_TEXT)
