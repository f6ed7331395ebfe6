/*
 * Shows a form that logs a new shot, or edits an existing one, and hands the result to the view
 * model. The form's values live in remembered strings that refill when the edited shot or the
 * preset day changes. save() parses and checks those strings, sets one error message, then calls
 * vm.updateShot or vm.logShot. The callback opens a confirmation dialog only on success, and
 * closing that dialog calls onEditDone when the confirmation says so. LogChoice draws each pick as
 * chips or as a dropdown, following settings.logUsePills, and LogField with logFieldColors styles
 * the text inputs.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel
import com.GQ.PineapplePeps.util.DoseUnits
import com.GQ.PineapplePeps.util.formatCalculationNumber

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Colours private to this screen; the LS_ prefix keeps them apart from other screens' palettes.
 */
private val LS_BG     = Color(0xFF0A0C10)
private val LS_SURF   = Color(0xFF13161D)
private val LS_SURF2  = Color(0xFF1A1E28)
private val LS_SURF3  = Color(0xFF222736)
private val LS_BORDER = Color(0xFF2A3045)
private val LS_ACCENT = Color(0xFF4EADC9)
private val LS_TEXT   = Color(0xFFE8EDF5)
private val LS_MUTED  = Color(0xFF6B7690)
private val LS_DANGER = Color(0xFFE05C5C)

/**
 * Logs a shot, or edits editingShot when it is set. initialDate presets the date (a day picked on
 * the calendar); onEditDone ends edit mode and the preset.
 */
