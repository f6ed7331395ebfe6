package com.GQ.PineapplePeps.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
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
        // If the database read fails, an empty list is used so the widget still renders, just
        // without levels or a due date.
        val peptides  = try { db.peptideDao().getAll().first() } catch (e: Exception) { emptyList() }
        val shots     = try { db.shotDao().getAll().first() } catch (e: Exception) { emptyList() }

        // Compute the modeled mg levels at the current time
        val tirz       = peptides.find { it.id == "tirz" }
        val ret        = peptides.find { it.id == "reta" }
        val patient    = PkModel.PatientPkProfile.reference
        val nowMs      = System.currentTimeMillis()
        val levelSnapshot = PkModel.calcModeledLevelSnapshotAt(
            peptideProfiles = listOfNotNull(tirz, ret),
            shots           = shots,
            timeMs          = nowMs,
            patient         = patient
        )
        // A peptide missing from the database shows null rather than the snapshot's estimate.
        val tirzMg     = if (tirz != null) levelSnapshot.tirzepatideMgEstimate else null
        val retaMg     = if (ret  != null) levelSnapshot.retatrutideMgEstimate else null

        // Find the earliest upcoming due date across the peptides that have shots
        val activePeptides = listOfNotNull(tirz, ret).filter { p -> shots.any { it.peptideId == p.id } }
        // A peptide whose frequency won't parse is skipped. With no due time at all, the text
        // below is empty.
        val nextDoseMs = activePeptides.mapNotNull { p ->
            val latestShot = shots.filter { it.peptideId == p.id }.maxByOrNull { it.timestampMs }
                ?: return@mapNotNull null
            val schedule   = DoseSchedule.parse(p.frequency) ?: return@mapNotNull null
            val last       = Instant.ofEpochMilli(latestShot.timestampMs)
                .atZone(ZoneId.systemDefault())
            schedule.advance(last)?.toInstant()?.toEpochMilli()
        }.minOrNull()

        // Human-readable "next dose in" string
        val nextDoseIn: String = nextDoseMs?.let { dueMs ->
            val diffMs = dueMs - nowMs
            when {
                // A due time exactly at now already counts as overdue.
                diffMs <= 0 -> "Dose overdue"
                else -> {
                    // Whole hours are truncated: 49.5 hours left gives "2d 1h", and under one hour
                    // gives "0h".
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

        provideContent {
            WidgetContent(
                context    = context,
                combinedMg = levelSnapshot.combinedMgEstimate,
                tirzMg     = tirzMg,
                retaMg     = retaMg,
                nextDoseIn = nextDoseIn
            )
        }
    }
}
