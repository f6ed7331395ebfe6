/*
 * Renders a scrollable settings screen with an app icon picker, two on/off switches and an
 * editable list of injection site names, all read from the view model's settings flow. Every
 * change builds a modified copy of the current settings and passes it to vm.saveSettings, so the
 * screen redraws from the new emission rather than from local copies. Local remembered state
 * controls two dialogs. One adds or renames a site after a validation check. The other confirms a
 * removal before it is saved.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.GQ.PineapplePeps.data.model.injectionSiteNameError
import com.GQ.PineapplePeps.data.model.normalizeInjectionSiteName
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel

/**
 * Colors private to this screen; ACCENT, TEXT and BG used below are declared elsewhere in the
 * package.
 */
private val SURF = Color(0xFF13161D)
private val BORDER = Color(0xFF2A3045)
private val MUTED = Color(0xFF6B7690)
private val SURF3 = Color(0xFF222736)
private val DANGER = Color(0xFFE05C5C)
private val BLUE = Color(0xFF168CFF)

@Composable
fun CustomizeScreen(vm: TrackerViewModel) {
    // Each handler below copies this snapshot, so a save always starts from the latest settings
    // value collected for this composition.
    val settings by vm.settings.collectAsState()

    // Remembered so the dialog state survives recomposition; these are reset by the Rename and Add
    // buttons and by closeSiteEditor.
    val showSiteEditor = remember { mutableStateOf(false) }
    // Null means the editor is adding a new site; otherwise it holds the original name being
    // renamed, which the rename step matches against.
    val siteBeingEdited = remember { mutableStateOf<String?>(null) }
    val siteName = remember { mutableStateOf("") }
    // Non-null shows the message under the text field and marks the field as in error; typing
    // clears it.
    val siteError = remember { mutableStateOf<String?>(null) }
    // Holds the site awaiting removal confirmation; a non-null value alone is what shows the
    // remove dialog.
    val pendingDelete = remember { mutableStateOf<String?>(null) }

    // Local shorthand that hands the four editor states to the closeSiteEditor overload, so the
    // dialog callbacks need no arguments.
    fun closeSiteEditor() = closeSiteEditor(showSiteEditor, siteBeingEdited, siteName, siteError)

    // The editor dialog exists only while the flag is true; both Add and Rename set it after
    // preparing the name, mode and error fields.
    if (showSiteEditor.value) {
        AlertDialog(
            onDismissRequest = { closeSiteEditor() },
            confirmButton = {
                TextButton(onClick = {
                    val error = injectionSiteNameError(siteName.value, settings.injectionSites, siteBeingEdited.value)
                    if (error != null) {
                        // Any validation error keeps the dialog open with the message shown, and
                        // nothing is saved.
                        siteError.value = error
                        return@TextButton
                    }
                    val normalized = normalizeInjectionSiteName(siteName.value)
                    val editing = siteBeingEdited.value
                    val updated = if (editing != null) {
                        // Rename replaces matching entries where they stand, keeping list order:
                        // renaming B to D in [A, B, C] gives [A, D, C].
                        settings.injectionSites.map { if (it == editing) normalized else it }
                    } else {
                        // A new site is appended at the end: adding D to [A, B, C] gives [A, B, C,
                        // D].
                        settings.injectionSites + normalized
                    }
                    vm.saveSettings(settings.copy(injectionSites = updated))
                    closeSiteEditor()
                }) { Text("Save", color = ACCENT) }
            },
            dismissButton = {
                TextButton(onClick = { closeSiteEditor() }) { Text("Cancel", color = MUTED) }
            },
            title = { Text(if (siteBeingEdited.value == null) "Add Injection Site" else "Edit Injection Site", color = TEXT, fontWeight = FontWeight.Bold) },
            text = {
                OutlinedTextField(
                    value = siteName.value,
                    onValueChange = { siteName.value = it; siteError.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Site name") },
                    isError = siteError.value != null,
                    supportingText = siteError.value?.let { { Text(it, color = DANGER) } },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TEXT, unfocusedTextColor = TEXT,
                        focusedBorderColor = ACCENT, unfocusedBorderColor = BORDER, cursorColor = ACCENT,
                        focusedLabelColor = ACCENT, unfocusedLabelColor = MUTED,
                    ),
                )
            },
            containerColor = SURF3,
        )
    }

    // The removal dialog is shown whenever a site is pending; dismissing it or pressing Cancel
    // only clears the pending value.
    pendingDelete.value?.let { siteToDelete ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.saveSettings(settings.copy(injectionSites = settings.injectionSites.filter { it != siteToDelete }))
                    pendingDelete.value = null
                }) { Text("Remove", color = DANGER) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete.value = null }) { Text("Cancel", color = MUTED) }
            },
            title = { Text("Remove Injection Site?", color = TEXT, fontWeight = FontWeight.Bold) },
            text = { Text("Remove \"$siteToDelete\" from future selections? Existing injection records will keep the site they were logged with.", color = MUTED) },
            containerColor = SURF3,
        )
    }

    // The whole screen scrolls vertically, so a long site list pushes the later sections down
    // instead of clipping them.
    Column(
        modifier = Modifier.fillMaxSize().background(BG).verticalScroll(rememberScrollState()),
    ) {
        ManSectionLabel("App Icon")
        AppIconPicker()
        Spacer(Modifier.height(16.dp))
        ManSectionLabel("Time Format")
        // Clipping comes before the background so the fill takes the rounded shape; the border is
        // drawn next, and the final padding insets the content inside it.
        Column(modifier = Modifier.padding(horizontal = 16.dp).clip(RoundedCornerShape(12.dp)).background(SURF).border(1.dp, BORDER, RoundedCornerShape(12.dp)).padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("24-Hour Time", color = TEXT, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text("Applies to reminders, history, and calendar", color = MUTED, fontSize = 11.sp)
                }
                // Toggling saves at once, with no confirm step: the switch position comes back
                // through the settings flow.
                Switch(
                    checked = settings.use24HourTime,
                    onCheckedChange = { vm.saveSettings(settings.copy(use24HourTime = it)) },
                    colors = SwitchDefaults.colors(checkedThumbColor = BG, checkedTrackColor = ACCENT, uncheckedThumbColor = MUTED, uncheckedTrackColor = SURF3),
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        ManSectionLabel("Log Screen Style")
        Column(modifier = Modifier.padding(horizontal = 16.dp).clip(RoundedCornerShape(12.dp)).background(SURF).border(1.dp, BORDER, RoundedCornerShape(12.dp)).padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Use Pills / Chips", color = TEXT, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text("Off shows dropdown menus instead, on the Log Shot screen", color = MUTED, fontSize = 11.sp)
                }
                // Same pattern as the time switch, writing only the logUsePills field.
                Switch(
                    checked = settings.logUsePills,
                    onCheckedChange = { vm.saveSettings(settings.copy(logUsePills = it)) },
                    colors = SwitchDefaults.colors(checkedThumbColor = BG, checkedTrackColor = ACCENT, uncheckedThumbColor = MUTED, uncheckedTrackColor = SURF3),
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        ManSectionLabel("Injection Sites")
        Column(modifier = Modifier.padding(horizontal = 16.dp).clip(RoundedCornerShape(12.dp)).background(SURF).border(1.dp, BORDER, RoundedCornerShape(12.dp)).padding(14.dp)) {
            Text("Customize the choices shown when logging a shot.", color = TEXT, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text("Renaming or deleting a choice does not rewrite existing injection records.", color = MUTED, fontSize = 11.sp)
            Spacer(Modifier.height(10.dp))
            // An empty list shows a placeholder instead of rows; the Add button below stays
            // available either way.
            if (settings.injectionSites.isEmpty()) {
                Text("No injection sites configured.", modifier = Modifier.padding(vertical = 8.dp), color = MUTED, fontSize = 12.sp)
            } else {
                // A divider is drawn before every row except the first, so lines appear only
                // between sites.
                settings.injectionSites.forEachIndexed { index, site ->
                    if (index > 0) HorizontalDivider(color = BORDER)
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(site, modifier = Modifier.weight(1f), color = TEXT, fontSize = 13.sp)
                        // Rename fills the editor with the current name and stores it as the
                        // original for the match in the save step.
                        TextButton(onClick = {
                            siteBeingEdited.value = site
                            siteName.value = site
                            siteError.value = null
                            showSiteEditor.value = true
                        }) { Text("Rename", color = BLUE) }
                        // Remove only marks the site as pending; nothing is saved until the
                        // confirm dialog's Remove button is pressed.
                        TextButton(onClick = { pendingDelete.value = site }) { Text("Remove", color = DANGER) }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // Add clears the original name, which puts the editor in append mode, and starts from
            // an empty field with no error.
            OutlinedButton(
                onClick = {
                    siteBeingEdited.value = null
                    siteName.value = ""
                    siteError.value = null
                    showSiteEditor.value = true
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(9.dp),
                border = BorderStroke(1.dp, ACCENT.copy(alpha = 0.6f)),
            ) { Text("+ Add Injection Site", color = ACCENT, fontSize = 13.sp) }
        }
        // Bottom spacing so the last card does not sit flush against the end of the scroll area.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Shared section heading; the text is upper-cased and letter-spaced, so callers pass ordinary
 * mixed-case labels.
 */
@Composable
fun ManSectionLabel(text: String) {
    Text(
        text.uppercase(), modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 8.dp),
        color = MUTED, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
    )
}
