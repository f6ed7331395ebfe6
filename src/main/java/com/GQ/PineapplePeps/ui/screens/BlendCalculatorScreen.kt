package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GQ.PineapplePeps.data.model.ReconstitutionPeptide
import com.GQ.PineapplePeps.data.model.ReconstitutionPreset
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel
import com.GQ.PineapplePeps.util.BlendCalculatorMath
import com.GQ.PineapplePeps.util.BlendComponentInput
import com.GQ.PineapplePeps.util.formatCalculationNumber
import java.util.UUID

private val BC_CARD    = Color(0xFF13161D)
private val BC_BORDER  = Color(0xFF2A3045)
private val BC_ACCENT  = Color(0xFF4EADC9)
private val BC_TEXT    = Color(0xFFE8EDF5)
private val BC_MUTED   = Color(0xFF7E89A2)
private val BC_SUCCESS = Color(0xFF3DB87A)
private val BC_WARNING = Color(0xFFF0A04B)
private val BC_DANGER  = Color(0xFFE05C5C)

/** Starting presets for pre-blended vials, anchored on their BPC-157 dose. */
private val COMMON_BLENDS = listOf(
    CommonBlend("GLOW", listOf("GHK-Cu" to 50.0, "BPC-157" to 10.0, "TB-500" to 10.0), 1, 500.0, "mcg"),
    CommonBlend("KLOW", listOf("GHK-Cu" to 50.0, "BPC-157" to 10.0, "TB-500" to 10.0, "KPV" to 10.0), 1, 500.0, "mcg"),
    CommonBlend("Wolverine", listOf("BPC-157" to 10.0, "TB-500" to 10.0), 0, 500.0, "mcg"),
)

// Components are kept as preset strings, flattened four to a component for saved state.
private val ComponentsSaver = listSaver<List<ReconstitutionPeptide>, String>(
    save = { list -> list.flatMap { listOf(it.name, it.mg, it.dose, it.doseUnit) } },
    restore = { flat -> flat.chunked(4).map { ReconstitutionPeptide(it[0], it[1], it[2], it[3]) } },
)

