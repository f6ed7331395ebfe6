/*
 * Composes the app root: a sign-in gate, then a per-account tracker with a bottom bar. A
 * local-only flag lives in a private preferences file and lets a signed-out user skip the gate.
 * Once past the gate, the current uid picks a local profile and a TrackerViewModel scoped to it.
 * The tracker shell holds the selected tab and any shot or date waiting to be edited, and it wires
 * up sync attachment, refreshes on resume and a widget launch extra. Error and conflict dialogs
 * and an update banner come from the view model's state flows and sit above the current screen.
 */
package com.GQ.PineapplePeps

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.repository.AuthRepository
import com.GQ.PineapplePeps.data.repository.LocalProfiles
import com.GQ.PineapplePeps.ui.screens.AppUpdateBanner
import com.GQ.PineapplePeps.ui.screens.CalendarScreen
import com.GQ.PineapplePeps.ui.screens.ChartsScreen
import com.GQ.PineapplePeps.ui.screens.ConflictResolutionDialog
import com.GQ.PineapplePeps.ui.screens.HealthScreen
import com.GQ.PineapplePeps.ui.screens.HomeScreen
import com.GQ.PineapplePeps.ui.screens.LogShotScreen
import com.GQ.PineapplePeps.ui.screens.ManageScreen
import com.GQ.PineapplePeps.ui.screens.SignInScreen
import com.GQ.PineapplePeps.ui.theme.PineapplePepsTheme
import com.GQ.PineapplePeps.ui.viewmodel.TrackerViewModel
import java.time.LocalDate

/**
 * The position of each entry is its tab index. HOME, LOG_SHOT and MANAGE below, and the literal 2,
 * 3 and 4 in the screen switch, all rely on this order, so reordering the list means updating
 * those values as well.
 */
private val destinations = listOf(
    AppDestination("Home", Icons.Filled.Home),
    AppDestination("Log Shot", Icons.Filled.AddCircle),
    AppDestination("Health", Icons.Filled.Favorite),
    AppDestination("Charts", Icons.AutoMirrored.Filled.ShowChart),
    AppDestination("Calendar", Icons.Filled.CalendarMonth),
    AppDestination("Manage", Icons.Filled.Settings),
)
/**
 * These are indices into destinations: Home is entry 0, Log Shot is entry 1 and Manage is entry 5.
 */
private const val HOME = 0
private const val LOG_SHOT = 1
private const val MANAGE = 5

/**
 * Root of the UI: the sign-in gate, then one profile's tracker behind the bottom bar. Signing in,
 * signing out and deleting the account switch the local profile.
 */
@Composable
fun PineappleApp() {
    PineapplePepsTheme {
        val context = LocalContext.current
        // The remember means the preferences lookup runs once per composition. The same file holds
        // local_only_mode, which is read below and written by setLocalOnly.
        val meta = remember { context.getSharedPreferences("pineapple_meta", Context.MODE_PRIVATE) }
        val authRepository = remember { AuthRepository(context) }
        // DisposableEffect disposes the returned result when authRepository changes or
        // PineappleApp leaves composition.
        DisposableEffect(authRepository) { AuthRepositoryDisposable(authRepository) }
        val uid by authRepository.currentUid.collectAsState()
        // The flag starts from the stored value, so a relaunch after Skip goes straight past the
        // gate. setLocalOnly writes the preference before it updates the state, so the two agree.
        var localOnly by remember { mutableStateOf(meta.getBoolean("local_only_mode", false)) }
        fun setLocalOnly(value: Boolean) {
            meta.edit().putBoolean("local_only_mode", value).apply()
            localOnly = value
        }

        // The gate shows only when there is no uid and local-only mode is off. Signing in clears
        // local-only mode and skipping sets it. For example, uid null with localOnly true skips
        // the gate and loads the signed-out profile.
        if (uid == null && !localOnly) {
            SignInScreen(
                authRepository = authRepository,
                onSignedIn = { setLocalOnly(false) },
                onSkip = { setLocalOnly(true) },
            )
            // This return leaves the theme lambda, so nothing below composes while the sign-in
            // screen is up.
            return@PineapplePepsTheme
        }
        // Each signed-in account, and the signed-out user, keeps its data in its own profile.
        key(uid) {
            // Because of key(uid), this remember runs activate again on every uid change,
            // including a sign-out to null.
            val profile = remember { LocalProfiles.activate(context, uid) }
            // The key includes the profile, so each profile gets its own ViewModel instance in the
            // store. Without it, one instance and its loaded data would carry across accounts.
            val vm: TrackerViewModel = viewModel(key = "tracker_$profile")
            // Setting local-only mode on account deletion means that, if uid then turns null, the
            // gate is skipped and the signed-out profile loads.
            TrackerApp(vm, uid, onAccountDeleted = { setLocalOnly(true) })
        }
    }
}

