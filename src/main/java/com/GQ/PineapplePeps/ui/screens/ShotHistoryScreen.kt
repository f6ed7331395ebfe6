/*
 * Shows a scrolling list of logged shots from the view model's flows, newest first, with a row of
 * chips that narrows the list to one peptide. Each card shows the peptide's color dot, name, dose,
 * local date and time, site, side-effect tags and notes. Deleting takes two taps: the first stores
 * the shot's id in local state so that card shows a confirm row, and only the confirm button calls
 * vm.deleteShot. Editing is passed back to the caller through onEditShot.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel

private val SURF   = Color(0xFF13161D)
private val SURF3  = Color(0xFF222736)
private val BORDER = Color(0xFF2A3045)
private val MUTED  = Color(0xFF6B7690)
private val DANGER = Color(0xFFE05C5C)
private val WARN   = Color(0xFFF0A04B)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShotHistoryScreen(vm: TrackerViewModel, onEditShot: (Shot) -> Unit) {
    // collectAsState recomposes the screen whenever any of these flows emits, so the filtering and
    // sorting below run again on each emission.
    val peptides by vm.orderedPeptides.collectAsState()
    val shots    by vm.shots.collectAsState()
    val settings by vm.settings.collectAsState()
    // A null peptideFilter means all shots are shown; otherwise it holds a peptide id.
    // deleteTarget holds one shot id at a time, so opening the confirm row on a second card closes
    // it on the first.
    var peptideFilter by remember { mutableStateOf<String?>(null) }
    var deleteTarget  by remember { mutableStateOf<String?>(null) }

    // The whole column scrolls as one, so every card is composed at once rather than lazily.
    Column(modifier = Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState())) {
        // Filter chips
        FlowRow(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The All chip counts as selected exactly when no peptide filter is set, and tapping
            // it clears the filter.
            FilterChip(selected = peptideFilter == null, onClick = { peptideFilter = null }, label = { Text("All") },
                colors = FilterChipDefaults.filterChipColors(containerColor = Color(0xFF1A1E28), labelColor = MUTED, selectedContainerColor = ACCENT.copy(0.15f), selectedLabelColor = ACCENT),
                border = FilterChipDefaults.filterChipBorder(enabled = true, selected = peptideFilter == null, borderColor = BORDER, selectedBorderColor = ACCENT.copy(0.4f)))
            peptides.forEach { pep ->
                val pc = Color(android.graphics.Color.parseColor(pep.colorHex))
                // Tapping the chip that is already selected sets the filter back to null, which is
                // the same as choosing All.
                FilterChip(selected = peptideFilter == pep.id, onClick = { peptideFilter = if (peptideFilter == pep.id) null else pep.id },
                    label = { Text(pep.name, fontSize = 12.sp) },
                    colors = FilterChipDefaults.filterChipColors(containerColor = Color(0xFF1A1E28), labelColor = MUTED, selectedContainerColor = pc.copy(0.15f), selectedLabelColor = pc),
                    border = FilterChipDefaults.filterChipBorder(enabled = true, selected = peptideFilter == pep.id, borderColor = BORDER, selectedBorderColor = pc.copy(0.4f)))
            }
        }

        // The filter runs first and the sort second. For example, timestamps 1000, 3000 and 2000
        // come out as 3000, 2000, 1000.
        val filtered = shots.filter { peptideFilter == null || it.peptideId == peptideFilter }.sortedByDescending { it.timestampMs }
        // This message appears both when no shots exist and when the selected peptide has none.
        if (filtered.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
                Text("No shots logged yet", color = MUTED, fontSize = 14.sp)
            }
        } else {
            filtered.forEach { shot ->
                val pep = peptides.find { it.id == shot.peptideId }
                val pc  = if (pep != null) Color(android.graphics.Color.parseColor(pep.colorHex)) else MUTED
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(11.dp)).background(SURF).border(1.dp, BORDER, RoundedCornerShape(11.dp)).padding(14.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Box(modifier = Modifier.size(9.dp).clip(RoundedCornerShape(5.dp)).background(pc))
                            Text(pep?.name ?: shot.peptideId, color = TEXT, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        }
                        // Dose and unit are joined with no space, so a unit of mcg follows the
                        // number directly.
                        Text("${shot.dose}${shot.unit}", color = pc, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    }
                    Spacer(Modifier.height(4.dp))
                    // The time uses the device's default zone. settings.use24HourTime chooses
                    // between a pattern like "Jan 5, 2024 14:05" and one like "Jan 5, 2024 2:05
                    // PM". The site is added after a middle dot only when it is non-empty.
                    Text("${java.time.Instant.ofEpochMilli(shot.timestampMs).atZone(java.time.ZoneId.systemDefault()).format(java.time.format.DateTimeFormatter.ofPattern(if (settings.use24HourTime) "MMM d, yyyy HH:mm" else "MMM d, yyyy h:mm a"))}${if (shot.site.isNotEmpty()) " · ${shot.site}" else ""}",
                        color = MUTED, fontSize = 12.sp)
                    if (shot.sideEffects.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                            // sideEffects is stored as one comma-separated string. Empty pieces
                            // are dropped, so "a,,b," yields two tags. Pieces are not trimmed, so
                            // a space after a comma stays in the tag, and the Row does not wrap
                            // long lists.
                            shot.sideEffects.split(",").filter { it.isNotEmpty() }.forEach { s ->
                                Box(modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(SURF3).padding(horizontal = 6.dp, vertical = 2.dp)) {
                                    Text(s, color = WARN, fontSize = 10.sp)
                                }
                            }
                        }
                    }
                    if (shot.notes.isNotEmpty()) { Spacer(Modifier.height(4.dp)); Text(shot.notes, color = MUTED, fontSize = 12.sp) }
                    Spacer(Modifier.height(6.dp))
                    // Only the card whose id matches deleteTarget shows the confirm row; every
                    // other card shows Edit and Delete.
                    if (deleteTarget == shot.id) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Text("Delete?", modifier = Modifier.align(Alignment.CenterVertically), color = MUTED, fontSize = 12.sp)
                            // The shot is deleted first, and then deleteTarget is cleared so no
                            // confirm row stays pointing at an id that no longer exists.
                            OutlinedButton(onClick = { vm.deleteShot(shot); deleteTarget = null }, shape = RoundedCornerShape(8.dp), border = androidx.compose.foundation.BorderStroke(1.dp, DANGER), contentPadding = PaddingValues(12.dp, 4.dp)) { Text("Delete", color = DANGER, fontSize = 13.sp) }
                            // Cancel only clears deleteTarget, and the shot is left as it is.
                            OutlinedButton(onClick = { deleteTarget = null }, shape = RoundedCornerShape(8.dp), border = androidx.compose.foundation.BorderStroke(1.dp, BORDER), contentPadding = PaddingValues(12.dp, 4.dp)) { Text("Cancel", color = MUTED, fontSize = 13.sp) }
                        }
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Editing is not done here; the shot is passed to the caller's
                            // onEditShot.
                            TextButton(onClick = { onEditShot(shot) }, contentPadding = PaddingValues(0.dp)) { Text("Edit", color = ACCENT, fontSize = 13.sp) }
                            // This first Delete tap only marks the shot for confirmation and does
                            // not touch the view model.
                            TextButton(onClick = { deleteTarget = shot.id }, contentPadding = PaddingValues(0.dp)) { Text("Delete", color = MUTED, fontSize = 13.sp) }
                        }
                    }
                }
            }
        }
        // The bottom spacer keeps the last card from ending flush against the screen edge when
        // scrolled to the end.
        Spacer(Modifier.height(16.dp))
    }
}
