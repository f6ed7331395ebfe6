/*
 * Renders a single-vial U-100 dose calculator together with a small manager for single-peptide
 * presets stored in the view model's settings. Three text drafts (vial mg, BAC water mL and dose)
 * plus a dose unit are held in saveable state. On each recomposition they are parsed and passed to
 * ReconstitutionCalculatorMath.calculate, and its value or error decides whether saving is enabled
 * and what the Results card shows. Loading a preset copies its strings back into the drafts, while
 * saving or removing one passes an edited copy of the current settings to vm.saveSettings, and the
 * settings it emits then refresh the preset list.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GQ.PineapplePeps.data.model.ReconstitutionPeptide
import com.GQ.PineapplePeps.data.model.ReconstitutionPreset
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel
import com.GQ.PineapplePeps.util.ReconstitutionCalculatorMath
import com.GQ.PineapplePeps.util.formatCalculationNumber

import java.util.UUID

/**
 * Single-peptide / single-vial U-100 syringe dose calculator: vial mg, BAC water
 * mL, and desired dose. Saves one compound as a `peptides.size == 1` preset.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SinglePeptideCalculatorScreen(vm: TrackerViewModel) {
    // Settings are collected as Compose state, so the preset list and every settings.copy below
    // always start from the latest emitted snapshot.
    val settings by vm.settings.collectAsState()

    // Vial draft state.
    var name by rememberSaveable { mutableStateOf("") }
    // The drafts are kept as raw text rather than numbers, so partial input such as "2." survives
    // editing and is parsed only when the calculation runs.
    var mg by rememberSaveable { mutableStateOf("") }
    // Stored on the preset itself rather than on its peptide when saving, and read back from
    // preset.waterMl when loading.
    var waterMl by rememberSaveable { mutableStateOf("") }
    // Desired dose per injection + its unit (drives ml/dose, units/dose (U-100), doses/vial).
    var dose by rememberSaveable { mutableStateOf("") }
    // The menu offers only "mcg" or "mg", but loading a preset assigns whatever unit string it
    // stored.
    var doseUnit by rememberSaveable { mutableStateOf("mcg") }
    // The menu's open state is saveable too, so an open menu stays open across a configuration
    // change.
    var doseUnitMenu by rememberSaveable { mutableStateOf(false) }

    // Recomputed on every recomposition, and so after each keystroke. Blank or unparseable text
    // becomes NaN, which leaves calculate to report the missing or invalid input.
    val calc = ReconstitutionCalculatorMath.calculate(
        mg.toDoubleOrNull() ?: Double.NaN,
        waterMl.toDoubleOrNull() ?: Double.NaN,
        dose.toDoubleOrNull() ?: Double.NaN,
        doseUnit,
    )
    // Any non-blank numeric field counts as an attempt, so typing only a name still shows the hint
    // text. Typing only "5" in mg moves the Results area to the error branch.
    val calculated = mg.isNotBlank() || waterMl.isNotBlank() || dose.isNotBlank()
    // Results are shown only when this is non-null. The Save button checks calc.value directly for
    // the same condition.
    val result = calc.value

    // This screen only lists presets without a mode that hold exactly one peptide.
    val savedSingles = settings.reconstitutionPresets.filter { it.mode == null && it.peptides.size == 1 }

    // The section header sits outside the bordered card, so the card's clip and padding do not
    // apply to it.
    Text(
        "SINGLE-PEPTIDE RECONSTITUTION",
        modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 8.dp),
        color = SP_MUTED,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
    )
    Column(
        Modifier.padding(horizontal = 16.dp).clip(RoundedCornerShape(12.dp)).background(SP_CARD)
            .border(1.dp, SP_BORDER, RoundedCornerShape(12.dp)).padding(16.dp),
    ) {
        Text("One vial, one peptide", color = SP_TEXT, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(
            "Enter the vial amount, BAC water, and desired dose to calculate a U-100 syringe draw.",
            color = SP_MUTED,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )

        // The divider and heading appear only when at least one matching preset exists, so a user
        // with no single presets sees no empty section.
        if (savedSingles.isNotEmpty()) {
            HorizontalDivider(
                Modifier.padding(vertical = 12.dp),
                color = SP_BORDER,
            )
            Text("Saved single-peptide presets", color = SP_MUTED, fontSize = 10.sp)
            savedSingles.forEach { preset ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = {
                        val p = preset.peptides.first()
                        name = p.name
                        mg = p.mg
                        waterMl = preset.waterMl
                        dose = p.dose
                        doseUnit = p.doseUnit
                    }) { Text(preset.name, color = SP_ACCENT) }
                    // Removal filters by id, so every preset sharing that id is dropped. Presets
                    // of other kinds are kept because the filter runs on the full list, not on
                    // savedSingles.
                    TextButton(onClick = {
                        vm.saveSettings(
                            settings.copy(
                                reconstitutionPresets = settings.reconstitutionPresets.filterNot { it.id == preset.id },
                            ),
                        )
                    }) { Text("Remove", color = SP_MUTED) }
                }
            }
        }

        HorizontalDivider(Modifier.padding(vertical = 12.dp), color = SP_BORDER)
        Text("Vial details", color = SP_TEXT, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text("Name (optional)", color = SP_MUTED, fontSize = 10.sp, modifier = Modifier.padding(top = 10.dp, bottom = 4.dp))
        // The name does not feed the calculation. It only labels the saved preset and its peptide.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Name (optional)" },
            placeholder = { Text("Peptide name", color = SP_MUTED) },
            singleLine = true,
            colors = singleInputColors(),
            shape = RoundedCornerShape(8.dp),
        )

        // Equal weights split the row evenly between mg and water. Top alignment keeps the labels
        // lined up.
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            DecimalInput("In vial (mg)", mg, Modifier.weight(1f)) { mg = it }
            DecimalInput("BAC water (mL)", waterMl, Modifier.weight(1f)) { waterMl = it }
        }

        // Desired dose: amount + unit (mcg/mg) drive the ml/dose, units/dose (U-100) and doses/vial
        // readouts.
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            DecimalInput("Desired dose", dose, Modifier.weight(1.35f)) { dose = it }
            // The 1.35 and 0.65 weights give the dose amount about twice the width of the unit
            // picker.
            Column(Modifier.weight(0.65f)) {
                Text("Dose unit", color = SP_MUTED, fontSize = 10.sp, modifier = Modifier.padding(bottom = 4.dp))
                // The anchor field is read-only and has an empty onValueChange, so the unit can
                // change only through the menu items below.
                ExposedDropdownMenuBox(expanded = doseUnitMenu, onExpandedChange = { doseUnitMenu = it }) {
                    OutlinedTextField(
                        value = doseUnit,
                        onValueChange = {},
                        readOnly = true,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = doseUnitMenu) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                            .semantics { contentDescription = "Dose unit" },
                        singleLine = true,
                        colors = singleInputColors(),
                        shape = RoundedCornerShape(8.dp),
                    )
                    // The menu container uses the field colour so the open list matches the input
                    // it drops from.
                    ExposedDropdownMenu(
                        expanded = doseUnitMenu,
                        onDismissRequest = { doseUnitMenu = false },
                        containerColor = SP_FIELD,
                    ) {
                        // Picking a unit sets it and closes the menu in one click. The new unit
                        // changes the next calculate call at once.
                        listOf("mcg", "mg").forEach { u ->
                            DropdownMenuItem(
                                text = { Text(u, color = SP_TEXT) },
                                onClick = { doseUnit = u; doseUnitMenu = false },
                            )
                        }
                    }
                }
            }
        }

        // Save writes the current vial draft as a `peptides.size == 1` preset.
        Button(
            onClick = {
                vm.saveSettings(
                    settings.copy(
                        reconstitutionPresets = settings.reconstitutionPresets + ReconstitutionPreset(
                            id = UUID.randomUUID().toString(),
                            name = name.trim().ifEmpty { "Single preset ${settings.reconstitutionPresets.size + 1}" },
                            waterMl = waterMl,
                            peptides = listOf(
                                ReconstitutionPeptide(name = name, mg = mg, dose = dose, doseUnit = doseUnit),
                            ),
                        ),
                    ),
                )
            },
            enabled = calc.value != null,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = SP_ACCENT, contentColor = Color(0xFF0A0C10)),
        ) { Text("Save preset") }

        HorizontalDivider(Modifier.padding(vertical = 14.dp), color = SP_BORDER)
        Text("Results", color = SP_TEXT, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // The order of the checks matters. The hint comes first, then any error, then the result.
        // When input exists but calculate returns neither an error nor a value, nothing is shown
        // here.
        if (!calculated) {
            Text(
                "Enter vial details to see the draw calculation.",
                color = SP_MUTED,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        } else if (calc.error != null) {
            // This branch is reached only after the null check on calc.error, so the non-null
            // assertion holds here.
            Text(calc.error!!, color = SP_DANGER, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
        } else if (result != null) {
            Column(
                Modifier.fillMaxWidth().padding(top = 10.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(SP_SUCCESS.copy(alpha = 0.08f))
                    .border(1.dp, SP_SUCCESS.copy(alpha = 0.3f), RoundedCornerShape(10.dp))
                    .padding(14.dp),
            ) {
                Text("U-100 syringe draw", color = SP_MUTED, fontSize = 10.sp)
                // Units are shown to one decimal place through formatValue, so 12.345 units
                // appears as roughly 12.3.
                Text(
                    "${formatValue(result.unitsU100, 1)} units",
                    color = SP_SUCCESS,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
                // The strict comparison means a draw of exactly 1.0 unit shows no warning, while
                // 0.5 shows one.
                if (result.unitsU100 < 1.0) {
                    Text(
                        "Below 1 U-100 unit. Check the syringe’s marked resolution; do not round this result to zero.",
                        color = SP_WARNING,
                        fontSize = 11.sp,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // The volume uses three decimals, finer than the units line, because small draws
                // are fractions of a millilitre.
                Text("${formatValue(result.volumeMl, 3)} mL per dose", color = SP_TEXT, fontSize = 12.sp)
                Text("${formatValue(result.concentrationMgMl, 3)} mg/mL concentration", color = SP_MUTED, fontSize = 11.sp)
                // Prefixed with "About" because the value is rounded to one decimal and need not
                // be a whole number of doses.
                Text("About ${formatValue(result.dosesPerVial, 1)} doses per vial", color = SP_MUTED, fontSize = 11.sp)
            }
        }

        // The disclaimer is drawn on every state of the screen, whether or not a result exists.
        Column(
            Modifier.fillMaxWidth().padding(top = 14.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(SP_WARNING.copy(alpha = 0.06f))
                .border(1.dp, SP_WARNING.copy(alpha = 0.2f), RoundedCornerShape(9.dp))
                .padding(12.dp),
        ) {
            Text("Calculation reference only—not dosing advice.", color = SP_WARNING, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(
                "Verify vial strength, U-100 syringe type, units, and prescribed instructions independently.",
                color = SP_MUTED,
                fontSize = 10.sp,
                lineHeight = 15.sp,
            )
        }
    }
    // Adds bottom space after the card for the enclosing layout.
    Spacer(Modifier.height(16.dp))
}

/**
 * Shared numeric field with a label. The label doubles as the accessibility description. The
 * Decimal keyboard only hints at the keyboard layout and does not filter text, so any string
 * reaches onValue and is validated later by the calculation.
 */
