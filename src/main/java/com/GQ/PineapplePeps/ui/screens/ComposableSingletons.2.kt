package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Every lambda here captures nothing, so each is built once and shared by every composition
 * instead of being reallocated on recomposition.
 */
object ComposableSingletons {

    // Label contents shown on HealthConnectScreen.
    object HealthConnectScreenKt {

        /**
         * The integer key identifies this lambda's group and must stay distinct from the other
         * keys here. Passing false leaves it untracked, since its text and colors never change.
         * The cast exposes the invoke shape: RowScope receiver, then Composer and the
         * changed-flags Int.
         */
        @Suppress("UNCHECKED_CAST")
        val continueLabel = androidx.compose.runtime.internal.composableLambdaInstance(
            -1702083493,
            false,
            @androidx.compose.runtime.Composable { scope: androidx.compose.foundation.layout.RowScope ->
                androidx.compose.material3.Text(
                    "Continue to Health Connect",
                    color = HcBg,
                    fontWeight = FontWeight.Bold,
                )
            },
        ) as Function3<RowScope, Composer, Int, Unit>

        /**
         * This one has no RowScope receiver, so it is cast to Function2 and fits a composable slot
         * that is not row-scoped.
         */
        @Suppress("UNCHECKED_CAST")
        val automaticLabel = androidx.compose.runtime.internal.composableLambdaInstance(
            -428098978,
            false,
            @androidx.compose.runtime.Composable {
                Text("Automatic", color = HcText)
            },
        ) as Function2<Composer, Int, Unit>

        @Suppress("UNCHECKED_CAST")
        val importHistoryLabel = androidx.compose.runtime.internal.composableLambdaInstance(
            251444675,
            false,
            @androidx.compose.runtime.Composable { scope: androidx.compose.foundation.layout.RowScope ->
                Text("Import history", color = HcText, fontSize = 11.sp)
            },
        ) as Function3<RowScope, Composer, Int, Unit>

        @Suppress("UNCHECKED_CAST")
        val manageAccessLabel = androidx.compose.runtime.internal.composableLambdaInstance(
            -428711110,
            false,
            @androidx.compose.runtime.Composable { scope: androidx.compose.foundation.layout.RowScope ->
                Text("Manage access", color = HcText, fontSize = 11.sp)
            },
        ) as Function3<RowScope, Composer, Int, Unit>

        @Suppress("UNCHECKED_CAST")
        val openPlayStoreLabel = androidx.compose.runtime.internal.composableLambdaInstance(
            -1900148915,
            false,
            @androidx.compose.runtime.Composable { scope: androidx.compose.foundation.layout.RowScope ->
                Text("Open Play Store", color = HcBg, fontWeight = FontWeight.Bold)
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    }
}
