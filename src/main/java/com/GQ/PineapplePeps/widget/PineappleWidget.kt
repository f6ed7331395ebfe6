/*
 * Renders a home-screen Glance widget with modeled mg levels for the "tirz" and "reta" peptides
 * and a countdown to the next due dose. provideGlance reads all peptides and shots from the
 * database once. It asks PkModel for a level snapshot at the current time and finds the earliest
 * next due time from each peptide's latest shot and parsed frequency. Those results go as plain
 * arguments into WidgetContent, which only lays them out and makes both the whole widget and its
 * button open MainActivity. formatWidgetMg clamps and formats every mg figure shown.
 */
package com.GQ.PineapplePeps.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.GQ.PineapplePeps.MainActivity
import com.GQ.PineapplePeps.data.db.AppDatabase
import com.GQ.PineapplePeps.util.DoseSchedule
import com.GQ.PineapplePeps.util.PkModel
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.first

class PineappleWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Fetch data directly from the database; no ViewModel in Glance
        val db        = AppDatabase.getInstance(context)
        // first() takes only the first emission of each Flow, so the widget works from a one-time
        // snapshot. Any exception falls back to an empty list, so the widget still renders.
        val peptides  = try { db.peptideDao().getAll().first() } catch (e: Exception) { emptyList() }
        val shots     = try { db.shotDao().getAll().first() } catch (e: Exception) { emptyList() }

        // Compute the modeled mg levels at the current time
        val tirz       = peptides.find { it.id == "tirz" }
        val reta       = peptides.find { it.id == "reta" }
        val patient    = PkModel.PatientPkProfile.Reference
        val nowMs      = System.currentTimeMillis()
        // listOfNotNull drops a missing peptide, so the snapshot is computed only over the
        // peptides that exist.
        val levelSnapshot = PkModel.calcModeledLevelSnapshotAt(
            peptides        = listOfNotNull(tirz, reta),
            shots           = shots,
            queryMs         = nowMs,
            patient         = patient
        )
        // A peptide absent from the database yields null instead of the snapshot's number, which
        // hides its row and, when both are null, the whole levels block.
        val tirzMg     = if (tirz != null) levelSnapshot.tirzepatideMgEstimate else null
        val retaMg     = if (reta != null) levelSnapshot.retatrutideMgEstimate else null

        // Find the earliest upcoming due date across the peptides that have shots
        val activePeptides = listOfNotNull(tirz, reta).filter { p -> shots.any { it.peptideId == p.id } }
        // Each active peptide gives its latest shot advanced by one schedule step. An unparseable
        // frequency or a null advance skips that peptide, minOrNull picks the soonest, and the
        // result is null when no peptide yields a time.
        val nextDoseMs = activePeptides.mapNotNull { p ->
            val latestShot = shots.filter { it.peptideId == p.id }.maxByOrNull { it.timestampMs }
                ?: return@mapNotNull null
            val schedule   = DoseSchedule.parse(p.frequency) ?: return@mapNotNull null
            // The shot time is placed in the device's default time zone before the schedule
            // advances it.
            val last       = Instant.ofEpochMilli(latestShot.timestampMs)
                .atZone(ZoneId.systemDefault())
            schedule.advance(last)?.toInstant()?.toEpochMilli()
        }.minOrNull()

        // Human-readable "next dose in" string
        val nextDoseIn: String = nextDoseMs?.let { dueMs ->
            val diffMs = dueMs - nowMs
            // Example: diffMs of 97,200,000 gives h = 27, d = 1, rh = 3, so "Next dose in 1d 3h".
            // Integer division drops leftover minutes, so anything under an hour reads "Next dose
            // in 0h". A zero or negative difference reads as overdue.
            when {
                diffMs <= 0 -> "Dose overdue"
                else -> {
                    val h = diffMs / 3_600_000L
                    val d = h / 24
                    val rh = h % 24
                    when {
                        d > 0  -> "Next dose in ${d}d ${rh}h"
                        else   -> "Next dose in ${rh}h"
                    }
                }
            }
        } ?: ""

        // All data is computed before provideContent, so the composition only displays these
        // captured values.
        provideContent {
            WidgetContent(
                context            = context,
                combinedMgEstimate = levelSnapshot.combinedMgEstimate,
                tirzMgEstimate     = tirzMg,
                retaMgEstimate     = retaMg,
                countdownStr       = nextDoseIn
            )
        }
    }
}

/**
 * Home-screen widget body: modeled dose-history estimates, the countdown line and a log-shot button.
 */

