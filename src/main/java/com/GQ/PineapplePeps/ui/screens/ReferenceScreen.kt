/*
 * Renders a scrolling reference screen with an external database link, followed by a picker for
 * two calculators. A saved string, "single" or "blend", decides which choice button is highlighted
 * and which calculator is shown, and the view model passes straight through to that calculator.
 * Each calculator is composed under a saveable state holder keyed by that string, so its
 * remembered values survive switching away and back.
 */
package com.GQ.PineapplePeps.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel

/**
 * BG has no private modifier, so other files in the package can use it. Here it fills the screen
 * background and colors the text on the selected choice button.
 */
val BG     = Color(0xFF0A0C10)
private val BORDER = Color(0xFF2A3045)
private val MUTED  = Color(0xFF6B7690)

@Composable
fun ReferenceScreen(vm: TrackerViewModel) {
    val context = LocalContext.current
    // rememberSaveable keeps the choice across rotation and process recreation. The initial value
    // "single" means the single-peptide calculator shows on first entry.
    var selectedCalculator by rememberSaveable { mutableStateOf("single") }

    // verticalScroll makes the header, divider, picker and calculator scroll as one column when
    // together they are taller than the screen.
    Column(
        Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState())
    ) {
        // ── Header ────────────────────────────────────────────────────────────
        Column(Modifier.padding(16.dp)) {
            Text(
                "PEPTIDES DATABASE",
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                color = MUTED,
                letterSpacing = 1.sp,
                modifier = Modifier.padding(bottom = 10.dp)
            )
            Text(
                "Independent third-party reference maintained by its creator. " +
                "PineapplePeps is not affiliated with or compensated by the site " +
                "and does not verify its medical or dosing information.",
                fontSize = 13.sp,
                color = MUTED,
                lineHeight = 20.sp,
                modifier = Modifier.padding(bottom = 14.dp)
            )
            // Tapping starts an ACTION_VIEW intent for the database address from the composition's
            // context, which hands the address to whatever app on the device handles web links.
            Button(
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://peptide-reference.example/Peptides-Database"
                        ))
                    )
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape   = RoundedCornerShape(9.dp),
                colors  = ButtonDefaults.buttonColors(containerColor = ACCENT)
            ) {
                Text("Open Peptides Database", fontWeight = FontWeight.Bold)
            }
        }

        HorizontalDivider(
            color = BORDER,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )

        // ── Calculator ────────────────────────────────────────────────────────
        Text(
            "CALCULATORS",
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            color = MUTED,
            letterSpacing = 1.sp,
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp)
        )
        // Both choices get weight(1f), so the row splits its width evenly once the 8 dp gap is
        // taken out.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each choice compares the stored string with its own key, so only one is highlighted
            // at a time. A click only rewrites the string, which recomposes both the row and the
            // calculator below.
            CalculatorChoice(
                label = "Single peptide",
                selected = selectedCalculator == "single",
                modifier = Modifier.weight(1f),
                onClick = { selectedCalculator = "single" }
            )
            CalculatorChoice(
                label = "Blend",
                selected = selectedCalculator == "blend",
                modifier = Modifier.weight(1f),
                onClick = { selectedCalculator = "blend" }
            )
        }

        // Keeps each calculator's saved state while switching between them
        rememberSaveableStateHolder().SaveableStateProvider(selectedCalculator) {
            // Any value other than "single" falls through to the blend calculator.
            if (selectedCalculator == "single") {
                SinglePeptideCalculatorScreen(vm)
            } else {
                BlendCalculatorScreen(vm)
            }
        }
    }
}

/**
 * Shows a filled accent Button when selected and an outlined button with the border color
 * otherwise. The caller's modifier goes on both, so the weight sizing stays the same.
 */
@Composable
private fun CalculatorChoice(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier,
            colors = ButtonDefaults.buttonColors(containerColor = ACCENT)
        ) {
            // BG-colored text gives the label contrast against the accent fill, while the
            // unselected label uses the muted tone.
            Text(label, color = BG, fontWeight = FontWeight.Bold)
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            border = BorderStroke(1.dp, BORDER)
        ) {
            Text(label, color = MUTED, fontWeight = FontWeight.Bold)
        }
    }
}