/**
 * Blend calculator: one pre-blended vial drawn by an anchor peptide's dose, or separate vials
 * mixed into one blend. Saves its inputs as presets with a mode in settings.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BlendCalculatorScreen(vm: TrackerViewModel) {
    val settings by vm.settings.collectAsState()
    var mode by rememberSaveable { mutableStateOf(BlendCalculatorMath.MODE_PREBLENDED) }
    var components by rememberSaveable(stateSaver = ComponentsSaver) { mutableStateOf(listOf(ReconstitutionPeptide(), ReconstitutionPeptide())) }
    var anchorIndex by rememberSaveable { mutableStateOf(0) }
    var reconMode by rememberSaveable { mutableStateOf(BlendCalculatorMath.RECON_WATER) }
    var reconValue by rememberSaveable { mutableStateOf("") }
    var container by rememberSaveable { mutableStateOf(BlendCalculatorMath.CONTAINER_SOURCE) }
    var maxVolume by rememberSaveable { mutableStateOf("") }
    var forceMax by rememberSaveable { mutableStateOf(false) }
    var presetName by rememberSaveable { mutableStateOf("") }
    val preblended = mode == BlendCalculatorMath.MODE_PREBLENDED

    // Blank or unparseable fields become NaN, and the math decides the error.
    val inputs = components.map {
        BlendComponentInput(
            it.name,
            it.mg.toDoubleOrNull() ?: Double.NaN,
            BlendCalculatorMath.doseToMg(it.dose.toDoubleOrNull() ?: Double.NaN, it.doseUnit),
        )
    }
    val pre = if (preblended) BlendCalculatorMath.calculatePreBlended(
        inputs, anchorIndex, inputs.getOrNull(anchorIndex)?.doseMg ?: Double.NaN, reconMode, reconValue.toDoubleOrNull() ?: Double.NaN,
    ) else null
    val mix = if (!preblended) BlendCalculatorMath.calculateMix(inputs, container, maxVolume.toDoubleOrNull() ?: Double.NaN, forceMax) else null
    val error = pre?.error ?: mix?.error
    val calculated = components.any { it.mg.isNotBlank() || it.dose.isNotBlank() }
    // Presets with a mode, or older ones with several peptides, belong to this calculator.
    val savedBlends = settings.reconstitutionPresets.filter { it.mode != null || it.peptides.size > 1 }

    fun update(index: Int, change: (ReconstitutionPeptide) -> ReconstitutionPeptide) {
        components = components.mapIndexed { i, c -> if (i == index) change(c) else c }
    }

    Text(
        "BLEND CALCULATOR",
        modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 8.dp),
        color = BC_MUTED, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
    )
    Column(
        Modifier.padding(horizontal = 16.dp).clip(RoundedCornerShape(12.dp)).background(BC_CARD)
            .border(1.dp, BC_BORDER, RoundedCornerShape(12.dp)).padding(16.dp),
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = preblended, onClick = { mode = BlendCalculatorMath.MODE_PREBLENDED }, label = { Text("Pre-blended vial") })
            FilterChip(selected = !preblended, onClick = { mode = BlendCalculatorMath.MODE_MIX }, label = { Text("Mix separate vials") })
        }
        Text("Common blends", color = BC_MUTED, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            COMMON_BLENDS.forEach { blend ->
                TextButton(onClick = {
                    mode = BlendCalculatorMath.MODE_PREBLENDED
                    anchorIndex = blend.anchorIndex
                    components = blend.components.mapIndexed { i, (name, mg) ->
                        ReconstitutionPeptide(name, mg.formatCalculationNumber(3),
                            if (i == blend.anchorIndex) blend.anchorDose.formatCalculationNumber(3) else "", blend.anchorUnit)
                    }
                }) { Text(blend.label, color = BC_ACCENT) }
            }
        }
        if (savedBlends.isNotEmpty()) {
            Text("Saved blend presets", color = BC_MUTED, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp))
            savedBlends.forEach { preset ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = {
                        mode = preset.mode ?: BlendCalculatorMath.MODE_PREBLENDED
                        components = preset.peptides
                        anchorIndex = preset.anchorIndex ?: 0
                        reconMode = preset.reconstitutionMode ?: BlendCalculatorMath.RECON_WATER
                        container = preset.container ?: BlendCalculatorMath.CONTAINER_SOURCE
                        forceMax = preset.forceMaxBac ?: false
                        if (mode == BlendCalculatorMath.MODE_MIX) maxVolume = preset.waterMl else reconValue = preset.waterMl
                    }) { Text(preset.name, color = BC_ACCENT) }
                    TextButton(onClick = {
                        vm.saveSettings(settings.copy(reconstitutionPresets = settings.reconstitutionPresets.filterNot { it.id == preset.id }))
                    }) { Text("Remove", color = BC_MUTED) }
                }
            }
        }

        HorizontalDivider(Modifier.padding(vertical = 12.dp), color = BC_BORDER)
        components.forEachIndexed { index, c ->
            val n = index + 1
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Peptide $n", color = BC_TEXT, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (preblended) {
                    FilterChip(selected = anchorIndex == index, onClick = { anchorIndex = index }, label = { Text("Anchor", fontSize = 11.sp) })
                }
                if (components.size > 1) TextButton(onClick = {
                    components = components.filterIndexed { i, _ -> i != index }
                    if (anchorIndex >= components.size) anchorIndex = 0
                }) { Text("Remove", color = BC_MUTED, fontSize = 11.sp) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BlendInput("Peptide $n name", c.name, Modifier.weight(1f), KeyboardType.Text) { v -> update(index) { it.copy(name = v) } }
                BlendInput("Peptide $n mg", c.mg, Modifier.weight(1f)) { v -> update(index) { it.copy(mg = v) } }
            }
            // A pre-blended vial is dosed by its anchor alone; a mix needs every peptide's dose.
            if (!preblended || anchorIndex == index) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    BlendInput("Peptide $n dose", c.dose, Modifier.weight(1f)) { v -> update(index) { it.copy(dose = v) } }
                    TextButton(onClick = { update(index) { it.copy(doseUnit = if (it.doseUnit == "mcg") "mg" else "mcg") } }) {
                        Text(c.doseUnit, color = BC_ACCENT)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        if (components.size < 10) {
            TextButton(onClick = { components = components + ReconstitutionPeptide() }) { Text("+ Add peptide", color = BC_ACCENT) }
        }

        HorizontalDivider(Modifier.padding(vertical = 12.dp), color = BC_BORDER)
        if (preblended) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(selected = reconMode == BlendCalculatorMath.RECON_WATER, onClick = { reconMode = BlendCalculatorMath.RECON_WATER }, label = { Text("I know the BAC water") })
                FilterChip(selected = reconMode == BlendCalculatorMath.RECON_DRAW, onClick = { reconMode = BlendCalculatorMath.RECON_DRAW }, label = { Text("I want a target draw") })
            }
            BlendInput(if (reconMode == BlendCalculatorMath.RECON_DRAW) "Target draw (units)" else "BAC water (mL)", reconValue, Modifier.fillMaxWidth()) { reconValue = it }
        } else {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(selected = container == BlendCalculatorMath.CONTAINER_SOURCE, onClick = { container = BlendCalculatorMath.CONTAINER_SOURCE }, label = { Text("Blend in a source vial") })
                FilterChip(selected = container == BlendCalculatorMath.CONTAINER_NEW, onClick = { container = BlendCalculatorMath.CONTAINER_NEW }, label = { Text("Blend in a new vial") })
            }
            BlendInput("Maximum blend volume (mL)", maxVolume, Modifier.fillMaxWidth()) { maxVolume = it }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Fill to the maximum volume", color = BC_TEXT, fontSize = 12.sp)
                Switch(checked = forceMax, onCheckedChange = { forceMax = it })
            }
        }

        OutlinedTextField(
            value = presetName, onValueChange = { presetName = it }, singleLine = true,
            label = { Text("Preset name (optional)") }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        Button(
            onClick = {
                vm.saveSettings(settings.copy(reconstitutionPresets = settings.reconstitutionPresets + ReconstitutionPreset(
                    id = UUID.randomUUID().toString(),
                    name = presetName.trim().ifEmpty { "Blend preset ${settings.reconstitutionPresets.size + 1}" },
                    waterMl = if (preblended) reconValue else maxVolume,
                    peptides = components,
                    mode = mode,
                    anchorIndex = if (preblended) anchorIndex else null,
                    reconstitutionMode = if (preblended) reconMode else null,
                    container = if (preblended) null else container,
                    forceMaxBac = if (preblended) null else forceMax,
                )))
            },
            enabled = error == null,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BC_ACCENT, contentColor = Color(0xFF0A0C10)),
        ) { Text("Save preset") }

        HorizontalDivider(Modifier.padding(vertical = 14.dp), color = BC_BORDER)
        Text("Results", color = BC_TEXT, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        val p = pre?.value
        val m = mix?.value
        if (!calculated) {
            Text("Enter the blend details to see the draw calculation.", color = BC_MUTED, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
        } else if (error != null) {
            Text(error, color = BC_DANGER, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp))
        } else if (p != null) {
            BlendResult("${p.unitsPerDose.formatCalculationNumber(1)} units", listOf(
                "${p.volumePerDoseMl.formatCalculationNumber(3)} mL per dose",
                "Reconstitute with ${p.bacWaterMl.formatCalculationNumber(2)} mL BAC water",
                "${p.totalConcentrationMgMl.formatCalculationNumber(3)} mg/mL in total",
                "${p.doses} full doses per vial",
            ) + p.components.mapIndexed { i, c -> "${componentLabel(c, i)}: ${p.perDoseMg[i].formatCalculationNumber(3)} mg per dose" })
        } else if (m != null) {
            BlendResult("${m.unitsPerDose.formatCalculationNumber(1)} units", listOf(
                "${m.doses} doses in ${m.finalVolumeMl.formatCalculationNumber(2)} mL",
                "Add ${m.additionalBacWaterMl.formatCalculationNumber(2)} mL BAC water to the blend",
            ) + m.components.mapIndexed { i, c ->
                val plan = m.plans[i]
                val step = if (m.container == BlendCalculatorMath.CONTAINER_SOURCE && i == m.sourceIndex) {
                    "keep ${plan.keepVolumeMl.formatCalculationNumber(3)} mL as the blend vial, withdraw ${plan.withdrawVolumeMl.formatCalculationNumber(3)} mL"
                } else {
                    "transfer ${plan.transferVolumeMl.formatCalculationNumber(3)} mL"
                }
                "${componentLabel(c, i)}: reconstitute with ${plan.reconVolumeMl.formatCalculationNumber(2)} mL, $step; ${m.leftoverMg[i].formatCalculationNumber(3)} mg left over"
            }, warning = if (m.overflow) "The transfers exceed the maximum blend volume." else null)
        }
        Text(
            "Calculation reference only—not dosing advice.",
            color = BC_WARNING, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp),
        )
    }
    Spacer(Modifier.height(16.dp))
}

private fun componentLabel(c: BlendComponentInput, index: Int) = c.name.trim().ifEmpty { "Peptide ${index + 1}" }

@Composable
private fun BlendResult(draw: String, lines: List<String>, warning: String? = null) {
    Column(
        Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(10.dp))
            .background(BC_SUCCESS.copy(alpha = 0.08f)).border(1.dp, BC_SUCCESS.copy(alpha = 0.3f), RoundedCornerShape(10.dp))
            .padding(14.dp),
    ) {
        Text("U-100 syringe draw per dose", color = BC_MUTED, fontSize = 10.sp)
        Text(draw, color = BC_SUCCESS, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        warning?.let { Text(it, color = BC_WARNING, fontSize = 11.sp) }
        Spacer(Modifier.height(8.dp))
        lines.forEach { Text(it, color = BC_TEXT, fontSize = 12.sp) }
    }
}

@Composable
private fun BlendInput(label: String, value: String, modifier: Modifier, keyboardType: KeyboardType = KeyboardType.Decimal, onValue: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        label = { Text(label, fontSize = 10.sp) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = modifier.semantics { contentDescription = label },
    )
}
