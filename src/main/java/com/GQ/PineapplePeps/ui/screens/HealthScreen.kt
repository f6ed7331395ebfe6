package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GQ.PineapplePeps.data.repository.HealthActivitySummary
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel
import com.GQ.PineapplePeps.util.DailyLogDateComparator
import com.GQ.PineapplePeps.util.WeightTimeComparator
import com.GQ.PineapplePeps.util.formatCalculationNumber

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val SURF   = Color(0xFF13161D)
private val BORDER = Color(0xFF2A3045)
private val MUTED  = Color(0xFF6B7690)
private val DANGER = Color(0xFFE05C5C)

/**
 * Daily log (water, protein, calories, notes) for a chosen day, the goals kept in Settings, weight
 * entry, and the history of both with inline delete.
 */
@Composable
fun HealthScreen(vm: TrackerViewModel) {
    val dailyLogs by vm.dailyLogs.collectAsState()
    val weights   by vm.weights.collectAsState()
    val settings  by vm.settings.collectAsState()
    val activity  by vm.healthActivitySummary.collectAsState(HealthActivitySummary())

    var date      by remember { mutableStateOf(LocalDate.now()) }
    var water     by remember { mutableStateOf("") }
    var protein   by remember { mutableStateOf("") }
    var calories  by remember { mutableStateOf("") }
    var notes     by remember { mutableStateOf("") }
    var weight    by remember { mutableStateOf("") }
    var error     by remember { mutableStateOf<String?>(null) }
    var showGoals by remember { mutableStateOf(false) }
    // Id of the one history row asking "Delete?"; daily logs and weights have distinct ids.
    var deleteTarget by remember { mutableStateOf<String?>(null) }

    val cardMod = Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp)).background(SURF)
        .border(1.dp, BORDER, RoundedCornerShape(11.dp)).padding(12.dp)

    Column(
        modifier = Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Health", color = TEXT, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            OutlinedButton(onClick = { showGoals = true }, content = goalsButtonLambda)
        }

        // Today's activity imported from Health Connect, when there is any.
        if (activity.steps != null || activity.distanceMiles != null || activity.activeCalories != null) {
            Column(modifier = cardMod) {
                Text("Today's Activity", color = TEXT, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(listOfNotNull(activity.steps?.let { "$it steps" }, activity.distanceMiles?.let { "${it.formatCalculationNumber(2)} mi" },
                    activity.activeCalories?.let { "${it.formatCalculationNumber(0)} kcal active" }).joinToString(" · "), color = MUTED, fontSize = 12.sp)
                if (activity.sourceNames.isNotEmpty()) Text("From ${activity.sourceNames.joinToString(", ")}", color = MUTED, fontSize = 12.sp)
            }
        }

        // Daily entry
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { date = date.minusDays(1) }) { Text("‹", color = TEXT, fontSize = 18.sp) }
            Text(if (date == LocalDate.now()) "Today" else date.toString(), color = TEXT, fontSize = 14.sp)
            TextButton(onClick = { date = date.plusDays(1) }) { Text("›", color = TEXT, fontSize = 18.sp) }
        }
        OutlinedTextField(water, { water = it }, label = { Text("Water (oz)") }, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
        OutlinedTextField(protein, { protein = it }, label = { Text("Protein (g)") }, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
        OutlinedTextField(calories, { calories = it }, label = { Text("Calories (kcal)") }, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
        OutlinedTextField(notes, { notes = it }, label = notesOptionalLabelLambda, modifier = Modifier.fillMaxWidth())
        error?.let { Text(it, color = DANGER, fontSize = 12.sp) }
        Button(
            onClick = {
                val w = water.toDoubleOrNull() ?: 0.0
                val p = protein.toDoubleOrNull() ?: 0.0
                val c = calories.toIntOrNull() ?: 0
                // An entry with no value and no notes would change nothing, so it is refused.
                if (w <= 0 && p <= 0 && c <= 0 && notes.isBlank()) {
                    error = "Enter water, protein, calories or notes"
                } else {
                    vm.logDailyEntry(waterOz = w, proteinG = p, calories = c, notes = notes, date = date.toString())
                    water = ""; protein = ""; calories = ""; notes = ""; error = null
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = ACCENT),
            content = logEntryButtonLambda
        )

        // Weight
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(weight, { weight = it }, label = { Text("Weight (lbs)") }, modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            OutlinedButton(onClick = {
                weight.toDoubleOrNull()?.takeIf { it > 0 }?.let { vm.logWeight(it); weight = "" }
            }) { Text("Log Weight", color = ACCENT) }
        }

        // History, newest first
        Text("History", color = TEXT, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        if (dailyLogs.isEmpty() && weights.isEmpty()) Text("Nothing logged yet", color = MUTED, fontSize = 13.sp)
        dailyLogs.sortedWith(DailyLogDateComparator()).reversed().forEach { log ->
            Column(modifier = cardMod) {
                HistoryHeader(log.date, deleteTarget == log.id, onAsk = { deleteTarget = log.id },
                    onYes = { vm.deleteDailyLog(log); deleteTarget = null }, onNo = { deleteTarget = null })
                Text("Water ${log.waterOz.formatCalculationNumber(1)} oz · Protein ${log.proteinG.formatCalculationNumber(1)} g · " +
                    "Calories ${log.caloriesKcal} kcal", color = MUTED, fontSize = 12.sp)
                if (log.notes.isNotEmpty()) Text(log.notes, color = MUTED, fontSize = 12.sp)
            }
        }
        weights.sortedWith(WeightTimeComparator()).reversed().forEach { w ->
            Column(modifier = cardMod) {
                HistoryHeader("${w.weightLbs.formatCalculationNumber(1)} lbs", deleteTarget == w.id, onAsk = { deleteTarget = w.id },
                    onYes = { vm.deleteWeight(w); deleteTarget = null }, onNo = { deleteTarget = null })
                Text(Instant.ofEpochMilli(w.timestampMs).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern(if (settings.use24HourTime) "MMM d, yyyy HH:mm" else "MMM d, yyyy h:mm a")),
                    color = MUTED, fontSize = 12.sp)
            }
        }
    }

    if (showGoals) {
        var waterGoal   by remember { mutableStateOf(settings.waterGoalOz.toString()) }
        var proteinGoal by remember { mutableStateOf(settings.proteinGoalG.toString()) }
        var calorieGoal by remember { mutableStateOf(settings.calorieGoal.toString()) }
        var goalWeight  by remember { mutableStateOf(settings.goalWeightLbs?.formatCalculationNumber(1) ?: "") }
        AlertDialog(
            onDismissRequest = { showGoals = false },
            title = { Text("Daily Goals") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(waterGoal, { waterGoal = it }, label = { Text("Water goal (oz)") }, singleLine = true)
                    OutlinedTextField(proteinGoal, { proteinGoal = it }, label = { Text("Protein goal (g)") }, singleLine = true)
                    OutlinedTextField(calorieGoal, { calorieGoal = it }, label = { Text("Calorie goal (kcal)") }, singleLine = true)
                    OutlinedTextField(goalWeight, { goalWeight = it }, label = { Text("Goal weight (lbs, optional)") }, singleLine = true)
                }
            },
            confirmButton = {
                // A field that does not parse keeps its current goal.
                Button(onClick = {
                    vm.saveSettings(settings.copy(
                        waterGoalOz = waterGoal.toIntOrNull() ?: settings.waterGoalOz,
                        proteinGoalG = proteinGoal.toIntOrNull() ?: settings.proteinGoalG,
                        calorieGoal = calorieGoal.toIntOrNull() ?: settings.calorieGoal,
                        goalWeightLbs = goalWeight.toDoubleOrNull()?.takeIf { it > 0 }
                    ))
                    showGoals = false
                }, colors = ButtonDefaults.buttonColors(containerColor = ACCENT), content = saveGoalsButtonLambda)
            },
            dismissButton = { TextButton(onClick = { showGoals = false }, content = cancelButtonLambda) }
        )
    }
}

/** Title of a history row with its ✕, which turns into an inline "Delete?" Yes / No. */
@Composable
private fun HistoryHeader(title: String, asking: Boolean, onAsk: () -> Unit, onYes: () -> Unit, onNo: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = TEXT, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (asking) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Delete?", color = MUTED, fontSize = 12.sp)
                TextButton(onClick = onYes, content = yesButtonLambda)
                TextButton(onClick = onNo, content = noButtonLambda)
            }
        } else {
            TextButton(onClick = onAsk, content = closeButtonLambda)
        }
    }
}
