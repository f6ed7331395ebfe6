/*
 * Holds fixed label and title contents for the account sync and Health Connect screens as single
 * shared object instances, so every use reuses the same lambda rather than creating a new one. The
 * top-level vals are plain composable lambdas. The nested object builds its labels with
 * composableLambdaInstance and casts each one to a plain function type that takes an explicit
 * Composer and Int.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * DANGER colors both the sign-out and delete-account labels, which sets the two destructive
 * actions apart from the muted cancel label.
 */
private val MUTED = Color(0xFF6B7690)
private val DANGER = Color(0xFFE05C5C)

// Shared static button and dialog-title contents used by the account sync screen.
internal object ComposableSingletons {
    // The title has no RowScope receiver, unlike the labels below, so it fits a slot that is not a
    // Row.
    val deleteDialogTitle: @Composable (() -> Unit) = { Text("Delete account and cloud data?", color = TEXT, fontWeight = FontWeight.Bold) }
    val deleteDialogCancelLabel: @Composable (RowScope.() -> Unit) = { Text("Cancel", color = MUTED) }
    val confirmSignOutLabel: @Composable (RowScope.() -> Unit) = { Text("Yes, sign out", color = Color.White, fontWeight = FontWeight.Bold) }
    val cancelSignOutLabel: @Composable (RowScope.() -> Unit) = { Text("Cancel", color = TEXT) }
    val signOutLabel: @Composable (RowScope.() -> Unit) = { Text("Sign out", color = DANGER, fontWeight = FontWeight.Bold) }
    val deleteAccountLabel: @Composable (RowScope.() -> Unit) = { Text("Delete account", color = DANGER, fontWeight = FontWeight.Bold) }

    // Label contents shown on HealthConnectScreen.
    object HealthConnectScreen {

        /**
         * Each instance gets its own distinct key and passes false for tracking, since its content
         * reads only constants. The cast gives a RowScope label the three-argument form: scope,
         * Composer and change flags.
         */
        @Suppress("UNCHECKED_CAST")
        val continueLabel = composableLambdaInstance(
            -1702083493,
            false,
            @Composable { scope: RowScope ->
                Text(
                    "Continue to Health Connect",
                    color = HcBg,
                    fontWeight = FontWeight.Bold,
                )
            },
        ) as Function3<RowScope, Composer, Int, Unit>

        /**
         * Unlike its siblings, automaticLabel has no RowScope receiver, so it casts to a
         * two-argument function of Composer and change flags only.
         */
        @Suppress("UNCHECKED_CAST")
        val automaticLabel = composableLambdaInstance(
            -428098978,
            false,
            @Composable {
                Text("Automatic", color = HcText)
            },
        ) as Function2<Composer, Int, Unit>

        /**
         * Import history and Manage access share an 11 sp size; the other labels keep the default
         * size.
         */
        @Suppress("UNCHECKED_CAST")
        val importHistoryLabel = composableLambdaInstance(
            251444675,
            false,
            @Composable { scope: RowScope ->
                Text("Import history", color = HcText, fontSize = 11.sp)
            },
        ) as Function3<RowScope, Composer, Int, Unit>

        @Suppress("UNCHECKED_CAST")
        val manageAccessLabel = composableLambdaInstance(
            -428711110,
            false,
            @Composable { scope: RowScope ->
                Text("Manage access", color = HcText, fontSize = 11.sp)
            },
        ) as Function3<RowScope, Composer, Int, Unit>

        /**
         * Open Play Store uses the same bold HcBg styling as continueLabel, so both read with
         * equal emphasis.
         */
        @Suppress("UNCHECKED_CAST")
        val openPlayStoreLabel = composableLambdaInstance(
            -1900148915,
            false,
            @Composable { scope: RowScope ->
                Text("Open Play Store", color = HcBg, fontWeight = FontWeight.Bold)
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    }
}
