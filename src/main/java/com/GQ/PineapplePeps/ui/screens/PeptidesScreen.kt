/*
 * Lists every peptide in the user's order, lets rows be dragged to reorder, hidden or shown, and
 * opens an editor for an existing or a new peptide. One remembered value, editing, switches the
 * whole screen between the list and the editor. Dragging works on a local copy of the order
 * through ReorderablePeptideDragHandler, which shares the dragged index and offset with the rows
 * and reports the final order to vm.reorderPeptides. The editor checks its fields, stores the
 * reminder settings, then saves through the view model. Deletion goes through an extra
 * confirmation.
 */
package com.GQ.PineapplePeps.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import com.GQ.PineapplePeps.data.model.DEFAULT_PEPTIDE_COLOR_HEX
import com.GQ.PineapplePeps.data.model.DEFAULT_PEPTIDE_HALF_LIFE_HOURS
import com.GQ.PineapplePeps.data.model.DEFAULT_PEPTIDE_TMAX_HOURS
import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel
import com.GQ.PineapplePeps.util.DefaultPeptides
import com.GQ.PineapplePeps.util.ReminderConfig
import com.GQ.PineapplePeps.util.defaultReminderIntervalDays
import com.GQ.PineapplePeps.util.formatCalculationNumber
import com.GQ.PineapplePeps.util.loadReminders
import com.GQ.PineapplePeps.util.saveReminder
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Colours private to this screen.
 */
private val PS_BG     = Color(0xFF0A0C10)
private val PS_SURF   = Color(0xFF13161D)
private val PS_SURF3  = Color(0xFF222736)
private val PS_BORDER = Color(0xFF2A3045)
private val PS_ACCENT = Color(0xFF4EADC9)
private val PS_TEXT   = Color(0xFFE8EDF5)
private val PS_MUTED  = Color(0xFF6B7690)
private val PS_DANGER = Color(0xFFE05C5C)

/** Frequencies DoseSchedule.parse reads, plus "As needed", which has no reminder. */
private val FREQUENCIES = listOf("Daily", "EOD", "2x Daily", "3x Daily", "3x/week", "2x/week", "Weekly", "Every 2 weeks", "Monthly", "As needed")
/**
 * Matches a whole custom frequency such as "Every 10 days" or "every 1 day" and captures the
 * number. Ignoring case lets the "Every N days" text written by save() be read back when the
 * peptide is edited.
 */
private val CUSTOM_INTERVAL = Regex("""every (\d+) days?""", RegexOption.IGNORE_CASE)

/**
 * The peptide list: long-press and drag a row to reorder, hide or show it, open its editor, or add
 * a new one.
 */
