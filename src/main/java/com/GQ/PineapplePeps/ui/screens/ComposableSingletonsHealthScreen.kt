/*
 * Prebuilt composable content for buttons and labels: each value is a lambda that draws one styled
 * Text. Lambdas with a RowScope receiver fit button content slots, and those without one fit label
 * slots. Being top-level vals, each lambda is created once, and the same instance is passed on
 * every recomposition.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Private to this file; MUTED styles secondary text such as Cancel, No and both notes labels,
 * while DANGER styles only Yes.
 */
private val MUTED  = Color(0xFF6B7690)
private val DANGER = Color(0xFFE05C5C)

internal val okButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = "OK", color = ACCENT)
}

internal val cancelButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel", color = MUTED)
}

internal val goalsButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = "Goals", color = TEXT, fontSize = 12.sp)
}

/**
 * Save Goals and Log Entry alone use this near-black bold text.
 */
internal val saveGoalsButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = "Save Goals", color = Color(0xFF0A0C10), fontWeight = FontWeight.Bold)
}

internal val notesOptionalLabelLambda: @Composable () -> Unit = {
    Text("Notes (optional)", color = MUTED, fontSize = 13.sp)
}

internal val notesLabelLambda: @Composable () -> Unit = {
    Text(text = "Notes", color = MUTED, fontSize = 12.sp)
}

internal val logEntryButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = "Log Entry", color = Color(0xFF0A0C10), fontWeight = FontWeight.Bold)
}

internal val yesButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = "Yes", color = DANGER, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

internal val noButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = "No", color = MUTED, fontSize = 12.sp)
}

/**
 * The close glyph takes MUTED at 60% alpha, so it draws fainter than the other muted texts.
 */
internal val closeButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = "✕", color = MUTED.copy(alpha = 0.6f), fontSize = 14.sp)
}
