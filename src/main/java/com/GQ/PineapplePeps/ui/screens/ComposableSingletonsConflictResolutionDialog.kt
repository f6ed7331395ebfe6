/*
 * Creates three composable lambdas once and keeps them on a singleton object, so every use of the
 * dialog gets the same instances rather than new lambdas. Each is made through
 * composableLambdaInstance with its own fixed integer key. Each is then cast to the plain Function
 * type that Compose invokes. The title takes no receiver, while the two choice labels take a
 * RowScope receiver for content laid out in a row.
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

// Shared composable lambdas for the sync conflict dialog's title and buttons.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsConflictResolutionDialog {
    /**
     * A composable with no parameters is called with a Composer and an Int, hence this Function2
     * cast.
     */
    val syncConflictTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1846116240, false, @Composable fun() {
            Text(
                text = "Sync conflict",
                color = Color(0xFFE8EDF5),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }) as Function2<Composer, Int, Unit>
    /**
     * This choice is bold and has its own color, while the other-device label sets no weight, so
     * the two options look different.
     */
    val keepThisDeviceLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1683748777, false, @Composable fun RowScope.() {
            Text(
                text = "Keep this device",
                color = Color(0xFF4EADC9),
                fontWeight = FontWeight.Bold
            )
        }) as Function3<RowScope, Composer, Int, Unit>
    val keepOtherDeviceLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-680092885, false, @Composable fun RowScope.() {
            Text(
                text = "Keep other device",
                color = Color(0xFF6B7690)
            )
        }) as Function3<RowScope, Composer, Int, Unit>
}
