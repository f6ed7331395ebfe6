/*
 * Renders a monthly calendar of logged shots and weights, with a detail area for one chosen day.
 * The composable collects the shot, weight, peptide and settings flows from the view model and
 * groups shots and weights by their local calendar date in the device's time zone. Those maps both
 * mark the grid cells and fill the Shot, Weight, Side effects and Notes cards. Two remembered
 * values, the shown month and the selected date, steer the screen: the chevrons change only the
 * month, a tapped cell changes only the date, and the Today button sets both. Adding and editing
 * go back to the caller through onAddShot and onEditShot, while DayCell draws one cell from the
 * flags and colors it is handed.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// ── Theme palette ─────────────────────────────────────────────────────────────
private val SURF    = Color(0xFF13161D)
private val SURF2   = Color(0xFF1A1E28)
private val SURF3   = Color(0xFF222736)
private val BORDER  = Color(0xFF2A3045)
/**
 * ACCENT and TEXT are internal rather than private, so other files in the module can read them;
 * the rest of the palette is used only here.
 */
internal val ACCENT  = Color(0xFF4EADC9)
internal val TEXT    = Color(0xFFE8EDF5)
private val MUTED   = Color(0xFF6B7690)
private val SUCCESS = Color(0xFF3DB87A)
private val WARN    = Color(0xFFF0A04B)

/**
 * Calendar with a month grid and day-detail sections:
 * Shot, Weight, Side effects and Notes for day, each with an empty-state hint.
 */
