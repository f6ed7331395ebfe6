/*
 * Drives the bug-report form through the Compose UI under Robolectric. It first checks that a
 * report without a title is refused, then submits a filled report and finds it in the Firestore
 * "bugReports" collection by the reference shown on screen.
 */
package com.GQ.PineapplePeps.sync

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.GQ.PineapplePeps.MainActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BugReportTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(matcher: SemanticsMatcher) {
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Requiring a set-text action makes the label match the editable field rather than a plain
     * caption with the same words.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo()

    private fun submit() = rule.onNodeWithText("Submit bug report").performScrollTo().performClick()

    @Test fun anEmptyTitleIsRefusedAndAFilledReportIsStoredWithItsReference() {
        // Skipping sign-in here is why reporterUid is expected to be null below.
        rule.onNodeWithText("Continue locally").performClick()
        rule.onNode(hasText("Manage") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        rule.onNodeWithText("Report a Bug").performScrollTo().performClick()

        field("What happened? *").performTextReplacement("The chart froze")
        submit()
        waitFor(hasText("Add a short title."))

        field("Short title *").performTextReplacement("Chart freeze")
        field("Steps to reproduce").performTextReplacement("Open Charts")
        // onNode fails unless the form holds exactly one toggleable node; clicking it is what the
        // diagnosticsIncluded and diagnostics assertions depend on.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        submit()
        waitFor(hasText("Report submitted. Reference: ", substring = true))
        // Everything after "Reference: " is taken as the document id; for "Report submitted.
        // Reference: abc" the id is "abc".
        val id = rule.onNode(hasText("Report submitted. Reference: ", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single().text.substringAfter("Reference: ")

        val doc = runBlocking { FirebaseFirestore.getInstance().collection("bugReports").get(Source.SERVER).await() }
            .documents.single { it.id == id }
        assertEquals("Chart freeze", doc.getString("title"))
        assertEquals("Home", doc.getString("area"))
        assertEquals("The chart froze", doc.getString("description"))
        assertEquals("Open Charts", doc.getString("stepsToReproduce"))
        assertEquals(null, doc.getString("reporterUid"))
        assertEquals(true, doc.data!!["diagnosticsIncluded"])
        // Only three diagnostic keys are compared, so other diagnostics entries do not matter;
        // versionCode is a Long because whole numbers are stored as Long.
        assertEquals(mapOf("appVersion" to "4.9.1", "versionCode" to 53L, "signedIn" to false),
            (doc.data!!["diagnostics"] as Map<*, *>).filterKeys { it in setOf("appVersion", "versionCode", "signedIn") })
    }
}
