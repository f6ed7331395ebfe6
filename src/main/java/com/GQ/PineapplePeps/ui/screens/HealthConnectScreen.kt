/*
 * Shows the Health Connect settings screen: a notice that must be dismissed first, then
 * per-category import switches with preferred-source pickers, a sync status card, and a fallback
 * card when Health Connect is unavailable. HealthConnectContent collects its state from
 * TrackerViewModel flows and sends every user action back to the view model. Enabling a category
 * or importing history first compares the needed permissions with those already granted. Any
 * missing ones go through a single activity-result launcher, whose callback uses the
 * pendingCategory and fullHistoryRequested flags to decide what the result applies to. The smaller
 * composables hold no state and only render values and forward callbacks.
 */
package com.GQ.PineapplePeps.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.HealthConnectClient
import com.GQ.PineapplePeps.data.model.HealthDataCategory
import com.GQ.PineapplePeps.data.model.HealthMetricEntry
import com.GQ.PineapplePeps.data.repository.HealthConnectAvailability
import com.GQ.PineapplePeps.data.repository.HealthConnectUiState
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// ── Colors ─────────────────────────────────────────────────────────────────────
internal val HcBg      = Color(0xFF0A0C10)
/**
 * HcBg and HcText are internal, so other files in this module can reuse them; the remaining colors
 * are private to this screen.
 */
private  val HcSurface = Color(0xFF13161D)
private  val HcSurface2= Color(0xFF1A1E28)
private  val HcBorder  = Color(0xFF2A3045)
private  val HcAccent  = Color(0xFF4EADC9)
internal val HcText    = Color(0xFFE8EDF5)
private  val HcMuted   = Color(0xFF8791A8)
/**
 * Used only for error text in SyncStatusCard, whether it comes from a local failure or from the
 * view model's lastError.
 */
private  val HcDanger  = Color(0xFFFF6B7A)

/**
 * Gates the screen on the notice: HealthConnectContent, with its view-model refresh and permission
 * launcher, is composed only after Continue is tapped.
 */
@Composable
fun HealthConnectScreen(vm: TrackerViewModel) {
    // Plain remember, not rememberSaveable, so the notice comes back whenever this screen leaves
    // composition or the activity is recreated, as the notice's footer says.
    var acknowledged by remember { mutableStateOf(false) }
    if (!acknowledged) {
        HealthConnectDisclaimer(onContinue = { acknowledged = true })
    } else {
        HealthConnectContent(vm)
    }
}

/**
 * A scrollable column of fixed notice cards; its Continue button is the only way forward.
 */
