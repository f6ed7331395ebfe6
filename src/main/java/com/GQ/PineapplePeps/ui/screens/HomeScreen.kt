package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel
import com.GQ.PineapplePeps.util.DoseSchedule
import com.GQ.PineapplePeps.util.PkModel
import com.GQ.PineapplePeps.util.formatCalculationNumber
import com.GQ.PineapplePeps.util.formatRelativeAge

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val SURF   = Color(0xFF13161D)
private val BORDER = Color(0xFF2A3045)
private val MUTED  = Color(0xFF6B7690)

/**
 * Modeled levels and the next dose computed as the widget computes them, the age of the last
 * shot, and today's daily log against the goals.
 */
@Composable
fun HomeScreen(vm: TrackerViewModel, onLogShot: () -> Unit) {
    val peptides  by vm.peptides.collectAsState()
    val shots     by vm.shots.collectAsState()
    val dailyLogs by vm.dailyLogs.collectAsState()
    val settings  by vm.settings.collectAsState()

    val nowMs = System.currentTimeMillis()
    val tirz  = peptides.find { it.id == "tirz" }
    val reta  = peptides.find { it.id == "reta" }
    val levels = PkModel.calcModeledLevelSnapshotAt(listOfNotNull(tirz, reta), shots, nowMs, PkModel.PatientPkProfile.Reference)
    // Earliest due date across the modeled peptides with shots: the latest shot advanced by one
    // interval of the peptide's frequency.
    val nextDoseMs = listOfNotNull(tirz, reta).mapNotNull { p ->
        val latestShot = shots.filter { it.peptideId == p.id }.maxByOrNull { it.timestampMs } ?: return@mapNotNull null
        val schedule = DoseSchedule.parse(p.frequency) ?: return@mapNotNull null
        schedule.advance(Instant.ofEpochMilli(latestShot.timestampMs).atZone(ZoneId.systemDefault())).toInstant().toEpochMilli()
    }.minOrNull()
    val lastShot = shots.maxByOrNull { it.timestampMs }
    val today = dailyLogs.find { it.date == LocalDate.now().toString() }

    val cardMod = Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp)).background(SURF)
        .border(1.dp, BORDER, RoundedCornerShape(11.dp)).padding(14.dp)

    Column(
        modifier = Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("🍍 PineapplePeps", color = ACCENT, fontSize = 18.sp, fontWeight = FontWeight.Bold)

        Column(modifier = cardMod, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Modeled levels", color = TEXT, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            if (tirz == null && reta == null) {
                Text("No modeled levels", color = MUTED, fontSize = 13.sp)
            } else {
                Text("Total guess ${levels.combinedMgEstimate.formatCalculationNumber(2)} mg est.", color = ACCENT, fontSize = 14.sp)
                if (tirz != null) Text("${tirz.name} ${levels.tirzepatideMgEstimate.formatCalculationNumber(2)} mg est.", color = TEXT, fontSize = 13.sp)
                if (reta != null) Text("${reta.name} ${levels.retatrutideMgEstimate.formatCalculationNumber(2)} mg est.", color = TEXT, fontSize = 13.sp)
                Text("THIS IS A GUESS · dose-history model · not drug remaining or a blood test", color = MUTED, fontSize = 10.sp)
            }
            nextDoseMs?.let {
                Text(
                    "Next dose: " + Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern(if (settings.use24HourTime) "EEE, MMM d HH:mm" else "EEE, MMM d h:mm a")) +
                        if (it <= nowMs) " (overdue)" else "",
                    color = TEXT, fontSize = 13.sp
                )
            }
            Text("Last shot: ${lastShot?.let { formatRelativeAge(it.timestampMs, nowMs) } ?: "none yet"}", color = MUTED, fontSize = 13.sp)
        }

        Column(modifier = cardMod, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Today", color = TEXT, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("Water ${(today?.waterOz ?: 0.0).formatCalculationNumber(1)} / ${settings.waterGoalOz} oz", color = TEXT, fontSize = 13.sp)
            Text("Protein ${(today?.proteinG ?: 0.0).formatCalculationNumber(1)} / ${settings.proteinGoalG} g", color = TEXT, fontSize = 13.sp)
            Text("Calories ${today?.caloriesKcal ?: 0} / ${settings.calorieGoal} kcal", color = TEXT, fontSize = 13.sp)
        }

        Button(onClick = onLogShot, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = ACCENT)) {
            Text("+ Log Shot", color = Color(0xFF0A0C10), fontWeight = FontWeight.Bold)
        }
    }
}