@Composable
fun PeptidesScreen(vm: TrackerViewModel) {
    // The ordered list includes hidden peptides; the hidden set only greys their names and flips
    // the Show/Hide label.
    val peptides by vm.orderedPeptides.collectAsState()
    val hidden by vm.hiddenPeptides.collectAsState()
    // Null shows the list; a peptide opens its editor, and a blank id means a new peptide.
    var editing by remember { mutableStateOf<Peptide?>(null) }
    // Only while the editor is open does back return to the list, rather than leaving the screen.
    BackHandler(enabled = editing != null) { editing = null }
    editing?.let { p ->
        PeptideEditor(vm, p, onClose = { editing = null })
        // Returning here keeps the list from being composed under the editor.
        return
    }

    // A local copy, so a dragged row moves before the new order comes back from the view model.
    val items = remember(peptides) { mutableStateOf(peptides) }
    // -1 means no row is being dragged.
    val draggingIdx = remember { mutableIntStateOf(-1) }
    // Pixel distance of the dragged row from its own slot, applied through offset.
    val dragOffsetY = remember { mutableFloatStateOf(0f) }
    val rowHeight = 60.dp
    // Every row has this fixed height, so its pixel size lets the drag handler relate a drag
    // distance to a number of rows.
    val rowHeightPx = with(LocalDensity.current) { rowHeight.toPx() }

    Column(Modifier.fillMaxSize().background(PS_BG).verticalScroll(rememberScrollState())) {
        Text("Long-press and drag a peptide to reorder it. Hidden peptides stay out of logging, Home, charts and reminders.",
            color = PS_MUTED, fontSize = 11.sp, modifier = Modifier.padding(16.dp))
        // key(p.id) ties each row's remembered state to its peptide rather than its position, so
        // reordering does not mix them up.
        items.value.forEachIndexed { index, p ->
            key(p.id) {
                val dragging = draggingIdx.intValue == index
                // The handler is rebuilt when the row's index or the list changes, so it always
                // works from the row's current place.
                val handler = remember(index, items.value) {
                    ReorderablePeptideDragHandler(index, draggingIdx, dragOffsetY, rowHeightPx, vm::reorderPeptides, items)
                }
                // The handler is both the pointerInput key and the gesture block, so a new handler
                // restarts the gesture. The dragged row is raised with zIndex to draw over its
                // neighbours.
                Row(
                    Modifier.fillMaxWidth().height(rowHeight).zIndex(if (dragging) 1f else 0f)
                        .offset { IntOffset(0, if (dragging) dragOffsetY.floatValue.roundToInt() else 0) }
                        .background(if (dragging) PS_SURF3 else PS_SURF)
                        .pointerInput(handler, handler)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dot's colour comes from the peptide's stored hex string.
                    Box(Modifier.size(12.dp).background(Color(android.graphics.Color.parseColor(p.colorHex)), CircleShape))
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(p.name, color = if (p.id in hidden) PS_MUTED else PS_TEXT, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text("${p.defaultDose.formatCalculationNumber(3)} ${p.unit} · ${p.frequency}", color = PS_MUTED, fontSize = 11.sp)
                    }
                    // Visibility toggles right away through the view model; the row stays in the
                    // list either way.
                    TextButton(onClick = { vm.togglePeptideVisibility(p.id) }) {
                        Text(if (p.id in hidden) "Show" else "Hide", color = PS_MUTED, fontSize = 12.sp)
                    }
                    TextButton(onClick = { editing = p }) { Text("Edit", color = PS_ACCENT, fontSize = 12.sp) }
                }
                HorizontalDivider(color = PS_BORDER)
            }
        }
        // An empty id marks the peptide as new for the editor. It starts with the default
        // half-life, Tmax and colour.
        OutlinedButton(
            onClick = {
                editing = Peptide("", "", 0.0, "mg", "Weekly", DEFAULT_PEPTIDE_HALF_LIFE_HOURS, DEFAULT_PEPTIDE_TMAX_HOURS, DEFAULT_PEPTIDE_COLOR_HEX)
            },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(9.dp),
        ) { Text("+ Add Peptide", color = PS_ACCENT, fontSize = 13.sp) }
    }
}

