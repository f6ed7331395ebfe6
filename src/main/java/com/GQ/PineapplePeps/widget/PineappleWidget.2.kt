package com.GQ.PineapplePeps.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.defaultWeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.GQ.PineapplePeps.MainActivity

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
    // NEW_TASK is needed because a widget click starts the activity from outside any task.
    // CLEAR_TOP reuses an open MainActivity instead of stacking another. The "open_log" extra asks
    // it to open the log screen.
    val openLog = Intent(context, MainActivity::class.java).apply {
        putExtra("open_log", true)
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }

    val PRIMARY    = ColorProvider(Color(0xFF0A0C10))
    val BG_ROW     = ColorProvider(Color(0xFF13161D))
    val GOLD       = ColorProvider(Color(0xFF4EADC9))
    val MUTED      = ColorProvider(Color(0xFF6B7690))
    val TIRZ_CLR   = ColorProvider(Color(0xFFE8A44B))
    val RETA_CLR   = ColorProvider(Color(0xFFC86DBA))
    val COUNTDOWN  = ColorProvider(Color(0xFFE05C5C))

    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(PRIMARY)
            .padding(14.dp)
            .clickable(actionStartActivity(openLog)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = GlanceModifier.fillMaxSize()) {

            Text("🍍 PineapplePeps", style = TextStyle(
                color = GOLD, fontSize = 11.sp, fontWeight = FontWeight.Bold
            ))

            Spacer(modifier = GlanceModifier.height(6.dp))

            // The combined total is shown only when at least one per-drug estimate exists.
            // Otherwise combinedMgEstimate is ignored.
            if (tirzMgEstimate == null && retaMgEstimate == null) {
                Text("No modeled levels", style = TextStyle(color = MUTED, fontSize = 11.sp))
            } else {
                Row {
                    Text("Total guess  ", style = TextStyle(color = MUTED, fontSize = 10.sp, fontWeight = FontWeight.Bold))
                    Text(
                        "${formatWidgetMg(combinedMgEstimate)} mg est.",
                        style = TextStyle(color = GOLD, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    )
                }
                Text(
                    "THIS IS A GUESS · dose-history model · not drug remaining or a blood test",
                    style = TextStyle(color = MUTED, fontSize = 8.sp)
                )
                Spacer(modifier = GlanceModifier.height(4.dp))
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

            // This weighted spacer takes the leftover height, so the countdown and the button sit
            // at the bottom.
            Spacer(modifier = GlanceModifier.defaultWeight())

            // An empty countdown hides both the line and its spacer.
            if (countdownStr.isNotEmpty()) {
                // Text starting with "Dose" is drawn in the alert colour, and any other text is
                // muted.
                Text(
                    countdownStr,
                    style = TextStyle(
                        color    = if (countdownStr.startsWith("Dose")) COUNTDOWN else MUTED,
                        fontSize = 10.sp
                    )
                )
                Spacer(modifier = GlanceModifier.height(6.dp))
            }

            // This uses the same intent as the outer box, so the button and the rest of the widget
            // both open the log.
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .background(BG_ROW)
                    .padding(horizontal = 10.dp, vertical = 8.dp)
                    .clickable(actionStartActivity(openLog)),
                contentAlignment = Alignment.Center
            ) {
                Text("+ Log Shot", style = TextStyle(color = GOLD, fontSize = 12.sp, fontWeight = FontWeight.Bold))
            }
        }
    }
}

private fun formatWidgetMg(value: Double): String {
    // NaN, infinities and negatives all show as zero. Examples: NaN gives "0.00", 0.456 gives
    // "0.46", and 1234.56 gives "1,234.6" under an English default locale.
    val finite = value.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0
    return if (finite < 1.0) {
        String.format("%.2f", finite)
    } else {
        String.format("%,.1f", finite)
    }
}