@Composable
fun CalendarScreen(vm: TrackerViewModel, onAddShot: (LocalDate) -> Unit, onEditShot: (Shot) -> Unit = {}) {
    val shots       by vm.shots.collectAsState()
    val weights     by vm.weights.collectAsState()
    val peptides    by vm.peptides.collectAsState()
    val settings    by vm.settings.collectAsState()

    // Both start at the current month and day, and they change independently. Paging months leaves
    // selectedDate alone, so the detail cards can describe a day outside the month on screen.
    var yearMonth    by remember { mutableStateOf(YearMonth.now()) }
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }

    // Each record's epoch-millisecond timestamp becomes a LocalDate in the system zone, so a shot
    // logged late in the evening lands on the local day, not the UTC day. The map is rebuilt only
    // when the shots list instance changes. The weights map below works the same way.
    val shotsByDate  = remember(shots)   { shots.groupBy   { java.time.Instant.ofEpochMilli(it.timestampMs).atZone(ZoneId.systemDefault()).toLocalDate() } }
    val weightsByDate = remember(weights) { weights.groupBy { java.time.Instant.ofEpochMilli(it.timestampMs).atZone(ZoneId.systemDefault()).toLocalDate() } }
    // orEmpty turns a date with no entries into an empty list, which drives the empty-state
    // branches of the cards.
    val selectedShots   = shotsByDate[selectedDate].orEmpty()
    val selectedWeights = weightsByDate[selectedDate].orEmpty()
    // Read on every composition. It is used for the today outline in the grid, for hiding the
    // Today label, and as the target of the Today button.
    val today = LocalDate.now()

    val cardShape: Shape = RoundedCornerShape(12.dp)
    // Shared by all four cards. Padding comes before clip, background and border, so the 16dp and
    // 4dp margin stays outside the rounded, bordered surface.
    val cardMod = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
        .clip(cardShape).background(SURF).border(1.dp, BORDER, cardShape)

    Column(modifier = Modifier.fillMaxSize().background(BG)) {
        // Header
        Box(modifier = Modifier
            .fillMaxWidth()
            .background(SURF)
            .padding(horizontal = 16.dp, vertical = 14.dp)) {
            Text("Calendar", color = TEXT, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        HorizontalDivider(color = BORDER, thickness = 1.dp)

        // weight(1f) gives this column whatever height the fixed header leaves, so only the month
        // grid and the cards scroll, not the title bar.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
        ) {
            // Month navigation
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // YearMonth arithmetic rolls the year, so January minus one month is December of
                // the prior year.
                IconButton(onClick = { yearMonth = yearMonth.minusMonths(1) }) {
                    Icon(Icons.Default.ChevronLeft, null, tint = TEXT)
                }
                // The month name comes from the default locale, for example "March 2025" in
                // English.
                Text(
                    yearMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy")),
                    color = TEXT, fontSize = 18.sp, fontWeight = FontWeight.Bold
                )
                IconButton(onClick = { yearMonth = yearMonth.plusMonths(1) }) {
                    Icon(Icons.Default.ChevronRight, null, tint = TEXT)
                }
            }

            // Day-of-week header
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                // Sunday-first labels, matching the column index computed in startCol below.
                listOf("Sun","Mon","Tue","Wed","Thu","Fri","Sat").forEach { day ->
                    Text(
                        text = day, modifier = Modifier.weight(1f),
                        color = MUTED, fontSize = 11.sp,
                        fontWeight = FontWeight.Medium, textAlign = TextAlign.Center
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))

            // Day grid
            val firstDay   = yearMonth.atDay(1)
            val daysInMonth = yearMonth.lengthOfMonth()
            // Sunday-first column index of the 1st of the month
            val startCol   = firstDay.dayOfWeek.value % 7
            // This is a ceiling division of the leading blanks plus the days by 7. A 31-day month
            // whose 1st is a Saturday (startCol 6) gives (6 + 31 + 6) / 7 = 6 rows. A 28-day month
            // starting on Sunday gives (0 + 28 + 6) / 7 = 4 rows.
            val rows       = (startCol + daysInMonth + 6) / 7
            Column(modifier = Modifier.padding(horizontal = 8.dp)) {
                for (row in 0 until rows) {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        for (col in 0 until 7) {
                            // Maps a grid slot to a day of the month. With startCol 3, row 0 col 3
                            // gives 0 + 3 - 3 + 1 = 1. Slots before it give 0 or less, and slots
                            // past the end exceed daysInMonth.
                            val dayNum = row * 7 + col - startCol + 1
                            // Blank slots still take one column weight and DayCell's 52dp height,
                            // so the seven columns and the row heights stay aligned.
                            if (dayNum !in 1..daysInMonth) { Box(modifier = Modifier.weight(1f).height(52.dp)); continue }
                            val date      = yearMonth.atDay(dayNum)
                            val dayShots  = shotsByDate[date].orEmpty()
                            // Shots whose peptide is not found, or has no colorHex, add no dot.
                            // The colors are deduplicated, so two shots of the same peptide show
                            // one dot, and at most 3 are kept.
                            val dotColors = dayShots.mapNotNull { s -> peptides.find { it.id == s.peptideId }?.colorHex }.distinct().take(3)
                            val isToday    = date == today
                            val isSelected = date == selectedDate
                            // hasWeight is true when any weight was logged on that date, whatever
                            // its value.
                            DayCell(day = dayNum, isToday = isToday, isSelected = isSelected,
                                dotColors = dotColors, hasWeight = weightsByDate.containsKey(date),
                                modifier = Modifier.weight(1f), onClick = { selectedDate = date })
                        }
                    }
                }
            }

            HorizontalDivider(color = BORDER, thickness = 1.dp, modifier = Modifier.padding(vertical = 8.dp))

            // Selected day header + Today button
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
            ) {
                // Full weekday and month names in the default locale, for example "Tuesday, March
                // 4".
                Text(selectedDate.format(DateTimeFormatter.ofPattern("EEEE, MMMM d")),
                    color = TEXT, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // The button stays in the row when today is selected; only its label is dropped.
                // Clicking it selects today and shows its month.
                TextButton(onClick = { selectedDate = today; yearMonth = YearMonth.from(today) }) {
                    if (selectedDate != today) Text("Today", color = ACCENT, fontSize = 12.sp)
                }
            }

            // ── Shot section ──────────────────────────────────────────────────
            Column(modifier = cardMod) {
                Row(modifier = Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("💉", fontSize = 14.sp)
                        Text("Shot", color = TEXT, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                HorizontalDivider(color = BORDER, thickness = 1.dp)
                if (selectedShots.isEmpty()) {
                    // With no shots on the day, the whole hint row is the add action, and it
                    // passes the selected date so the new shot can default to it.
                    Box(modifier = Modifier.fillMaxWidth().clickable { onAddShot(selectedDate) }.padding(14.dp)) {
                        Text("Tap to add shot", color = MUTED, fontSize = 13.sp)
                    }
                } else {
                    selectedShots.forEach { shot ->
                        val peptide = peptides.find { it.id == shot.peptideId }
                        // A peptide with no colorHex, or no matching peptide, falls back to MUTED.
                        // colorHex must be a string android.graphics.Color.parseColor accepts,
                        // such as "#RRGGBB", or that call throws.
                        val pColor = peptide?.colorHex?.let { Color(android.graphics.Color.parseColor(it)) } ?: MUTED
                        val time = java.time.Instant.ofEpochMilli(shot.timestampMs)
                            .atZone(ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofPattern(if (settings.use24HourTime) "HH:mm" else "h:mm a"))
                        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(pColor))
                                Column {
                                    // Without a matching peptide, the raw peptideId is shown as
                                    // the name.
                                    Text(peptide?.name ?: shot.peptideId, color = TEXT, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                    // Dose and unit are joined with no space, and the site part
                                    // appears only when it is non-empty. A dose printed as 250
                                    // with unit mcg, site abdomen, at 8:30 AM reads "250mcg ·
                                    // abdomen · 8:30 AM".
                                    Text("${shot.dose}${shot.unit}${if (shot.site.isNotEmpty()) " · ${shot.site}" else ""} · $time",
                                        color = MUTED, fontSize = 11.sp)
                                }
                            }
                            // Edit hands the whole Shot back to the caller; this screen changes no
                            // data itself.
                            TextButton(onClick = { onEditShot(shot) },
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) {
                                Text("Edit", color = ACCENT, fontSize = 12.sp)
                            }
                        }
                        // A faint inset divider goes between entries only, with none after the
                        // last shot, because the full-width divider below closes the list.
                        if (shot != selectedShots.last()) HorizontalDivider(color = BORDER.copy(alpha = 0.5f), thickness = 1.dp, modifier = Modifier.padding(horizontal = 14.dp))
                    }
                    HorizontalDivider(color = BORDER, thickness = 1.dp)
                    // Same add action as the empty-state row, again for selectedDate, so more than
                    // one shot can be logged per day.
                    Box(modifier = Modifier.fillMaxWidth().clickable { onAddShot(selectedDate) }.padding(14.dp)) {
                        Text("+ Add another shot", color = ACCENT, fontSize = 13.sp)
                    }
                }
            }

            // ── Weight section ────────────────────────────────────────────────
            Column(modifier = cardMod) {
                Row(modifier = Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("⚖", fontSize = 14.sp)
                    Text("Weight", color = TEXT, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                HorizontalDivider(color = BORDER, thickness = 1.dp)
                // Unlike the Shot card, an empty Weight card offers no add action and shows just a
                // dash.
                if (selectedWeights.isEmpty()) {
                    Box(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                        Text("—", color = MUTED, fontSize = 13.sp)
                    }
                } else {
                    selectedWeights.forEach { w ->
                        val time = java.time.Instant.ofEpochMilli(w.timestampMs)
                            .atZone(ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofPattern(if (settings.use24HourTime) "HH:mm" else "h:mm a"))
                        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(
                                text = "%.1f".format(w.weightLbs) + " lbs",
                                color = TEXT, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                            Text(time, color = MUTED, fontSize = 11.sp)
                        }
                    }
                }
            }

            // ── Side effects section ──────────────────────────────────────────
            // sideEffects is a comma-separated string per shot. Empty pieces, such as those from
            // "" or a trailing comma, are dropped, and the remaining entries are compared as
            // stored, without trimming, when removing duplicates across the day's shots.
            val sideEffects = selectedShots.flatMap { it.sideEffects.split(",").filter { e -> e.isNotEmpty() } }.distinct()
            Column(modifier = cardMod) {
                Row(modifier = Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Side effects", color = TEXT, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                HorizontalDivider(color = BORDER, thickness = 1.dp)
                Box(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                    if (sideEffects.isEmpty()) {
                        Text("Side effects are logged with each shot", color = MUTED, fontSize = 13.sp)
                    } else {
                        Row(modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // The chips sit in a single non-wrapping Row, in the order they first
                            // appear across the day's shots.
                            sideEffects.forEach { se ->
                                Box(modifier = Modifier.clip(RoundedCornerShape(4.dp))
                                    .background(SURF3).padding(horizontal = 8.dp, vertical = 3.dp)) {
                                    Text(se, color = WARN, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }

            // ── Notes for day section ─────────────────────────────────────────
            val notes = selectedShots.mapNotNull { s -> s.notes.takeIf { it.isNotEmpty() } }
            Column(modifier = cardMod) {
                Box(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                    Column {
                        Text("Notes for day", color = TEXT, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(modifier = Modifier.height(4.dp))
                        if (notes.isEmpty()) {
                            Text("Notes are added when logging a shot", color = MUTED, fontSize = 13.sp)
                        } else {
                            notes.forEach { note -> Text(note, color = MUTED, fontSize = 13.sp) }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * DayCell draws one 52dp grid cell: the day number, up to three peptide dots or, with no dots, a
 * small weight marker. Selection fills the cell with translucent ACCENT, and today adds an ACCENT
 * outline, so both can show at once.
 */
@Composable
private fun DayCell(
    day: Int, isToday: Boolean, isSelected: Boolean,
    dotColors: List<String>, hasWeight: Boolean,
    modifier: Modifier, onClick: () -> Unit
) {
    val cellShape = RoundedCornerShape(8.dp)
    // The border is attached only for today, through then, so other cells get no outline at all
    // rather than a transparent one. The click area covers the whole clipped cell.
    Box(modifier = modifier.height(52.dp).padding(2.dp).clip(cellShape)
        .background(when { isSelected -> ACCENT.copy(0.2f); else -> Color.Transparent })
        .then(if (isToday) Modifier.border(1.5.dp, ACCENT, cellShape) else Modifier)
        .clickable(onClick = onClick),
        contentAlignment = Alignment.TopCenter) {
        Column(modifier = Modifier.padding(top = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Selection tints the number with ACCENT, and either today or selection makes it bold.
            Text(day.toString(),
                color = when { isSelected -> ACCENT; else -> TEXT },
                fontSize = 14.sp,
                fontWeight = if (isToday || isSelected) FontWeight.Bold else FontWeight.Normal)
            Spacer(modifier = Modifier.height(3.dp))
            if (dotColors.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                    // The list is capped at 3 again here, so the cell never draws more than three
                    // dots even if a caller passes more.
                    dotColors.take(3).forEach { hex ->
                        Box(modifier = Modifier.size(5.dp).clip(CircleShape)
                            .background(Color(android.graphics.Color.parseColor(hex))))
                    }
                }
            }
            // The weight marker shows only when there are no dots, so a day with both shots and a
            // weight shows just the shot dots.
            if (hasWeight && dotColors.isEmpty()) {
                Box(modifier = Modifier.size(5.dp).clip(RoundedCornerShape(1.dp)).background(WARN))
            }
        }
    }
}