@Composable
private fun DecimalInput(label: String, value: String, modifier: Modifier, onValue: (String) -> Unit) {
    Column(modifier) {
        Text(label, color = SP_MUTED, fontSize = 10.sp, modifier = Modifier.padding(bottom = 4.dp))
        OutlinedTextField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            colors = singleInputColors(),
            shape = RoundedCornerShape(8.dp),
        )
    }
}

/**
 * Marked composable because OutlinedTextFieldDefaults.colors is composable. It gives the name,
 * number and unit fields the same dark styling.
 */
@Composable
private fun singleInputColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = SP_TEXT,
    unfocusedTextColor = SP_TEXT,
    focusedContainerColor = SP_FIELD,
    unfocusedContainerColor = SP_FIELD,
    cursorColor = SP_ACCENT,
    focusedBorderColor = SP_ACCENT,
    unfocusedBorderColor = SP_BORDER,
    focusedPlaceholderColor = SP_MUTED,
    unfocusedPlaceholderColor = SP_MUTED,
)

// Dark palette
private val SP_CARD = Color(0xFF13161D)
/**
 * Fill of every input field and of the unit menu.
 */
private val SP_FIELD = Color(0xFF1A1E28)
/**
 * Used for the card outline, the dividers and unfocused field borders.
 */
private val SP_BORDER = Color(0xFF2A3045)
/**
 * Colour of preset load buttons, the Save button, the cursor and focused borders.
 */
private val SP_ACCENT = Color(0xFF4EADC9)
/**
 * Primary text colour for headings, field text and menu items.
 */
private val SP_TEXT = Color(0xFFE8EDF5)
/**
 * Secondary colour for labels, placeholders, Remove buttons and the hint text.
 */
private val SP_MUTED = Color(0xFF7E89A2)
/**
 * Colour of the result card: a faint fill, a stronger border and the units figure.
 */
private val SP_SUCCESS = Color(0xFF3DB87A)
/**
 * Colour of the sub-unit warning and the disclaimer box.
 */
private val SP_WARNING = Color(0xFFF0A04B)
/**
 * Used only for the calculation error message.
 */
private val SP_DANGER = Color(0xFFE05C5C)
/**
 * Every readout goes through this helper, so the decimal places are set only at each call site.
 */
private fun formatValue(value: Double, decimals: Int) = value.formatCalculationNumber(decimals)
