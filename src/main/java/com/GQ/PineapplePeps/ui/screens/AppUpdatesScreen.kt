/*
 * Renders an update screen and a banner that tell the user whether a newer release than the
 * installed build exists and let them check again, postpone it, or open a download page in the
 * browser. AppUpdatesScreen collects the view model's appUpdateState flow and asks it for a
 * release newer than BuildConfig.VERSION_CODE. It then shows either UpdateAvailableCard or a
 * status card, and its buttons call back into the view model to check or to remind later. A
 * notification section keeps the runtime permission in local state, and a grant from the
 * permission prompt triggers a fresh check. AppUpdateBanner is a public compact variant with the
 * same Update/Later callbacks, and the screen itself does not use it.
 */
package com.GQ.PineapplePeps.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.GQ.PineapplePeps.BuildConfig
import com.GQ.PineapplePeps.data.model.AppRelease
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel
import java.text.DateFormat
import java.util.Date

/**
 * The screen recomposes on every appUpdateState emission. The checking, lastCheckedMs,
 * errorMessage and available-release values decide which parts are shown.
 */
@Composable
fun AppUpdatesScreen(vm: TrackerViewModel) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val state by vm.appUpdateState.collectAsState()
    // Passing the build's own version code means a null result covers both "nothing newer" and
    // "not checked yet". lastCheckedMs below tells those two cases apart.
    val release = state.availableRelease(BuildConfig.VERSION_CODE)
    // This value is remembered without keys, so it is read from the system only on entering
    // composition. After that, only the launcher callback changes it. A grant made in system
    // settings is not seen until the composable re-enters composition.
    var notificationsAllowed by remember { mutableStateOf(hasNotificationPermission(context)) }
    // The callback receives true or false for the grant. On true it starts a new update check
    // right away; on false only the local flag is updated.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        notificationsAllowed = it
        if (it) vm.checkForAppUpdate()
    }
    // Both checks are needed because the runtime permission can be granted while the user has
    // turned off the app's notifications in system settings. Either one being off shows the "Off"
    // text and the enable button. areNotificationsEnabled is re-read on recomposition but is not
    // observed.
    val notificationsOn = notificationsAllowed && NotificationManagerCompat.from(context).areNotificationsEnabled()

    Column(
        Modifier
            .fillMaxSize()
            .background(UpdateBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(colors = CardDefaults.cardColors(containerColor = UpdateSurface), shape = RoundedCornerShape(14.dp)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("CURRENT VERSION", color = UpdateAccent, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                Text("PineapplePeps ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", color = UpdateText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("Manual, safe updates from the official PineapplePeps website.", color = UpdateMuted, fontSize = 12.sp)
            }
        }

        // "Later" hands the shown release itself to remindAppUpdateLater, so the view model can
        // tell which version was postponed.
        if (release != null) {
            UpdateAvailableCard(release, onOpen = {
                uriHandler.openUri("https://downloads.example/#install")
            }, onLater = { vm.remindAppUpdateLater(release) })
        } else {
            Card(colors = CardDefaults.cardColors(containerColor = UpdateSurface), shape = RoundedCornerShape(14.dp)) {
                Column(Modifier.padding(16.dp)) {
                    // A lastCheckedMs of 0 or less means no check has been recorded. In that case
                    // the card reads "Ready to check" and the time line is hidden.
                    Text(
                        if (state.lastCheckedMs > 0) "You're up to date" else "Ready to check",
                        color = UpdateText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    if (state.lastCheckedMs > 0) {
                        Spacer(Modifier.height(4.dp))
                        Text("Last checked ${formatUpdateCheckTime(state.lastCheckedMs)}", color = UpdateMuted, fontSize = 11.sp)
                    }
                }
            }
        }

        // The error is shown apart from the cards. It can therefore appear together with an
        // available release or with the up-to-date card.
        state.errorMessage?.let {
            Text(it, color = Color(0xFFFF9AA2), fontSize = 12.sp, lineHeight = 17.sp)
        }

        // The button is disabled while state.checking is true, so a tap cannot start another check
        // during a running one. The spinner and "Checking…" label follow the same flag.
        Button(
            onClick = vm::checkForAppUpdate,
            enabled = !state.checking,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = UpdateAccent, contentColor = Color(0xFF071014)),
        ) {
            if (state.checking) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Color(0xFF071014))
                Spacer(Modifier.width(8.dp))
            }
            Text(if (state.checking) "Checking…" else "Check for updates", fontWeight = FontWeight.Bold)
        }

        Card(colors = CardDefaults.cardColors(containerColor = UpdateSurface), shape = RoundedCornerShape(14.dp)) {
            Column(Modifier.padding(16.dp)) {
                Text("Update notifications", color = UpdateText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(5.dp))
                Text(
                    if (notificationsOn) {
                        "On. PineapplePeps will notify you once for each newer version it finds."
                    } else {
                        "Off. In-app update banners still work, but Android will not show an update notification."
                    },
                    color = UpdateMuted,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
                if (!notificationsOn) {
                    Spacer(Modifier.height(10.dp))
                    OutlinedButton(
                        onClick = {
                            if (Build.VERSION.SDK_INT >= 33 && !notificationsAllowed) {
                                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                // EXTRA_APP_PACKAGE selects which app's notification settings the
                                // system screen opens. Here it is this app's own package name.
                                context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                                    putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                                })
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Enable update notifications") }
                }
            }
        }

        Text(
            "Updates are never downloaded or installed automatically. The button opens the official PineapplePeps website so you stay in control.",
            color = UpdateMuted,
            fontSize = 11.sp,
            lineHeight = 16.sp,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
        )
    }
}

/**
 * For a critical release, the heading drops the version name and uses the warm background and
 * UpdateCritical color. Otherwise it names the version on a cool background.
 */
@Composable
fun AppUpdateBanner(release: AppRelease, onOpen: () -> Unit, onLater: () -> Unit) {
    Surface(color = if (release.critical) Color(0xFF2A1E18) else Color(0xFF10252C)) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            Text(
                if (release.critical) "Important update available" else "PineapplePeps ${release.versionName} is available",
                color = if (release.critical) UpdateCritical else UpdateText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Text("Download manually from the official website when you're ready.", color = UpdateMuted, fontSize = 11.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onOpen, contentPadding = PaddingValues(0.dp)) { Text("Update") }
                Spacer(Modifier.width(18.dp))
                TextButton(onClick = onLater, contentPadding = PaddingValues(0.dp)) { Text("Later") }
            }
        }
    }
    // The divider sits outside the Surface, so the banner emits two sibling nodes into the
    // caller's layout. Inside a Column it lands directly under the banner.
    HorizontalDivider(color = UpdateBorder)
}

