/*
 * Creates the customize screen's labels once and keeps them on a singleton object, so the screen
 * reuses the same instances. Each is made through composableLambdaInstance with its own integer
 * key. They cover editing a site name, confirming a site deletion, the per-site edit and delete
 * actions, and adding a site. All but siteNameLabel and deleteSiteTitle take a RowScope receiver
 * for content laid out in a row. Colors come from MUTED and DANGER in this file and from ACCENT
 * and TEXT elsewhere in the package.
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

// CustomizeScreen's palette, which these labels share.
private val MUTED = Color(0xFF6B7690)
/**
 * DANGER colors only the two Delete labels and MUTED only the two Cancel labels, so changing
 * either value restyles both of its labels together.
 */
private val DANGER = Color(0xFFE05C5C)

// Shared composable lambdas for the customize screen's labels and buttons.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsCustomizeScreen {
    /**
     * ACCENT and TEXT are neither declared nor imported here, so they come from this package;
     * MUTED and DANGER are the private copies above.
     */
    val saveSiteLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1330237210, false, @Composable fun RowScope.() {
            Text(
                text = "Save",
                color = ACCENT,
                fontWeight = FontWeight.Bold
            )
        }) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This "Cancel" is a separate instance from cancelDeleteSiteLabel, with its own key, so editing
     * one leaves the other unchanged.
     */
    val cancelSiteEditLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2005397336, false, @Composable fun RowScope.() {
            Text(
                text = "Cancel",
                color = MUTED
            )
        }) as Function3<RowScope, Composer, Int, Unit>
    // With no color, size or weight given, this label takes all its styling from the surrounding
    // default text style.
    val siteNameLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1366137656, false, @Composable fun() {
            Text(
                text = "Site name"
            )
        }) as Function2<Composer, Int, Unit>
    val deleteSiteTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1612556850, false, @Composable fun() {
            Text(
                text = "Delete Injection Site?",
                color = TEXT,
                fontWeight = FontWeight.Bold
            )
        }) as Function2<Composer, Int, Unit>
    // This has the same text as deleteSiteLabel but is a separate instance: this one is bold at
    // the default size, while the other is 12.sp and not bold.
    val confirmDeleteSiteLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1072096213, false, @Composable fun RowScope.() {
            Text(
                text = "Delete",
                color = DANGER,
                fontWeight = FontWeight.Bold
            )
        }) as Function3<RowScope, Composer, Int, Unit>
    val cancelDeleteSiteLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-544702163, false, @Composable fun RowScope.() {
            Text(
                text = "Cancel",
                color = MUTED
            )
        }) as Function3<RowScope, Composer, Int, Unit>
    // Edit and Delete are the only labels here that set a size, 12.sp, which makes these per-site
    // actions smaller than the rest.
    val editSiteLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(727140275, false, @Composable fun RowScope.() {
            Text(
                text = "Edit",
                color = ACCENT,
                fontSize = 12.sp
            )
        }) as Function3<RowScope, Composer, Int, Unit>
    val deleteSiteLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(913351658, false, @Composable fun RowScope.() {
            Text(
                text = "Delete",
                color = DANGER,
                fontSize = 12.sp
            )
        }) as Function3<RowScope, Composer, Int, Unit>
    // This label is bold in ACCENT, the same styling as the Save label.
    val addSiteLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2098608710, false, @Composable fun RowScope.() {
            Text(
                text = "Add Injection Site",
                color = ACCENT,
                fontWeight = FontWeight.Bold
            )
        }) as Function3<RowScope, Composer, Int, Unit>
}