@Composable
private fun HealthConnectDisclaimer(onContinue: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(HcBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text("Before you continue", color = HcText, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "Health Connect is an Android service that lets compatible apps share selected health and fitness records with your permission.",
            color = HcMuted, fontSize = 13.sp, lineHeight = 19.sp
        )
        Spacer(Modifier.height(18.dp))
        DisclaimerCard("The app list belongs to Android", "Health Connect may list any installed app that supports Health Connect, including apps for scales, watches, rings, earbuds, and other devices. Being listed does not mean an app currently has access.")
        Spacer(Modifier.height(10.dp))
        DisclaimerCard("You control what PineapplePeps imports", "PineapplePeps reads only the categories you enable and Android permits. Other apps cannot access PineapplePeps through this screen, and PineapplePeps does not grant permissions to them.")
        Spacer(Modifier.height(10.dp))
        DisclaimerCard("Clinical records are not imported", "PineapplePeps does not request access to diagnoses, lab results, medications, allergies, visits, clinical notes, or other medical-record content. It can read only the fitness and body-measurement categories shown next.")
        Spacer(Modifier.height(10.dp))
        DisclaimerCard("Imported data may not be complete", "Device and source-app syncing can be delayed, incomplete, duplicated, or inaccurate. Do not rely on imported records for diagnosis, treatment, dosing, or urgent medical decisions.")
        Spacer(Modifier.height(10.dp))
        DisclaimerCard("Imported records stay on this device", "Health Connect imports are stored locally in a separate PineapplePeps database and are not uploaded with account sync or included in app backups.")
        Spacer(Modifier.height(22.dp))
        // onContinue flips acknowledged in HealthConnectScreen, which swaps this notice for the
        // real content on the next recomposition.
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = HcAccent), contentPadding = PaddingValues(vertical = 13.dp)) { Text("Continue") }
        Spacer(Modifier.height(12.dp))
        Text("This notice is shown each time you open Health Connect in PineapplePeps.", color = HcMuted, fontSize = 10.sp, lineHeight = 15.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * A fixed card with a title and body, used only by the notice above.
 */
@Composable
private fun DisclaimerCard(title: String, body: String) {
    Column(Modifier.fillMaxWidth().background(HcSurface, RoundedCornerShape(12.dp)).padding(14.dp)) {
        Text(title, color = HcText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(5.dp))
        Text(body, color = HcMuted, fontSize = 11.sp, lineHeight = 17.sp)
    }
}

/**
 * Ties the view-model state to the UI and runs three action flows: the category switches, Import
 * history, and Manage access. Failures that happen on this screen go into localError instead of
 * the view model.
 */
@Composable
private fun HealthConnectContent(vm: TrackerViewModel) {
    val context = LocalContext.current
    // state supplies availability, enabled categories, granted permissions, preferred sources and
    // the sync fields the card below renders.
    val state by vm.healthConnectState.collectAsState()
    val allMetrics by vm.healthMetrics.collectAsState()
    // Record counts and newest times come from visibleHealthMetrics, while the source menus are
    // built from the full healthMetrics list.
    val metrics by vm.visibleHealthMetrics.collectAsState()
    // These flags hold the target of the permission request in flight; they are read and reset in
    // the launcher callback, and saved so a recreated activity still reads its result.
    var pendingCategory by rememberSaveable { mutableStateOf<HealthDataCategory?>(null) }
    // Checked before pendingCategory in the callback, so a history request takes priority if both
    // were ever set.
    var fullHistoryRequested by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so a local message is lost on recreation; while set, SyncStatusCard shows it
    // instead of state.lastError.
    var localError by remember { mutableStateOf<String?>(null) }
    // A single nullable category, so at most one category's source dropdown is open at a time;
    // null means all are closed.
    var sourceMenuFor by remember { mutableStateOf<HealthDataCategory?>(null) }

    // Remembered so the launcher keeps the same contract object across recompositions.
    val contract = remember { vm.healthPermissionContract() }
    // granted is the permission set returned by this launch. The callback enables the pending
    // category or starts a full-history sync only if every required permission is in it. Otherwise
    // it sets a message, and in every case it clears both flags and refreshes.
    val launcher = rememberLauncherForActivityResult(contract) { granted ->
        val category = pendingCategory
        if (fullHistoryRequested) {
            // Requires history permissions for every currently enabled category, not just one,
            // matching the request built in onImportHistory.
            if (granted.containsAll(vm.healthPermissionsFor(state.enabledCategories, includeHistory = true))) {
                vm.syncHealthConnect(importFullHistory = true)
            } else {
                localError = "Full-history access was not granted."
            }
        } else if (category != null) {
            // Only the requested category's permissions are checked, so one category's grant never
            // enables another.
            if (granted.containsAll(vm.healthPermissionsFor(setOf(category)))) vm.setHealthCategoryEnabled(category, true)
            else localError = "${category.title} permission was not granted."
        }
        // Both flags are cleared even after a denial, so a later unrelated result is not applied
        // to a stale request.
        pendingCategory = null
        fullHistoryRequested = false
        // Refreshes after every result so state.grantedPermissions picks up what the user just
        // allowed or denied.
        vm.refreshHealthConnect()
    }

    // Keyed on Unit, so it runs once each time this content enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshHealthConnect() }

    Column(
        Modifier
            .fillMaxSize()
            .background(HcBg)
            .verticalScroll(rememberScrollState())
    ) {
        HealthConnectIntro(state.availability)
        // Only AVAILABLE shows the controls. While CHECKING, only the intro and its spinner show,
        // and any other value shows UnavailableCard.
        if (state.availability == HealthConnectAvailability.AVAILABLE) {
            SectionLabel("IMPORT AND SYNC")
            HealthDataCategory.entries.forEach { category ->
                val categoryMetrics = metrics.filter { it.category == category.key }
                // Keeps the first entry per sourcePackage, then sorts by sourceName. For example,
                // five entries from two packages give two menu options.
                val sourceMetrics = allMetrics.filter { it.category == category.key }.distinctBy { it.sourcePackage }.sortedBy { it.sourceName }
                val preferredPackage = state.preferredSources[category]
                // Falls back to "Automatic" when no preference is stored or the preferred package
                // no longer has any entries in allMetrics.
                val selectedSource = sourceMetrics.firstOrNull { it.sourcePackage == preferredPackage }?.sourceName ?: "Automatic"
                // newestMs is null when the category has no visible records; CategoryRow then
                // hides the record line, so the null is never formatted. Turning a switch off
                // calls the view model directly with no permission step.
                CategoryRow(
                    category = category,
                    enabled = category in state.enabledCategories,
                    metricCount = categoryMetrics.size,
                    newestMs = categoryMetrics.maxOfOrNull { it.startTimeMs },
                    selectedSource = selectedSource,
                    canChooseSource = sourceMetrics.isNotEmpty(),
                    menuExpanded = sourceMenuFor == category,
                    onSourceClick = { sourceMenuFor = category },
                    onSourceDismiss = { sourceMenuFor = null },
                    sourceOptions = sourceMetrics,
                    onSourceSelected = { packageName ->
                        vm.setPreferredHealthSource(category, packageName)
                        sourceMenuFor = null
                    },
                    onToggle = { enabled ->
                    localError = null
                    if (!enabled) vm.setHealthCategoryEnabled(category, false)
                    else {
                        // Permissions for this one category without history. If they are already
                        // granted, the switch enables at once with no system dialog.
                        val permissions = vm.healthPermissionsFor(setOf(category))
                        if (state.grantedPermissions.containsAll(permissions)) vm.setHealthCategoryEnabled(category, true)
                        else {
                            // Set before launching, because the result callback reads it to know
                            // which category the grant is for.
                            pendingCategory = category
                            try {
                                launcher.launch(permissions)
                            } catch (throwable: Throwable) {
                                // Undoes the pending target when the permission screen cannot be
                                // started, so no later result is misapplied.
                                pendingCategory = null
                                localError = "Health Connect could not open its permission screen."
                            }
                        }
                    }
                })
            }
            // onSyncNow clears any earlier local message first, so the card then shows the view
            // model's lastError, if any.
            SectionLabel("SYNC STATUS")
            SyncStatusCard(
                state = state,
                localMessage = localError,
                onSyncNow = {
                    localError = null
                    vm.syncHealthConnect()
                },
                onImportHistory = {
                    localError = null
                    if (state.enabledCategories.isEmpty()) localError = "Enable at least one category first."
                    else {
                    // Reached only when at least one category is enabled; asks for history access
                    // across all enabled categories at once.
                    val permissions = vm.healthPermissionsFor(state.enabledCategories, includeHistory = true)
                    if (state.grantedPermissions.containsAll(permissions)) vm.syncHealthConnect(importFullHistory = true)
                    else {
                            // Marks the request as a history request before launching, since the
                            // callback branches on this flag first.
                            fullHistoryRequested = true
                            try {
                                launcher.launch(permissions)
                            } catch (throwable: Throwable) {
                                // Reset when launching fails, so the callback is not left
                                // expecting a history result.
                                fullHistoryRequested = false
                                localError = "Full-history access is not available on this device."
                            }
                        }
                    }
                },
                onManageAccess = {
                    try {
                        // Tries the settings screens in turn and throws only if none opens; any
                        // throwable becomes one generic message here.
                        openHealthConnectAccess(context)
                    } catch (throwable: Throwable) {
                        localError = "Health Connect could not be opened."
                    }
                }
            )
        } else if (state.availability != HealthConnectAvailability.CHECKING) {
            // Reached for any availability other than AVAILABLE or CHECKING. Only UPDATE_REQUIRED
            // gets a store button.
            UnavailableCard(
                needsUpdate = state.availability == HealthConnectAvailability.UPDATE_REQUIRED,
                onOpenStore = {
                    val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.healthdata"))
                    val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"))
                    try {
                        // Opens the market: link first; if that throws, falls back to the https
                        // store page for the same package.
                        context.startActivity(market)
                    } catch (_: Throwable) {
                        context.startActivity(web)
                    }
                }
            )
        }
        // Bottom padding so the last card is not flush with the screen edge when scrolled to the
        // end.
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Fixed intro text, plus a spinner shown only while availability is still CHECKING.
 */
@Composable
private fun HealthConnectIntro(availability: HealthConnectAvailability) {
    Column(Modifier.padding(16.dp)) {
        Text("Import selected health records from compatible apps on this phone.", color = HcText, fontSize = 15.sp, lineHeight = 21.sp)
        Spacer(Modifier.height(8.dp))
        Text("Enabled categories refresh when PineapplePeps opens. Imported records stay local and are not uploaded to your PineapplePeps account.", color = HcMuted, fontSize = 12.sp, lineHeight = 18.sp)
        if (availability == HealthConnectAvailability.CHECKING) {
            Spacer(Modifier.height(18.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.width(20.dp), color = HcAccent, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text("Checking Health Connect…", color = HcMuted, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Renders one category with no state of its own. checked comes from enabled, so the switch moves
 * only after the view model's enabledCategories changes, not when tapped.
 */
@Composable
private fun CategoryRow(
    category: HealthDataCategory,
    enabled: Boolean,
    metricCount: Int,
    newestMs: Long?,
    selectedSource: String,
    canChooseSource: Boolean,
    menuExpanded: Boolean,
    onSourceClick: () -> Unit,
    onSourceDismiss: () -> Unit,
    sourceOptions: List<HealthMetricEntry>,
    onSourceSelected: (String?) -> Unit,
    onToggle: (Boolean) -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .background(HcSurface, RoundedCornerShape(12.dp))
    ) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(category.title, color = HcText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(category.description, color = HcMuted, fontSize = 11.sp)
                // Shown only when the category has records; in that case newestMs is non-null, so
                // the dash fallback in formatHealthTime is not reached here.
                if (metricCount > 0) {
                    Spacer(Modifier.height(4.dp))
                    Text("$metricCount records · newest ${formatHealthTime(newestMs)}", color = HcAccent, fontSize = 10.sp)
                }
            }
            Switch(
                checked = enabled,
                onCheckedChange = onToggle,
                colors = SwitchDefaults.colors(checkedThumbColor = HcBg, checkedTrackColor = HcAccent, uncheckedThumbColor = HcMuted, uncheckedTrackColor = HcSurface2)
            )
        }
        // The source row and its menu appear only when the full metric list has entries for this
        // category.
        if (canChooseSource) {
            HorizontalDivider(color = HcBorder)
            Box {
                Row(Modifier.fillMaxWidth().clickable(onClick = onSourceClick).padding(horizontal = 14.dp, vertical = 10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("Preferred source", color = HcMuted, fontSize = 11.sp)
                    Text(selectedSource, color = HcText, fontSize = 11.sp)
                }
                // Whether it is open is decided by the caller through menuExpanded; dismissing or
                // picking an item both lead the caller to close it.
                DropdownMenu(expanded = menuExpanded, onDismissRequest = onSourceDismiss, containerColor = HcSurface2) {
                    // Passes null to clear the stored preference; other items pass their
                    // sourcePackage.
                    DropdownMenuItem(text = { Text("Automatic") }, onClick = { onSourceSelected(null) })
                    sourceOptions.forEach { metric ->
                        DropdownMenuItem(text = { Text(metric.sourceName, color = HcText) }, onClick = { onSourceSelected(metric.sourcePackage) })
                    }
                }
            }
        }
    }
}

/**
 * Shows last-sync details, an error line, and three buttons, each of which calls back into
 * HealthConnectContent.
 */
@Composable
private fun SyncStatusCard(
    state: HealthConnectUiState,
    localMessage: String?,
    onSyncNow: () -> Unit,
    onImportHistory: () -> Unit,
    onManageAccess: () -> Unit
) {
    Column(Modifier.padding(horizontal = 16.dp).fillMaxWidth().background(HcSurface, RoundedCornerShape(12.dp)).padding(14.dp)) {
        // A null lastSyncMs means no sync has been recorded, so the heading reads "Not synced yet"
        // and the counts line is skipped.
        Text(
            text = state.lastSyncMs?.let { "Last synced ${formatHealthTime(it)}" } ?: "Not synced yet",
            color = HcText,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        if (state.lastSyncMs != null) {
            Text("${state.lastImportedCount} updated · ${state.lastSkippedCount} ignored", color = HcMuted, fontSize = 11.sp)
        }
        (localMessage ?: state.lastError)?.let {
            // A local message takes priority over the view model's lastError; only one of them is
            // shown.
            Spacer(Modifier.height(8.dp))
            Text(it, color = HcDanger, fontSize = 11.sp, lineHeight = 16.sp)
        }
        Spacer(Modifier.height(12.dp))
        // Sync now is disabled while a sync runs or when no category is enabled. Import history is
        // disabled only while syncing, because its handler reports an empty selection itself.
        // Manage access is never disabled.
        Button(
            onClick = onSyncNow,
            enabled = !state.isSyncing && state.enabledCategories.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = HcAccent),
            contentPadding = PaddingValues(vertical = 11.dp)
        ) {
            if (state.isSyncing) {
                CircularProgressIndicator(Modifier.width(18.dp), color = HcBg, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            // The label and spinner both follow isSyncing, so the button reads "Syncing…" until
            // the view model clears the flag.
            Text(if (state.isSyncing) "Syncing…" else "Sync now", color = HcBg, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onImportHistory, enabled = !state.isSyncing, modifier = Modifier.weight(1f), border = BorderStroke(1.dp, HcBorder)) {
                Text("Import history")
            }
            OutlinedButton(onClick = onManageAccess, modifier = Modifier.weight(1f), border = BorderStroke(1.dp, HcBorder)) {
                Text("Manage access")
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Import history requests access to records older than 30 days. Health Connect and the source app control what history is actually available.",
            color = HcMuted, fontSize = 10.sp, lineHeight = 15.sp
        )
        Spacer(Modifier.height(5.dp))
        Text(
            "Manage access opens Android's Health Connect app list. Select PineapplePeps or a source app there to review its access.",
            color = HcMuted, fontSize = 10.sp, lineHeight = 15.sp
        )
    }
}

/**
 * Fixed explanation text; the store button appears only when needsUpdate is true.
 */
@Composable
private fun UnavailableCard(needsUpdate: Boolean, onOpenStore: () -> Unit) {
    Column(Modifier.padding(16.dp).fillMaxWidth().background(HcSurface, RoundedCornerShape(12.dp)).padding(16.dp)) {
        Text(if (needsUpdate) "Health Connect needs an update" else "Health Connect is not available", color = HcText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("Health Connect requires Android 9 or newer with Google Play services.", color = HcMuted, fontSize = 12.sp)
        if (needsUpdate) {
            Spacer(Modifier.height(12.dp))
            Button(onClick = onOpenStore, colors = ButtonDefaults.buttonColors(containerColor = HcAccent)) { Text("Open Play Store") }
        }
    }
}

/**
 * Small uppercase-style heading, spaced to line up with the 16dp inset of the cards.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(text, color = HcMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 8.dp))
}

/**
 * Turns a null timestamp into a dash; otherwise formats in the device's zone and default locale
 * with the pattern "MMM d, h:mm a". For example, 0 ms in a UTC zone gives "Jan 1, 12:00 AM". A new
 * formatter is built on each call.
 */
private fun formatHealthTime(timestampMs: Long?): String {
    if (timestampMs == null) return "—"
    return Instant.ofEpochMilli(timestampMs).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MMM d, h:mm a"))
}

// Tries each known Health Connect settings action in turn; rethrows the last failure if none opens.
private fun openHealthConnectAccess(context: Context) {
    // Holds the most recent RuntimeException (such as ActivityNotFoundException) so it can be
    // rethrown if no intent opens.
    var failure: RuntimeException? = null
    listOf(
        Intent("android.health.connect.action.HEALTH_HOME_SETTINGS"),
        Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
    ).forEach { intent ->
        try {
            context.startActivity(intent)
            // forEach is inline, so this return leaves openHealthConnectAccess itself right after
            // the first intent that starts.
            return
        } catch (exception: RuntimeException) {
            failure = exception
        }
    }
    throw failure ?: IllegalStateException("No Health Connect settings activity is available.")
}