@Composable
private fun WidgetContent(
    context: Context,
    combinedMgEstimate: Double,
    tirzMgEstimate: Double?,
    retaMgEstimate: Double?,
    countdownStr: String
) {
    // NEW_TASK is needed to start an activity from the widget's non-activity context; CLEAR_TOP
    // brings an existing MainActivity forward instead of stacking another.
    val openLog = Intent(context, MainActivity::class.java).apply {
        putExtra("open_log", true)
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    // Colors are ARGB literals wrapped in ColorProvider, the type Glance text styles and
    // backgrounds take.
    val BG         = ColorProvider(Color(0xFF0A0C10))
    val BG_ROW     = ColorProvider(Color(0xFF13161D))
    val ACCENT     = ColorProvider(Color(0xFF4EADC9))
    val MUTED      = ColorProvider(Color(0xFF6B7690))
    val TIRZ_CLR   = ColorProvider(Color(0xFFE8A44B))
    val RETA_CLR   = ColorProvider(Color(0xFFC86DBA))
    val COUNTDOWN  = ColorProvider(Color(0xFFE05C5C))

    // The outer box is clickable as well, so tapping anywhere fires the same intent as the button.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(BG)
            .padding(14.dp)
            .clickable(actionStartActivity(openLog)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = GlanceModifier.fillMaxSize()) {

            Text("🍍 PineapplePeps", style = TextStyle(
                color = ACCENT, fontSize = 11.sp, fontWeight = FontWeight.Bold
            ))

            Spacer(modifier = GlanceModifier.height(6.dp))

            // The block is driven only by the per-peptide estimates, so the combined total appears
            // only when at least one of them is present.
            if (tirzMgEstimate == null && retaMgEstimate == null) {
                Text("No modeled levels", style = TextStyle(color = MUTED, fontSize = 11.sp))
            } else {
                // Glance lays out at most ten children per Column, so the levels sit in their own
                // Column and the countdown and button below still fit.
                Column {
                    Row {
                        Text("Total guess  ", style = TextStyle(color = MUTED, fontSize = 10.sp, fontWeight = FontWeight.Bold))
                        Text(
                            "${formatWidgetMg(combinedMgEstimate)} mg est.",
                            style = TextStyle(color = ACCENT, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        )
                    }
                    Text(
                        "THIS IS A GUESS · dose-history model · not drug remaining or a blood test",
                        style = TextStyle(color = MUTED, fontSize = 8.sp)
                    )
                    Spacer(modifier = GlanceModifier.height(4.dp))
                    // Each present estimate adds a row plus a spacer; a null estimate adds
                    // nothing.
                    tirzMgEstimate?.let {
                        Row {
                            Text("Tirz  ", style = TextStyle(color = MUTED, fontSize = 11.sp))
                            Text("${formatWidgetMg(it)} mg est.", style = TextStyle(color = TIRZ_CLR, fontSize = 12.sp, fontWeight = FontWeight.Bold))
                        }
                        Spacer(modifier = GlanceModifier.height(4.dp))
                    }
                    retaMgEstimate?.let {
                        Row {
                            Text("Reta  ", style = TextStyle(color = MUTED, fontSize = 11.sp))
                            Text("${formatWidgetMg(it)} mg est.", style = TextStyle(color = RETA_CLR, fontSize = 12.sp, fontWeight = FontWeight.Bold))
                        }
                        Spacer(modifier = GlanceModifier.height(4.dp))
                    }
                }
            }

            // defaultWeight takes the leftover height, pushing the countdown and button to the
            // bottom.
            Spacer(modifier = GlanceModifier.defaultWeight())

            if (countdownStr.isNotEmpty()) {
                Text(
                    countdownStr,
                    style = TextStyle(
                        color    = if (countdownStr.startsWith("Dose")) COUNTDOWN else MUTED,
                        fontSize = 10.sp
                    )
                )
                Spacer(modifier = GlanceModifier.height(6.dp))
            }

            // Fires the same intent as the outer box.
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .background(BG_ROW)
                    .padding(horizontal = 10.dp, vertical = 8.dp)
                    .clickable(actionStartActivity(openLog)),
                contentAlignment = Alignment.Center
            ) {
                Text("+ Log Shot", style = TextStyle(color = ACCENT, fontSize = 12.sp, fontWeight = FontWeight.Bold))
            }
        }
    }
}

/**
 * Non-finite or negative input becomes 0.0. Values below 1 show two decimals (0.456 becomes
 * "0.46"), and larger ones show one decimal with grouping (1234.56 becomes "1,234.6").
 * String.format uses the default locale, so the separators follow the device.
 */
private fun formatWidgetMg(value: Double): String {
    val finite = value.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
    return if (finite < 1.0) {
        String.format("%.2f", finite)
    } else {
        String.format("%,.1f", finite)
    }
}