/**
 * Shows the version name and code and at most the first four notes, because take(4) drops the
 * rest. When notes is empty, both the bullet list and its spacer are skipped. The critical flag
 * switches the label text, label color and card background.
 */
@Composable
private fun UpdateAvailableCard(release: AppRelease, onOpen: () -> Unit, onLater: () -> Unit) {
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = if (release.critical) Color(0xFF2A1E18) else Color(0xFF10252C)),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                if (release.critical) "IMPORTANT UPDATE" else "UPDATE AVAILABLE",
                color = if (release.critical) UpdateCritical else UpdateAccent,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text("PineapplePeps ${release.versionName} (${release.versionCode})", color = UpdateText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            if (release.notes.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                release.notes.take(4).forEach { note ->
                    Text("• $note", color = UpdateMuted, fontSize = 12.sp, lineHeight = 17.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = onOpen,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = UpdateAccent, contentColor = Color(0xFF071014)),
            ) { Text("Open official download page", fontWeight = FontWeight.Bold) }
            TextButton(onClick = onLater, modifier = Modifier.fillMaxWidth()) { Text("Remind me later") }
        }
    }
}

/**
 * Below API 33 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so this returns true
 * without asking the system. From 33 on, it reports whether the permission is currently granted.
 */
private fun hasNotificationPermission(context: android.content.Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

/**
 * The default locale and time zone decide the text: a medium date with a short time. A new
 * formatter is created on each call.
 */
private fun formatUpdateCheckTime(timestampMs: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(timestampMs))

/**
 * These are the shared palette colors. The critical card and banner backgrounds, the error red and
 * the dark button text are written inline as literals instead.
 */
private val UpdateBackground = Color(0xFF0A0C10)
private val UpdateSurface = Color(0xFF13161D)
private val UpdateBorder = Color(0xFF2A3045)
private val UpdateAccent = Color(0xFF4EADC9)
private val UpdateText = Color(0xFFE8EDF5)
private val UpdateMuted = Color(0xFF98A4BA)
private val UpdateCritical = Color(0xFFFFB36B)
