/*
 * Checks the first-run start of MainActivity: the sign-in screen, that choosing local use is
 * remembered across launches, and that Google sign-in leads into the signed-in tracker. Activities
 * are launched with ActivityScenario, so the compose rule is created empty and finds whichever
 * activity is running.
 */
package com.GQ.PineapplePeps.start

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.GQ.PineapplePeps.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Sign-in outlives a test in this process, so each test ends signed out.
     */
    @After fun signOut() = FirebaseAuth.getInstance().signOut()

    private fun assertBottomBar() {
        listOf("Home", "Log Shot", "Health", "Charts", "Calendar", "Manage").forEach {
            compose.onNodeWithText(it, useUnmergedTree = true).assertExists()
        }
    }

    @Test fun firstRunShowsSignInAndContinueLocallyIsRemembered() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Sign in with Google").assertExists()
            compose.onNodeWithText("Privacy Policy", substring = true).assertExists()
            compose.onNodeWithText("Continue locally").performClick()
            // The bottom bar's six tabs mark the tracker as open.
            assertBottomBar()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The second launch skips the start screen, since the choice was stored under
            // local_only_mode.
            compose.onNodeWithText("Continue locally").assertDoesNotExist()
            assertBottomBar()
        }
        assertEquals(true, app.getSharedPreferences("pineapple_meta", Context.MODE_PRIVATE).getBoolean("local_only_mode", false))
    }

    @Test fun signInWithGoogleOpensTheTrackerSignedIn() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Sign in with Google").performClick()
            // Sign-in completes asynchronously, so this polls for up to 5 seconds for a current
            // user.
            compose.waitUntil(5_000) { FirebaseAuth.getInstance().currentUser != null }
            assertNotNull(FirebaseAuth.getInstance().currentUser?.uid)
            assertBottomBar()
        }
    }
}
