/*
 * Renders a scrollable bug-report form, checks it with BugReportValidator and sends it through
 * BugReportRepository on a coroutine, then shows either a reference id or an error message. The
 * form's own inputs sit in saveable state, so they survive configuration changes. Menu, sending,
 * error and result state are only remembered, so they reset when the screen is recreated. A
 * successful submit clears the text fields and the diagnostics flag but keeps the chosen area.
 * BugTextField and bugFieldColors give every input the same length cap, counter and dark palette.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.GQ.PineapplePeps.data.model.BugReportValidator
import com.GQ.PineapplePeps.data.repository.BugReportRepository

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BugReportScreen() {
    val context = LocalContext.current
    // remember keeps one repository across recompositions, and it is built from the application
    // context rather than the screen's own context.
    val repository = remember { BugReportRepository(context.applicationContext) }
    // This scope is cancelled when the screen leaves composition, so a submit still in flight at
    // that point is abandoned.
    val scope = rememberCoroutineScope()
    // The list is rebuilt on each recomposition; its first entry, "Home", is the default area.
    val areas = listOf("Home", "Log Shot", "Health", "Charts", "Calendar", "Manage", "Sync", "Widget", "Reminders", "Other")
    var title by rememberSaveable { mutableStateOf("") }
    var area by rememberSaveable { mutableStateOf(areas.first()) }
    var what by rememberSaveable { mutableStateOf("") }
    var steps by rememberSaveable { mutableStateOf("") }
    var expected by rememberSaveable { mutableStateOf("") }
    var contact by rememberSaveable { mutableStateOf("") }
    var includeDiagnostics by rememberSaveable { mutableStateOf(false) }
    // These four values are not saveable: after recreation the menu is closed, sending is false,
    // and any error or reference text is gone.
    var areaMenuOpen by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var submittedId by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0C10))
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "REPORT A BUG",
            color = Color(0xFF6B7690),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
        Text(
            "Tell us what went wrong. Health records, doses, notes, and weights are never attached automatically.",
            color = Color(0xFFB0BAD0),
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )

        // Title is one line and capped at 120 characters; the asterisk marks it as required in the
        // label, and the check itself is done by BugReportValidator.
        BugTextField("Short title *", title, maxLength = 120, singleLine = true) { title = it }
        ExposedDropdownMenuBox(expanded = areaMenuOpen, onExpandedChange = { areaMenuOpen = it }) {
            // The field is read-only with a no-op onValueChange, so area changes only through the
            // menu items below; the PrimaryNotEditable anchor lets a tap on the field open the
            // menu.
            OutlinedTextField(
                value = area,
                onValueChange = {},
                readOnly = true,
                label = { Text("Area") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(areaMenuOpen) },
                colors = bugFieldColors(),
                shape = RoundedCornerShape(9.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            )
            ExposedDropdownMenu(
                areaMenuOpen,
                onDismissRequest = { areaMenuOpen = false },
                containerColor = Color(0xFF1A1E28),
            ) {
                // Picking an item both stores it and closes the menu; dismissing outside leaves
                // area unchanged.
                areas.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(item, color = Color(0xFFE8EDF5)) },
                        onClick = {
                            area = item
                            areaMenuOpen = false
                        },
                    )
                }
            }
        }

        // The three free-text fields share a 4000-character cap and start at three visible lines.
        BugTextField("What happened? *", what, maxLength = 4000, singleLine = false) { what = it }
        BugTextField("Steps to reproduce", steps, maxLength = 4000, singleLine = false) { steps = it }
        BugTextField("What did you expect?", expected, maxLength = 4000, singleLine = false) { expected = it }
        // 254 characters is the length cap for the optional contact field.
        BugTextField(
            "Contact email (optional)",
            contact,
            maxLength = 254,
            singleLine = true,
            keyboardType = KeyboardType.Email,
        ) {
            contact = it
        }

        Row(verticalAlignment = Alignment.Top) {
            Checkbox(
                checked = includeDiagnostics,
                onCheckedChange = { includeDiagnostics = it },
                colors = CheckboxDefaults.colors(checkedColor = Color(0xFF4EADC9)),
            )
            Column(Modifier.padding(top = 10.dp)) {
                Text("Include device diagnostics", color = Color(0xFFE8EDF5), fontSize = 13.sp)
                Text(
                    "Off by default. If selected, includes app and Android versions, device model, locale, screen density, and sign-in status.",
                    color = Color(0xFF6B7690),
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
            }
        }

        // The error is shown above the button, whether it came from validation or from a failed
        // submit.
        error?.let { Text(it, color = Color(0xFFE05C5C), fontSize = 12.sp) }
        submittedId?.let {
            Text("Report submitted. Reference: $it", color = Color(0xFF3DB87A), fontSize = 12.sp)
        }

        // validate returns null when the input passes, which also clears an earlier error;
        // otherwise its message is shown and nothing is sent. Setting sending before launch
        // disables the button, so a second tap cannot start a duplicate submit.
        Button(
            onClick = {
                error = BugReportValidator.validate(title, what, steps, expected, contact)
                if (error != null) return@Button
                sending = true
                submittedId = null
                scope.launch {
                    // runCatching turns any exception thrown by submit into a failure result, so
                    // the coroutine always reaches the reset of sending.
                    val result = runCatching {
                        repository.submit(
                            title,
                            area,
                            what,
                            steps,
                            expected,
                            contact,
                            includeDiagnostics,
                        )
                    }
                    // The returned id becomes the on-screen reference; the cleared values are
                    // written back into saveable state, so an empty form persists after rotation.
                    result.onSuccess { id ->
                        submittedId = id
                        title = ""
                        what = ""
                        steps = ""
                        expected = ""
                        contact = ""
                        includeDiagnostics = false
                    }.onFailure { exception ->
                        error = exception.message?.takeIf(String::isNotBlank)
                            ?: "Could not submit the report. Check your connection and try again."
                    }
                    // This runs after either branch, re-enabling the button and restoring its
                    // label.
                    sending = false
                }
            },
            enabled = !sending,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(9.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF4EADC9),
                contentColor = Color(0xFF0A0C10),
            ),
        ) {
            // The label follows sending, so it reads "Submitting…" for as long as the button is
            // disabled.
            Text(if (sending) "Submitting…" else "Submit bug report", fontWeight = FontWeight.Bold)
        }
        // The spacer adds room below the button at the end of the scrolled content.
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Wraps an OutlinedTextField with a hard length cap and a late-appearing counter; callers own the
 * text and receive accepted edits through onChange.
 */