@Composable
fun LogShotScreen(vm: TrackerViewModel, editingShot: Shot?, initialDate: LocalDate?, onEditDone: () -> Unit) {
    // The visible list feeds the peptide choices, while the full list is searched below so an
    // edited shot still finds its peptide.
    val peptides    by vm.visiblePeptides.collectAsState()
    val allPeptides by vm.peptides.collectAsState()
    val settings    by vm.settings.collectAsState()
    // The same zone turns the stored time into text here and the typed text back into epoch
    // milliseconds in save(), so an unedited time round-trips unchanged.
    val zone = ZoneId.systemDefault()
    // One pattern drives the time field's first text, its label, the parse in save() and the error
    // message. For example, 14:05 shows as "14:05" with 24-hour time and "2:05 PM" without it.
    val timePattern = if (settings.use24HourTime) "HH:mm" else "h:mm a"
    // An edited shot starts at its own timestamp; otherwise the form uses the preset day, or
    // today, at the current clock time.
    val start = editingShot?.let { Instant.ofEpochMilli(it.timestampMs).atZone(zone).toLocalDateTime() }
        ?: LocalDateTime.of(initialDate ?: LocalDate.now(), LocalTime.now())

    // The form refills whenever another shot is edited or another day is preset.
    var peptideId   by remember(editingShot, initialDate) { mutableStateOf(editingShot?.peptideId) }
    // A new shot starts with an empty dose rather than a number, so a save without typing fails
    // the dose check.
    var dose        by remember(editingShot, initialDate) { mutableStateOf(editingShot?.dose?.formatCalculationNumber(3) ?: "") }
    // Null means no unit was picked, and shownUnit then follows the peptide.
    var unit        by remember(editingShot, initialDate) { mutableStateOf(editingShot?.unit) }
    // LocalDate.toString gives the ISO yyyy-MM-dd form that LocalDate.parse in save() expects.
    var dateText    by remember(editingShot, initialDate) { mutableStateOf(start.toLocalDate().toString()) }
    // Also keyed on timePattern, so switching the 12/24-hour setting rewrites the field in the new
    // pattern.
    var timeText    by remember(editingShot, initialDate, timePattern) { mutableStateOf(start.format(DateTimeFormatter.ofPattern(timePattern))) }
    var site        by remember(editingShot, initialDate) { mutableStateOf(editingShot?.site ?: "") }
    var sideEffects by remember(editingShot, initialDate) { mutableStateOf(editingShot?.sideEffects ?: "") }
    var notes       by remember(editingShot, initialDate) { mutableStateOf(editingShot?.notes ?: "") }
    // Weight always starts blank, even when editing, because an edit never sends a weight.
    var weight      by remember(editingShot, initialDate) { mutableStateOf("") }
    // Neither the error nor the confirmation is keyed, so both outlive a change of edited shot.
    var error        by remember { mutableStateOf<String?>(null) }
    var confirmation by remember { mutableStateOf<LogConfirmation?>(null) }

    // The edited shot keeps its peptide even when that peptide is hidden from the choices.
    val peptide = allPeptides.find { it.id == peptideId } ?: peptides.firstOrNull()
    // Until a unit is picked, the dose is in the peptide's own unit.
    val shownUnit = unit ?: peptide?.unit?.let(DoseUnits::normalized) ?: "mg"

    // Reads the form at the moment of the tap; nothing is sent until every check passes.
    fun save() {
        // A blank or non-numeric dose gives null.
        val d = dose.trim().toDoubleOrNull()
        // runCatching turns a parse failure of either the date or the time into null, for example
        // a single-digit month that the ISO date parse rejects.
        val at = runCatching {
            LocalDateTime.of(LocalDate.parse(dateText.trim()), LocalTime.parse(timeText.trim(), DateTimeFormatter.ofPattern(timePattern)))
        }.getOrNull()
        val w = weight.trim().toDoubleOrNull()
        // The checks run in order and only the first failing one is shown.
        error = when {
            peptide == null -> "Choose a peptide."
            d == null -> "Enter a positive dose."
            at == null -> "Enter the date as yyyy-MM-dd and the time as $timePattern."
            // A blank weight passes and leaves w null, which logs no weight.
            weight.isNotBlank() && w == null -> "Enter a valid weight."
            else -> null
        }
        // The null checks are repeated so the compiler can treat peptide, d and at as non-null
        // below.
        if (peptide == null || d == null || at == null || error != null) return
        val ms = at.atZone(zone).toInstant().toEpochMilli()
        // Stored as one comma-separated string; pieces are trimmed so "a, b" keeps "b".
        val effects = sideEffects.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // The unit is joined to the dose with no space. The date is shown as typed and the time
        // trimmed.
        val summary = "${d.formatCalculationNumber(3)}$shownUnit of ${peptide.name} on $dateText ${timeText.trim()}"
        // An edit keeps every other field of the shot through copy, joins the effects back without
        // spaces, and passes the old shot as well. Its confirmation ends edit mode when closed.
        if (editingShot != null) {
            vm.updateShot(editingShot.copy(peptideId = peptide.id, dose = d, unit = shownUnit, timestampMs = ms,
                site = site, sideEffects = effects.joinToString(","), notes = notes), editingShot) { r ->
                if (r.isSuccess) confirmation = LogConfirmation("Shot updated", summary, completesEdit = true)
            }
        } else {
            // A new shot sends the side effects as a list plus the optional weight. Peptide, unit,
            // date, time and site stay filled for the next shot.
            vm.logShot(peptide = peptide, dose = d, unit = shownUnit, site = site, sideEffects = effects, notes = notes,
                dateTimeMs = ms, weightLbs = w) { r ->
                if (r.isSuccess) {
                    // A calendar preset ends with its shot; a plain log clears the form for the next.
                    confirmation = LogConfirmation("Shot logged", summary, completesEdit = initialDate != null)
                    dose = ""; sideEffects = ""; notes = ""; weight = ""
                }
            }
        }
    }

    // The OK button and a dismiss share one close action, so tapping outside the dialog also ends
    // edit mode when completesEdit is set.
    confirmation?.let { c ->
        val close = { confirmation = null; if (c.completesEdit) onEditDone() }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close) { Text("OK", color = LS_ACCENT) } },
            title = { Text(c.title, color = LS_TEXT, fontWeight = FontWeight.Bold) },
            text = { Text(c.message, color = LS_MUTED) },
            containerColor = LS_SURF3,
        )
    }

    // The header stays fixed while the form below scrolls and takes the remaining height.
    Column(modifier = Modifier.fillMaxSize().background(LS_BG)) {
        // Header
        Row(modifier = Modifier.fillMaxWidth().background(LS_SURF).padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(if (editingShot != null) "Edit Shot" else "Log Shot", color = LS_TEXT, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Cancel leaves edit mode without saving anything.
            if (editingShot != null) TextButton(onClick = onEditDone) { Text("Cancel", color = LS_MUTED, fontSize = 13.sp) }
        }
        HorizontalDivider(color = LS_BORDER, thickness = 1.dp)

        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Picking a peptide clears the chosen unit so the new peptide's own unit shows. The
            // index points into the visible list, the same list the names come from.
            LogChoice("Peptide", peptides.map { it.name }, peptide?.name ?: "", settings.logUsePills) { i ->
                peptideId = peptides[i].id; unit = null
            }
            LogField("Dose", dose, KeyboardType.Decimal) { dose = it }
            // distinct drops shownUnit when it is already mg or mcg. For example, "IU" gives [mg,
            // mcg, IU], while "mg" gives [mg, mcg].
            val units = listOf("mg", "mcg", shownUnit).distinct()
            // A unit picked here stays until another peptide is picked.
            LogChoice("Unit", units, shownUnit, settings.logUsePills) { i -> unit = units[i] }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) { LogField("Date (yyyy-MM-dd)", dateText) { dateText = it } }
                Box(Modifier.weight(1f)) { LogField("Time ($timePattern)", timeText) { timeText = it } }
            }
            // Choosing the selected site again clears it; a shot may have no site.
            LogChoice("Site", settings.injectionSites, site, settings.logUsePills) { i ->
                val s = settings.injectionSites[i]
                site = if (site == s) "" else s
            }
            LogField("Side effects (comma-separated)", sideEffects) { sideEffects = it }
            LogField("Notes", notes) { notes = it }
            // The weight is logged beside a new shot; an edit changes the shot alone.
            if (editingShot == null) LogField("Weight (lbs, optional)", weight, KeyboardType.Decimal) { weight = it }

            // The message stays until the next save passes every check.
            error?.let { Text(it, color = LS_DANGER, fontSize = 13.sp) }
            Button(onClick = { save() }, modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = LS_ACCENT, contentColor = LS_BG)) {
                Text(if (editingShot != null) "Save Changes" else "Save Shot", fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * One choice among options: chips when pills is on, else a dropdown menu.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun LogChoice(label: String, options: List<String>, selected: String, pills: Boolean, onSelect: (Int) -> Unit) {
    Column {
        // In chip mode the label is plain text above the chips, because chips have no field label
        // of their own.
        if (pills) {
            Text(label, color = LS_MUTED, fontSize = 11.sp, modifier = Modifier.padding(bottom = 4.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip counts as selected by string equality with selected. onSelect gets the
                // position in options, so callers must index the same list they passed.
                options.forEachIndexed { i, o ->
                    FilterChip(selected = o == selected, onClick = { onSelect(i) }, label = { Text(o, fontSize = 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(containerColor = LS_SURF2, labelColor = LS_MUTED, selectedContainerColor = LS_ACCENT.copy(0.15f), selectedLabelColor = LS_ACCENT),
                        border = FilterChipDefaults.filterChipBorder(enabled = true, selected = o == selected, borderColor = LS_BORDER, selectedBorderColor = LS_ACCENT.copy(0.4f)))
                }
            }
        } else {
            // The open flag exists only in dropdown mode and belongs to this one choice.
            var open by remember { mutableStateOf(false) }
            ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }) {
                // A read-only field is the menu anchor. Tapping it opens the menu instead of
                // starting text entry, and it shows the current selection.
                OutlinedTextField(
                    value = selected, onValueChange = {}, readOnly = true, singleLine = true,
                    label = { Text(label) },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
                    modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                    colors = logFieldColors(), shape = RoundedCornerShape(8.dp),
                )
                ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = LS_SURF2) {
                    // Picking an item reports its index and closes the menu in the same click.
                    options.forEachIndexed { i, o ->
                        DropdownMenuItem(text = { Text(o, color = LS_TEXT) }, onClick = { onSelect(i); open = false })
                    }
                }
            }
        }
    }
}

/**
 * One full-width text field, with a plain keyboard unless one is given. The caller owns the value
 * and updates it through onValue.
 */
@Composable
private fun LogField(label: String, value: String, keyboardType: KeyboardType = KeyboardType.Text, onValue: (String) -> Unit) {
    OutlinedTextField(
        value = value, onValueChange = onValue, label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        colors = logFieldColors(), shape = RoundedCornerShape(8.dp),
    )
}

/**
 * Shared colours for LogField and the dropdown anchor in LogChoice, so both look alike.
 */
@Composable
private fun logFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = LS_TEXT, unfocusedTextColor = LS_TEXT,
    focusedContainerColor = LS_SURF2, unfocusedContainerColor = LS_SURF2,
    focusedBorderColor = LS_ACCENT, unfocusedBorderColor = LS_BORDER, cursorColor = LS_ACCENT,
    focusedLabelColor = LS_ACCENT, unfocusedLabelColor = LS_MUTED,
)
