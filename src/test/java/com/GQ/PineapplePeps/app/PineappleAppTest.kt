/*
 * Drives MainActivity end to end under Robolectric through its Compose semantics tree: continuing
 * locally, signing in and out, resolving a sync conflict, an error dialog and deleting all data.
 * Three rules run in order: FreshApp resets process singletons, the account rule signs in once to
 * learn the uid, empties that account's cloud collections and signs out, and only then does the
 * compose rule launch the activity. Records are written directly through TrackerRepository and
 * Firestore, and screen text is checked against counts read back from the active profile. Waits
 * poll the semantics tree for up to 10 or 20 seconds because saves, sync and profile switches
 * complete in the background.
 */
package com.GQ.PineapplePeps.app

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.GQ.PineapplePeps.FreshApp
import com.GQ.PineapplePeps.MainActivity
import com.GQ.PineapplePeps.data.model.DailyLog
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.WeightEntry
import com.GQ.PineapplePeps.data.repository.AuthRepository
import com.GQ.PineapplePeps.data.repository.LocalProfiles
import com.GQ.PineapplePeps.data.repository.TrackerRepository
import com.GQ.PineapplePeps.util.DefaultPeptides
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PineappleAppTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set by the account rule before any test body; calling cloud() earlier throws.
     */
    private lateinit var uid: String

    @get:Rule(order = 0) val freshApp = FreshApp()

    /**
     * Sign-in and the cloud outlive a test in this process: learn the account's uid, empty its
     * cloud and start signed out. Records get fresh ids and counts are read from the profile.
     */
    @get:Rule(order = 1) val account = object : ExternalResource() {
        // runBlocking makes the rule wait for sign-in and every delete before the activity starts.
        override fun before() = runBlocking {
            // The activity is created by Robolectric without being taken through its lifecycle.
            val auth = AuthRepository(Robolectric.buildActivity(ComponentActivity::class.java).get())
            // getOrThrow fails setup outright if sign-in does not succeed.
            uid = auth.signInWithGoogle().getOrThrow().uid
            // Each collection is read from the server, not the local cache, so no leftover
            // document escapes deletion.
            listOf("peptides", "shots", "weights", "dailyLogs", "meta", "tombstones").forEach { name ->
                cloud(name).get(Source.SERVER).await().documents.forEach { it.reference.delete().await() }
            }
            // Every test therefore starts signed out, whatever it then does.
            auth.signOut()
            auth.close()
        }

        // Signs out after each test even if it signed in or failed midway.
        override fun after() = FirebaseAuth.getInstance().signOut()
    }

    /**
     * Order 2 launches the activity only after the singletons and the account are reset.
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun cloud(name: String) = FirebaseFirestore.getInstance().collection("users").document(uid).collection(name)

    /**
     * Requiring Role.Tab keeps a button or heading with the same label from matching.
     */
    private fun tab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /**
     * With present = false it waits for a node to disappear, as when a dialog closes; it throws
     * after 10 seconds either way.
     */
    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) {
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }
    }

    private fun click(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()

    private fun scrollAndClick(label: String) = rule.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()

    /**
     * With a row label it also scrolls to that Manage entry and opens it.
     */
    private fun openManage(row: String? = null) {
        waitFor(tab("Manage"))
        rule.onNode(tab("Manage")).performClick()
        row?.let(::scrollAndClick)
    }

    /**
     * A random id by default keeps records from clashing across tests.
     */
    private fun shot(dose: Double, id: String = UUID.randomUUID().toString()) = Shot(id, "tirz", dose, "mg", 1_700_000_000_000, "Abdomen", "", "", 10)

    /**
     * The default profile is read at call time, so the count follows profile switches.
     */
    private fun shotCount(profile: String = LocalProfiles.active(app)) = runBlocking { TrackerRepository(app, profile).shots.first().size }

    @Test fun continuingLocallyShowsTheSeededPeptidesInManage() {
        rule.onNodeWithText("Continue locally").performClick()
        openManage()
        // The seeded peptides and the current shot count together form the summary line.
        waitFor(hasText("${DefaultPeptides.all.size} peptides · ${shotCount()} shots"))
    }

    @Test fun signingInOpensTheAccountsProfileAndSigningOutReturnsToTheLocalOne() {
        rule.onNodeWithText("Continue locally").performClick()
        // Remembered before sign-in so the switch back can be checked.
        val local = LocalProfiles.active(app)
        runBlocking { TrackerRepository(app).saveShot(shot(2.5)) }
        val localShots = shotCount()
        openManage()
        waitFor(hasText("· $localShots shots", substring = true))

        openManage("Account & Sync")
        scrollAndClick("Sign in to enable sync")
        // Signing in makes the account's profile, derived from the uid, the active one.
        rule.waitUntil(10_000) { LocalProfiles.active(app) == LocalProfiles.profileId(uid) }
        openManage()
        waitFor(hasText("· ${shotCount()} shots", substring = true))

        openManage("Account & Sync")
        scrollAndClick("Sign out")
        scrollAndClick("Yes, sign out")
        // Signing out must return to the exact local profile noted earlier, with its shot count.
        rule.waitUntil(10_000) { LocalProfiles.active(app) == local }
        openManage()
        waitFor(hasText("· $localShots shots", substring = true))
    }

    @Test fun aSyncConflictShowsTheDialogAndTheChoiceResolvesIt() {
        // The first account on this device takes the current local database: an unsynced shot
        // meets another device's version of it in the cloud.
        val local = shot(2.5)
        runBlocking {
            TrackerRepository(app).saveShot(local)
            // The cloud copy differs in dose and carries lastModifiedMs 20.
            cloud("shots").document(local.id).set(local.copy(dose = 1.0, lastModifiedMs = 20)).await()
        }
        rule.onNodeWithText("Sign in with Google").performClick()

        waitFor(hasText("Sync Conflict"))
        // The choice is applied in the background, so the dialog may close between looking for its
        // button and clicking it.
        rule.waitUntil(20_000) {
            // Clicking fails once the dialog is gone; the loop ends only then and when the local
            // shot holds the cloud's dose of 1.0.
            runCatching { rule.onNodeWithText("Keep Other Device").performClick() }.isFailure &&
                runBlocking { TrackerRepository(app).shots.first() }.single { it.id == local.id }.dose == 1.0
        }
    }

    @Test fun anActionErrorShowsTheDialogAndOkClearsIt() {
        rule.onNodeWithText("Continue locally").performClick()
        val shots = shotCount()
        waitFor(tab("Log Shot"))
        rule.onNode(tab("Log Shot")).performClick()
        // A dose of 0 is entered to trigger validation.
        rule.onNode(hasText("Dose") and hasSetTextAction()).performScrollTo().performTextReplacement("0")
        scrollAndClick("Save Shot")

        waitFor(hasText("Enter a positive dose."))
        click("OK")
        waitFor(hasText("Enter a positive dose."), present = false)
        openManage()
        // An unchanged count shows that the rejected shot was not saved.
        rule.onNode(hasText("· $shots shots", substring = true)).assertExists()
    }

    @Test fun deleteAllDataEmptiesShotsWeightsAndLogs() {
        val repo = TrackerRepository(app)
        // The records go into whichever profile is active before the start screen is passed.
        runBlocking {
            repo.saveShot(shot(2.5))
            repo.saveWeight(WeightEntry(UUID.randomUUID().toString(), 200.0, 1_700_000_000_000))
            repo.saveDailyLog(DailyLog(UUID.randomUUID().toString(), "2024-01-01", waterOz = 64.0))
        }
        rule.onNodeWithText("Continue locally").performClick()
        openManage("Manage My Data")
        click("Delete All Data")
        click("Delete")

        // Going back returns to Manage, where the summary must read zero shots.
        click("←")
        waitFor(hasText("· 0 shots", substring = true))
        runBlocking {
            assertEquals(0, repo.shots.first().size)
            assertEquals(0, repo.weights.first().size)
            assertEquals(0, repo.dailyLogs.first().size)
        }
    }
}