@Composable
private fun TrackerApp(vm: TrackerViewModel, uid: String?, onAccountDeleted: () -> Unit) {
    val activity = LocalContext.current as? ComponentActivity
    val uriHandler = LocalUriHandler.current
    // The tab survives configuration changes through rememberSaveable. editingShot and logDate use
    // plain remember, so they reset when the activity is recreated.
    var tab by rememberSaveable { mutableIntStateOf(HOME) }
    var editingShot by remember { mutableStateOf<Shot?>(null) }
    var logDate by remember { mutableStateOf<LocalDate?>(null) }
    // A null shot with a null date opens a blank entry. A date alone opens a new shot on that day,
    // and a shot opens that shot for editing. LogShotScreen clears both values through onEditDone.
    fun openLogShot(shot: Shot?, date: LocalDate?) {
        editingShot = shot
        logDate = date
        tab = LOG_SHOT
    }

    // attachSync runs only when signed in. The disposable result runs whenever vm or uid changes
    // or TrackerApp leaves composition.
    DisposableEffect(vm, uid) {
        uid?.let(vm::attachSync)
        TrackerDetachDisposable(vm)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME at once. Both
    // refreshes therefore run on first composition as well as on each later resume.
    DisposableEffect(lifecycleOwner, vm) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                vm.syncHealthConnectOnResume()
                vm.reloadAppUpdateState()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // The widget's "+ Log Shot" starts this activity with open_log.
    LaunchedEffect(Unit) {
        val intent = activity?.intent
        if (intent?.getBooleanExtra("open_log", false) == true) {
            intent.removeExtra("open_log")
            openLogShot(null, null)
        }
    }
    // Back on a tab returns Home; Manage's open sub-screen takes Back first.
    BackHandler(enabled = tab != HOME) { tab = HOME }

    val actionError by vm.actionError.collectAsState()
    // The dialog stays up while actionError is non-null. The OK button and dismissal both call the
    // same clear action.
    actionError?.let { message ->
        val clear = TrackerClearActionError(vm)
        AlertDialog(
            onDismissRequest = clear,
            confirmButton = { TextButton(onClick = clear) { Text("OK") } },
            text = { Text(message) },
        )
    }
    val conflicts by vm.pendingConflicts.collectAsState()
    // Only the head of the conflict list is shown. Once the list drops the resolved conflict, the
    // next one appears.
    conflicts.firstOrNull()?.let { conflict ->
        ConflictResolutionDialog(conflict, onResolve = { keepLocal -> vm.resolveConflict(conflict, keepLocal) })
    }
    val updateState by vm.appUpdateState.collectAsState()

    Scaffold(
        bottomBar = {
            NavigationBar {
                destinations.forEachIndexed { index, destination ->
                    NavigationBarItem(
                        selected = tab == index,
                        onClick = { tab = index },
                        icon = { Icon(destination.icon, contentDescription = null) },
                        label = { Text(destination.label) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Both checks compare against this build's version code. The current wall-clock time
            // is passed in, so the banner decision can depend on when it is asked.
            val release = updateState.availableRelease(BuildConfig.VERSION_CODE)
            if (release != null && updateState.shouldShowBanner(BuildConfig.VERSION_CODE, System.currentTimeMillis())) {
                AppUpdateBanner(
                    release,
                    onOpen = { uriHandler.openUri("https://downloads.example/#install") },
                    onLater = { vm.remindAppUpdateLater(release) },
                )
            }
            // weight(1f) gives the active screen all of the column height left under the banner.
            Box(Modifier.weight(1f)) {
                when (tab) {
                    HOME -> HomeScreen(vm, onLogShot = { openLogShot(null, null) })
                    // A bottom-bar tap to Log Shot does not clear editingShot or logDate. Values
                    // set earlier by openLogShot remain until onEditDone runs.
                    LOG_SHOT -> LogShotScreen(vm, editingShot, logDate, onEditDone = {
                        editingShot = null
                        logDate = null
                    })
                    // The literal indices 2, 3 and 4 match the Health, Charts and Calendar
                    // positions in destinations.
                    2 -> HealthScreen(vm)
                    3 -> ChartsScreen(vm)
                    4 -> CalendarScreen(
                        vm,
                        onAddShot = { date -> openLogShot(null, date) },
                        onEditShot = { shot -> openLogShot(shot, null) },
                    )
                    MANAGE -> ManageScreen(
                        vm,
                        onEditShot = { shot -> openLogShot(shot, null) },
                        onAccountDeleted = onAccountDeleted,
                    )
                }
            }
        }
    }
}
