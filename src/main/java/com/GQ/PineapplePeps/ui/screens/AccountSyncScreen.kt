/*
 * Renders the account and cloud-sync screen: a sign-in card while signed out, a sync status line
 * and manual sync button, and, once signed in, sign-out and account-deletion sections. An
 * AuthRepository created for the screen handles sign-in, sign-out and deletion, and is closed when
 * the screen leaves composition. The TrackerViewModel supplies the sync status flow, pushes local
 * edits, and detaches or reattaches sync around account deletion. Signed-in state is read straight
 * from FirebaseAuth during each composition rather than held in Compose state. Deletion must
 * detach sync before the delete call and reattach it with the captured uid if deletion fails.
 */
package com.GQ.PineapplePeps.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import com.GQ.PineapplePeps.data.repository.AuthRepository
import com.GQ.PineapplePeps.data.repository.AuthResult
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch

/**
 * Dark palette for card backgrounds, card outlines, secondary text and destructive actions such as
 * sign-out, delete and error messages.
 */
private val SURF          = Color(0xFF13161D)
private val BORDER        = Color(0xFF2A3045)
private val MUTED        = Color(0xFF6B7690)
private val DANGER        = Color(0xFFE05C5C)

@Composable
fun AccountSyncScreen(
    vm: TrackerViewModel,
    onAccountDeleted: () -> Unit = {},
) {
    // The context is passed both to the repository constructor and to the signIn and deleteAccount
    // calls below.
    val ctx            = LocalContext.current
    // Remembered with no key, so one repository lives for as long as this screen stays in
    // composition; the DisposableEffect below closes that same instance.
    val repository     = remember { AuthRepository(ctx) }

    // Release repository resources when leaving the screen
    DisposableEffect(repository) { onDispose { repository.close() } }

    // Collecting as state recomposes the screen whenever the view model emits, which refreshes the
    // error text, pending count and syncing flag below.
    val syncStatus     by vm.syncStatus.collectAsState()
    val scope          = rememberCoroutineScope()
    // Screen-level UI state held with remember, not rememberSaveable, so it survives recomposition
    // but resets when the screen is left or recreated.
    var syncMessage    by remember { mutableStateOf<String?>(null) }
    var isSyncing      by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    var isDeleting       by remember { mutableStateOf(false) }
    var deleteError      by remember { mutableStateOf<String?>(null) }
    // A plain read rather than observed state, so it is only re-evaluated when something else
    // causes this composable to recompose.
    val isSignedIn     = FirebaseAuth.getInstance().currentUser != null

    // ── Delete Account confirmation dialog ────────────────────────────────
    if (showDeleteDialog) {
        // The dialog is composed only while showDeleteDialog is true; clearing that flag is what
        // closes it.
        AlertDialog(
            onDismissRequest = {
                if (!isDeleting) {
                    // Taps outside and back presses are ignored while a deletion is running, so
                    // the dialog stays up until the result arrives and the flags are reset.
                    showDeleteDialog = false
                    deleteError = null
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val currentUser = FirebaseAuth.getInstance().currentUser ?: return@Button
                        val uid = currentUser.uid ?: return@Button
                        deleteError = null
                        isDeleting = true
                        vm.detachSync()
                        scope.launch {
                            // Before this point the click handler returns early if no user is
                            // signed in, then detaches sync so nothing is pushed for an account
                            // being removed. On success the dialog closes and the caller's
                            // callback runs; on failure the dialog stays open to show the message.
                            when (val result = repository.deleteAccount(ctx)) {
                                is AuthResult.Success -> {
                                    showDeleteDialog = false
                                    onAccountDeleted()
                                }
                                is AuthResult.Failure -> {
                                    // Uses the uid captured before the delete call, so sync
                                    // resumes for the same account the user tried to delete.
                                    vm.attachSync(uid)
                                    deleteError = result.message
                                }
                            }
                            // Runs after either branch, which re-enables the confirm and cancel
                            // buttons and lets the dialog be dismissed again.
                            isDeleting = false
                        }
                    },
                    enabled = !isDeleting,
                    shape  = RoundedCornerShape(9.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DANGER,
                    )
                ) {
                    // The spinner replaces the label while the delete call is in flight; the
                    // button is also disabled then, so a second delete cannot start.
                    if (isDeleting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text("Delete account", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        deleteError = null
                    },
                    enabled = !isDeleting,
                ) {
                    Text("Cancel", color = MUTED)
                }
            },
            title = { Text("Delete account?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        "This permanently deletes your PineapplePeps Firebase account and every synced cloud record.",
                        fontSize = 13.sp, color = TEXT, lineHeight = 19.sp,
                    )
                    Text(
                        "Export a backup first if you want to use this account’s records in local-only mode. Account profiles remain isolated on this device. Your Google account is not deleted.",
                        fontSize = 12.sp, color = MUTED, lineHeight = 18.sp,
                    )
                    Text(
                        "Google will ask you to confirm the account before deletion.",
                        fontSize = 12.sp, color = MUTED, lineHeight = 18.sp,
                    )
                    // Filled only by a failed deletion; it is cleared on cancel, on dismiss, on
                    // each new attempt and whenever the dialog is opened.
                    deleteError?.let {
                        Text(it, fontSize = 12.sp, color = DANGER, lineHeight = 18.sp)
                    }
                }
            },
            containerColor = SURF,
            titleContentColor = TEXT,
            textContentColor  = MUTED,
        )
    }

    // The whole screen scrolls as one column, so the cards and the Danger Zone remain reachable on
    // short displays.
    Column(
        Modifier
            .fillMaxSize()
            .background(BG)
            .verticalScroll(rememberScrollState())
    ) {
        Spacer(Modifier.height(8.dp))

        // ── Sign-in card (only shown while signed out) ────────────────────
        if (!isSignedIn) {
            // Sign-in
            var signingIn       by remember { mutableStateOf(false) }
            // signingIn and signInError are remembered inside the signed-out branch, so they are
            // discarded when that branch leaves composition and start fresh if the user signs out
            // later.
            var signInError     by remember { mutableStateOf<String?>(null) }

            Column(
                Modifier
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(SURF)
                    .border(1.dp, BORDER, RoundedCornerShape(12.dp))
                    .padding(16.dp),
            ) {
                Text(
                    "You're using a separate local profile. Signing in opens that account’s records. To transfer local records, export a backup and restore it after signing in.",
                    fontSize = 13.sp, color = MUTED, lineHeight = 20.sp,
                )
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = {
                        signingIn   = true
                        signInError = null
                        scope.launch {
                            // Success only clears the busy flag; the card disappears once a
                            // recomposition re-reads currentUser and finds a user.
                            when (val result = repository.signIn(ctx)) {
                                is AuthResult.Success -> signingIn = false
                                is AuthResult.Failure -> {
                                    signingIn   = false
                                    signInError = result.message
                                }
                            }
                        }
                    },
                    enabled = !signingIn,
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape  = RoundedCornerShape(9.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ACCENT,
                        contentColor   = BG,
                    ),
                ) {
                    Text(
                        if (signingIn) "Signing in..." else "Sign in to enable sync",
                        fontWeight = FontWeight.Bold,
                    )
                }
                signInError?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, fontSize = 12.sp, color = DANGER)
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // ── Sync status ───────────────────────────────────────────────────
        syncStatus.error?.let { err ->
            Text(err, color = DANGER, modifier = Modifier.padding(16.dp))
        }
        // With pending = 3 and syncing = true this reads "3 pending edit(s) · syncing"; without
        // syncing the suffix is an empty string.
        if (isSignedIn) {
            Text(
                "${syncStatus.pending} pending edit(s)" +
                        if (syncStatus.syncing) " · syncing" else "",
                color = MUTED, modifier = Modifier.padding(horizontal = 16.dp),
            )
        }

        // ── Sync controls ─────────────────────────────────────────────────
        ManSectionLabel("Sync")
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(SURF)
                .border(1.dp, BORDER, RoundedCornerShape(12.dp))
                .padding(16.dp),
        ) {
            // Explains to the user what Sync now does; the button below pushes pending local edits
            // through the view model.
            Text(
                "Pull remote changes and send pending edits for this account. Conflicting edits require a choice before either copy is replaced.",
                fontSize = 13.sp, color = MUTED, lineHeight = 20.sp,
            )
            Spacer(Modifier.height(12.dp))
            // The result arrives through a callback rather than a suspend call, so isSyncing stays
            // true until the view model reports back.
            Button(
                onClick = {
                    isSyncing = true
                    syncMessage = null
                    vm.pushAllLocal { result ->
                        isSyncing = false
                        // Builds the status line from the Result: n = 1 gives "Synced 1 record.",
                        // n = 0 or n = 5 gives the plural form, and a failure gives "Sync failed:
                        // " followed by the exception message.
                        syncMessage = result.fold(
                            onSuccess = { n ->
                                "Synced $n record${if (n == 1) "" else "s"}."
                            },
                            onFailure = { e ->
                                "Sync failed: ${e.message}"
                            },
                        )
                    }
                },
                enabled = !isSyncing && isSignedIn,
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape  = RoundedCornerShape(9.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ACCENT,
                    contentColor   = BG,
                ),
            ) {
                Text(
                    if (isSyncing) "Syncing..." else "Sync now",
                    fontWeight = FontWeight.Bold,
                )
            }
            syncMessage?.let {
                Spacer(Modifier.height(8.dp))
                // Error colouring depends on the exact "Sync failed" prefix produced in onFailure
                // above; changing that text means changing this check too.
                val isError = it.startsWith("Sync failed")
                Text(
                    it,
                    fontSize = 12.sp,
                    color = if (isError) DANGER else MUTED,
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // ── Sign-out section (signed-in only) ─────────────────────────────
        if (isSignedIn) {
            // Sign-out confirmation
            var signOutConfirm  by remember { mutableStateOf(false) }

            // Rendered only while signed in; the sign-out confirmation flag is remembered inside
            // this branch, so it resets once signing out removes the branch.
            Column(
                Modifier
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(SURF)
                    .border(1.dp, BORDER, RoundedCornerShape(12.dp))
                    .padding(16.dp),
            ) {
                Text(
                    "Signing out opens a separate local profile. This account’s records stay isolated on the device and return when you sign in to the same account.",
                    fontSize = 13.sp, color = MUTED, lineHeight = 20.sp,
                )
                Spacer(Modifier.height(12.dp))
                // Sign-out takes two taps: the first shows this confirm and cancel row in place of
                // the single button, and the second performs it.
                if (signOutConfirm) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Calls the repository's signOut, then clears the confirmation flag so the
                        // single Sign out button returns if the screen stays signed in.
                        Button(
                            onClick = {
                                repository.signOut()
                                signOutConfirm = false
                            },
                            shape  = RoundedCornerShape(9.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = DANGER,
                            ),
                        ) { Text("Yes, sign out") }
                        OutlinedButton(
                            onClick = { signOutConfirm = false },
                            shape  = RoundedCornerShape(9.dp),
                            border = BorderStroke(1.dp, BORDER),
                        ) { Text("Cancel", color = MUTED) }
                    }
                } else {
                    OutlinedButton(
                        onClick = { signOutConfirm = true },
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                        shape  = RoundedCornerShape(9.dp),
                        border = BorderStroke(1.dp, DANGER),
                    ) { Text("Sign out", color = DANGER, fontWeight = FontWeight.Bold) }
                }
            }
            Spacer(Modifier.height(16.dp))

            // The Danger Zone is inside the signed-in branch, so deletion can only be started when
            // a current user exists.
            ManSectionLabel("Danger Zone")
            Column(
                Modifier
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(SURF)
                    .border(1.dp, DANGER.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    .padding(16.dp),
            ) {
                Text("Delete Account", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = TEXT)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Permanently deletes your PineapplePeps account and all synced cloud data. Export a backup first to keep using these records in local-only mode.",
                    fontSize = 12.sp, color = MUTED, lineHeight = 18.sp,
                )
                Spacer(Modifier.height(12.dp))
                // Opening the dialog clears any error left from an earlier failed attempt, so
                // stale messages are not shown again.
                OutlinedButton(
                    onClick = {
                        deleteError = null
                        showDeleteDialog = true
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape  = RoundedCornerShape(9.dp),
                    border = BorderStroke(1.dp, DANGER),
                ) { Text("Delete account", color = DANGER, fontWeight = FontWeight.Bold) }
            }
        }

        // Bottom padding so the last card is not flush with the screen edge at the end of the
        // scroll.
        Spacer(Modifier.height(24.dp))
    }
}
