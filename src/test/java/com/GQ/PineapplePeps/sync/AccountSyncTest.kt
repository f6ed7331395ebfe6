/*
 * Checks that Sync now writes the account's records to Firestore and that deleting the account
 * empties its cloud data and signs out. The account rule signs in once to learn the uid, clears
 * every listed collection under users/uid on the server, and signs out again. The test therefore
 * starts signed out with an empty cloud. cloudIds reads document ids from the server, not the
 * local cache, so they show what was actually written or deleted.
 */
package com.GQ.PineapplePeps.sync

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.GQ.PineapplePeps.MainActivity
import com.GQ.PineapplePeps.data.repository.AuthRepository
import com.GQ.PineapplePeps.util.DefaultPeptides
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSyncTest {
    /**
     * Set by the account rule before any cloud path is built.
     */
    private lateinit var uid: String
    private val cloudNames = listOf("peptides", "shots", "weights", "dailyLogs", "meta", "tombstones")

    /** Sign-in and the cloud outlive a test in this process: learn the account's uid, empty its cloud, start signed out. */
    @get:Rule(order = 0) val account = object : ExternalResource() {
        override fun before() = runBlocking {
            // AuthRepository is built on a plain ComponentActivity, separate from the activity the
            // compose rule launches.
            val auth = AuthRepository(Robolectric.buildActivity(ComponentActivity::class.java).get())
            uid = auth.signInWithGoogle().getOrThrow().uid
            // Each document is deleted and awaited one at a time.
            cloudNames.forEach { name -> cloud(name).get(Source.SERVER).await().documents.forEach { it.reference.delete().await() } }
            auth.signOut()
            auth.close()
        }

        override fun after() = FirebaseAuth.getInstance().signOut()
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Every collection sits under the account's own document in users.
     */
    private fun cloud(name: String) = FirebaseFirestore.getInstance().collection("users").document(uid).collection(name)

    private fun cloudIds(name: String) = runBlocking { cloud(name).get(Source.SERVER).await().documents.map { it.id }.toSet() }

    private fun waitFor(matcher: SemanticsMatcher) {
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun scrollAndClick(label: String) = rule.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()

    @Test fun syncNowPushesTheAccountsRecordsAndDeletingTheAccountRemovesThemAndSignsOut() {
        rule.onNodeWithText("Sign in with Google").performClick()
        val manage = hasText("Manage") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        waitFor(manage)
        rule.onNode(manage).performClick()
        scrollAndClick("Account & Sync")

        scrollAndClick("Sync now")
        // Matches the status line once it begins with "Synced".
        waitFor(hasText("Synced ", substring = true))
        // A new account on a new device starts from the default peptides, now in the cloud.
        assertEquals(DefaultPeptides.all.map { it.id }.toSet(), cloudIds("peptides"))

        scrollAndClick("Delete account")
        // The last clickable match confirms the deletion that the first click opened.
        rule.onAllNodes(hasText("Delete account") and hasClickAction()).onLast().performClick()
        rule.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser == null }
        // The collection name is the assertion message, so a failure shows which collection still
        // holds documents.
        cloudNames.forEach { assertEquals(it, emptySet<String>(), cloudIds(it)) }
        assertNull(FirebaseAuth.getInstance().currentUser)
    }
}