@Composable
private fun BugTextField(
    label: String,
    value: String,
    maxLength: Int,
    singleLine: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    // An edit longer than maxLength is dropped whole rather than truncated. For example, with
    // maxLength 120 and 118 characters typed, pasting 5 more gives 123, so the text stays at 118.
    // The counter threshold uses integer division: 120 gives 90, 4000 gives 3000, and 254 gives
    // 190, so the counter appears from the next character on.
    OutlinedTextField(
        value = value,
        onValueChange = {
            if (it.length <= maxLength) onChange(it)
        },
        label = { Text(label) },
        supportingText = {
            // The counter only appears once the text nears the limit.
            if (value.length > maxLength * 3 / 4) Text("${value.length}/$maxLength")
        },
        minLines = if (singleLine) 1 else 3,
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        colors = bugFieldColors(),
        shape = RoundedCornerShape(9.dp),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The same palette styles the text fields and the area dropdown's anchor, so all inputs match the
 * screen's dark background.
 */
@Composable
private fun bugFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color(0xFFE8EDF5),
    unfocusedTextColor = Color(0xFFE8EDF5),
    focusedContainerColor = Color(0xFF13161D),
    unfocusedContainerColor = Color(0xFF13161D),
    cursorColor = Color(0xFF4EADC9),
    focusedBorderColor = Color(0xFF4EADC9),
    unfocusedBorderColor = Color(0xFF2A3045),
    focusedLabelColor = Color(0xFF4EADC9),
    unfocusedLabelColor = Color(0xFF6B7690),
)
