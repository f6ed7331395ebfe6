/*
 * Shows a blocking choice between two versions of a record taken from a PendingConflict. The
 * public dialog builds the explanatory message and two ConflictOption panels, one for the local
 * summary and one for the remote summary. It reports the pick through onResolve as a single
 * Boolean: true keeps the local version and false keeps the remote one. ConflictOption only lays
 * out a label above a summary and holds no state. The caller decides what happens after the choice
 * is made.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GQ.PineapplePeps.data.repository.PendingConflict

/**
 * Shows the local and remote versions of a record that was edited on two
 * devices before they synced; the user picks which one to keep. Dismissing
 * is ignored, so a choice has to be made.
 */
@Composable
fun ConflictResolutionDialog(
    conflict: PendingConflict,
    onResolve: (keepLocal: Boolean) -> Unit,
) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Sync Conflict") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The collection name loses its last character, so a name such as "doses" reads as
                // "dose"; an empty name stays empty.
                Text(
                    "This ${conflict.collection.dropLast(1)} entry was edited on two of your " +
                        "devices before they synced. Choose which version to keep:",
                    color = Color(0xFF9BA8C0),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
                // The local panel comes first to match the confirm button, which passes true. The
                // remote panel matches the dismiss button, which passes false.
                ConflictOption("This device", conflict.localSummary)
                ConflictOption("Other device", conflict.remoteSummary)
            }
        },
        confirmButton = {
            TextButton(onClick = { onResolve(true) }) { Text("Keep This Device") }
        },
        dismissButton = {
            TextButton(onClick = { onResolve(false) }) { Text("Keep Other Device") }
        },
        containerColor = Color(0xFF13161D),
    )
}

@Composable
private fun ConflictOption(label: String, summary: String) {
    // The panel fills the width, and the background is applied before the padding, so the 10 dp
    // inset sits inside the rounded dark box.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF0A0C10), RoundedCornerShape(8.dp))
            .padding(10.dp),
    ) {
        Text(label, color = Color(0xFF4EADC9), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(summary, color = Color(0xFFB0BAD0), fontSize = 11.sp, lineHeight = 15.sp)
    }
}
