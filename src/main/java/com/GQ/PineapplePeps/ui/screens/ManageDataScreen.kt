/*
 * Renders a data-management screen whose only action wipes logged records through the view model,
 * guarded by a confirmation dialog. A single local boolean connects the two parts. The red button
 * only sets that flag. The dialog appears while the flag is true, and only its Delete button calls
 * vm.deleteAllData(). Cancel, or dismissing the dialog any other way, clears the flag without
 * touching data.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel

/**
 * Colours private to this file. BG and TEXT are resolved from elsewhere in the package.
 */
private val SURF = Color(0xFF13161D)
private val MUTED= Color(0xFF6B7690)
private val DANGER= Color(0xFFE05C5C)

@Composable
fun ManageDataScreen(vm: TrackerViewModel) {
    // plain remember keeps the flag across recompositions but not across configuration changes, so
    // an open confirmation dialog closes on rotation.
    var showDeleteDialog by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().background(BG)) {
        Spacer(Modifier.height(8.dp))

        // Delete data section
        ManSectionLabel("Danger Zone")
        // Modifier order matters here. The first padding is the outer margin, and clip comes
        // before background so the surface gets rounded corners. The border uses DANGER at 0.4
        // alpha, and the last padding is the inner spacing.
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(SURF)
                .border(1.dp, DANGER.copy(0.4f), RoundedCornerShape(12.dp))
                .padding(16.dp)
        ) {
            Text("Delete All Data", color = TEXT, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                "Permanently deletes all shots, weight entries, and health logs. " +
                "Peptides and settings are kept. Cannot be undone.",
                color = MUTED, fontSize = 12.sp, lineHeight = 18.sp
            )
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = { showDeleteDialog = true },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(9.dp),
                colors = ButtonDefaults.buttonColors(containerColor = DANGER)
            ) { Text("Delete All Data", color = Color.White, fontWeight = FontWeight.Bold) }
        }

        // AlertDialog draws in its own window, so its position inside this Column does not affect
        // the column's layout.
        if (showDeleteDialog) {
            // The confirm handler runs the delete first and then hides the dialog, both in the
            // same click.
            AlertDialog(
                onDismissRequest = { showDeleteDialog = false },
                title = { Text("Delete All Data?") },
                text = { Text("This will permanently delete all shots, weight entries, and health logs. Peptides and settings will be kept.\n\nThis action cannot be undone.") },
                confirmButton = {
                    TextButton(onClick = {
                        vm.deleteAllData()
                        showDeleteDialog = false
                    }) { Text("Delete", color = DANGER) }
                },
                dismissButton = {
                    TextButton(onClick = { showDeleteDialog = false }) { Text("Cancel", color = MUTED) }
                },
                containerColor = SURF, titleContentColor = TEXT
            )
        }
    }
}