/**
 * Adds or edits one peptide with its reminder. The reminder is stored before the peptide is saved,
 * so the reconcile that follows the save schedules or cancels it.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun PeptideEditor(vm: TrackerViewModel, start: Peptide, onClose: () -> Unit) {
    // The context reads and writes reminder settings and checks the notification permission.
    val context = LocalContext.current
    val settings by vm.settings.collectAsState()
    val isNew = start.id.isEmpty()
    // Holds the digits of a custom frequency, for example "10" from "Every 10 days", or null for
    // any listed frequency.
    val customStart = CUSTOM_INTERVAL.matchEntire(start.frequency.trim())?.groupValues?.get(1)
    var name      by remember { mutableStateOf(start.name) }
    // A new peptide shows an empty dose rather than its zero placeholder.
    var dose      by remember { mutableStateOf(if (isNew) "" else start.defaultDose.formatCalculationNumber(3)) }
    var unit      by remember { mutableStateOf(start.unit) }
    var frequency by remember { mutableStateOf(start.frequency) }
    var custom    by remember { mutableStateOf(customStart != null) }
    var customDays by remember { mutableStateOf(customStart ?: "") }
    var halfLife  by remember { mutableStateOf(start.halfLifeHours.formatCalculationNumber(2)) }
    var tmax      by remember { mutableStateOf(start.tmaxHours.formatCalculationNumber(2)) }
    var colorHex  by remember { mutableStateOf(start.colorHex) }
    // Read once when the editor opens; the editor's values start from it.
    val stored = remember { loadReminders(context)[start.id] }
    // The reminder is off unless one was stored as enabled, and the time defaults to 8:00.
    var reminderOn by remember { mutableStateOf(stored?.enabled == true) }
    var hour      by remember { mutableIntStateOf(stored?.hour ?: 8) }
    var minute    by remember { mutableIntStateOf(stored?.minute ?: 0) }
    var pickTime  by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var error     by remember { mutableStateOf<String?>(null) }
    // The permission is asked for when the first reminder is turned on; a refusal turns it off again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) reminderOn = false
    }

    // Checks the fields, writes the reminder, then saves the peptide.
    fun save() {
        val d = dose.trim().toDoubleOrNull()
        val hl = halfLife.trim().toDoubleOrNull()
        val tm = tmax.trim().toDoubleOrNull()
        val days = customDays.trim().toIntOrNull()
        // The checks run in order and only the first failing one is shown.
        error = when {
            name.isBlank() -> "Enter a name."
            // A default dose of zero is accepted; only a missing or negative number fails.
            d == null || d < 0.0 -> "Enter a dose."
            // The interval is only checked while custom is on, so stray text in a hidden field
            // does not block a save.
            custom && (days == null || days !in 1..3650) -> "Enter a custom interval of 1 to 3650 days."
            hl == null || hl <= 0.0 -> "Enter a positive half-life."
            tm == null || tm <= 0.0 -> "Enter a positive Tmax."
            else -> null
        }
        if (error != null || d == null || hl == null || tm == null) return
        // For example, custom with 10 gives "Every 10 days", the form CUSTOM_INTERVAL reads back
        // next time.
        val freq = if (custom) "Every $days days" else frequency
        // copy keeps any fields the form does not touch, and a new peptide gets a random UUID
        // here.
        val p = start.copy(
            id = start.id.ifEmpty { UUID.randomUUID().toString() }, name = name.trim(), defaultDose = d, unit = unit.trim(),
            frequency = freq, halfLifeHours = hl, tmaxHours = tm, colorHex = colorHex,
        )
        // The reminder is keyed by the final id, so a new peptide's reminder matches the id it is
        // saved under. It is written even when off, so switching it off is recorded.
        saveReminder(context, p.id, ReminderConfig(reminderOn, hour, minute, defaultReminderIntervalDays(freq)))
        // An edit passes the original peptide and a new one passes null. The editor closes only
        // after a successful save and otherwise stays open.
        vm.savePeptide(p, if (isNew) null else start) { r -> if (r.isSuccess) onClose() }
    }

    // The picker starts at the current reminder time. OK copies its hour and minute back, and
    // Cancel or dismiss keeps the old time.
    if (pickTime) {
        val state = rememberTimePickerState(hour, minute, settings.use24HourTime)
        AlertDialog(
            onDismissRequest = { pickTime = false },
            confirmButton = { TextButton(onClick = { hour = state.hour; minute = state.minute; pickTime = false }) { Text("OK", color = PS_ACCENT) } },
            dismissButton = { TextButton(onClick = { pickTime = false }) { Text("Cancel", color = PS_MUTED) } },
            text = { TimePicker(state) },
            containerColor = PS_SURF3,
        )
    }

    Column(
        Modifier.fillMaxSize().background(PS_BG).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(if (isNew) "New Peptide" else "Edit ${start.name}", color = PS_TEXT, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        PeptideField("Name", name) { name = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) { PeptideField("Default dose", dose, KeyboardType.Decimal) { dose = it } }
            Box(Modifier.weight(1f)) { PeptideField("Unit", unit) { unit = it } }
        }
        Text("Frequency", color = PS_MUTED, fontSize = 11.sp)
        // Picking a listed frequency turns custom mode off, and a listed chip shows selected only
        // while custom is off.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FREQUENCIES.forEach { f ->
                FilterChip(selected = !custom && frequency == f, onClick = { frequency = f; custom = false }, label = { Text(f, fontSize = 12.sp) })
            }
            FilterChip(selected = custom, onClick = { custom = true }, label = { customIntervalLabel() })
        }
        // The typed interval is kept while custom is off, so turning it back on restores it.
        if (custom) PeptideField("Every how many days", customDays, KeyboardType.Number) { customDays = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.weight(1f)) { PeptideField("Half-life (hours)", halfLife, KeyboardType.Decimal) { halfLife = it } }
            Box(Modifier.weight(1f)) { PeptideField("Tmax (hours)", tmax, KeyboardType.Decimal) { tmax = it } }
        }
        Text("Colour", color = PS_MUTED, fontSize = 11.sp)
        // Offers the default peptides' colours plus the default colour, once each. The ring marks
        // the current colour, compared without regard to case.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (DefaultPeptides.all.map { it.colorHex } + DEFAULT_PEPTIDE_COLOR_HEX).distinct().forEach { hex ->
                Box(
                    Modifier.size(28.dp).background(Color(android.graphics.Color.parseColor(hex)), CircleShape)
                        .border(2.dp, if (hex.equals(colorHex, ignoreCase = true)) PS_TEXT else Color.Transparent, CircleShape)
                        .clickable { colorHex = hex }.semantics { contentDescription = "Colour $hex" }
                )
            }
        }

        HorizontalDivider(color = PS_BORDER)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Dose reminder", color = PS_TEXT, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("Follows the frequency, counted from the last logged shot", color = PS_MUTED, fontSize = 11.sp)
            }
            // The switch flips first, so a refused permission can turn it back off. On Android 13
            // and later the notification permission is asked for only when it is not yet granted.
            Switch(
                checked = reminderOn,
                onCheckedChange = { on ->
                    reminderOn = on
                    if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                    ) permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                },
                modifier = Modifier.semantics { contentDescription = "Dose reminder" },
            )
        }
        if (reminderOn) {
            // The reminder time follows the same 12/24-hour setting as the rest of the app.
            val time = LocalTime.of(hour, minute).format(DateTimeFormatter.ofPattern(if (settings.use24HourTime) "HH:mm" else "h:mm a"))
            TextButton(onClick = { pickTime = true }) { Text("Reminder time: $time", color = PS_ACCENT) }
        }

        error?.let { Text(it, color = PS_DANGER, fontSize = 13.sp) }
        Button(onClick = { save() }, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = PS_ACCENT, contentColor = PS_BG)) {
            Text("Save Peptide", fontWeight = FontWeight.Bold)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Leaving here saves nothing, including the reminder, since only save() stores it.
            TextButton(onClick = onClose) { deletePeptideCancelText() }
            // Only an existing peptide can be deleted, and the button hides while the confirmation
            // row is shown.
            if (!isNew && !confirmDelete) TextButton(onClick = { confirmDelete = true }) { deletePeptideButtonText() }
        }
        // Deleting a peptide deletes its logged shots with it, so it asks once more.
        if (confirmDelete) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Delete ${start.name} and all its shots?", color = PS_TEXT, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // The editor closes only after a successful delete.
                TextButton(onClick = { vm.deletePeptide(start) { r -> if (r.isSuccess) onClose() } }) { peptideConfirmYesText() }
                TextButton(onClick = { confirmDelete = false }) { peptideConfirmNoText() }
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * One single-line text field whose label also serves as its accessibility description.
 */
@Composable
private fun PeptideField(label: String, value: String, keyboardType: KeyboardType = KeyboardType.Text, onValue: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = label },
    )
}
