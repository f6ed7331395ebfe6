/*
 * Drives the Import / Export screen of MainActivity through Compose test rules under Robolectric.
 * Each test starts from openImportExport, which leaves the local-only start, waits for the Manage
 * tab and opens the screen. pickFile feeds a file to the system document picker: it registers the
 * file's bytes with the shadow content resolver, then answers the request the picker button
 * started. The tests import one CSV twice to show that rows already stored are skipped, then cover
 * a CSV with no known columns, a JSON backup with no peptides list, and generating a report.
 */
package com.GQ.PineapplePeps.importexport

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.GQ.PineapplePeps.FreshApp
import com.GQ.PineapplePeps.MainActivity
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImportExportScreenTest {
    /**
     * Order 0 makes FreshApp the outer rule, so it applies before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val freshApp = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before fun openImportExport() {
        rule.onNodeWithText("Continue locally").performClick()
        waitFor(tab("Manage"))
        openScreen()
    }

    /**
     * Requiring the Tab role keeps a label such as "Manage" from matching other text with the same
     * words.
     */
    private fun tab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    private fun waitFor(matcher: SemanticsMatcher) {
        // Polls for up to 10 seconds until at least one node matches; waitUntil throws if the time
        // runs out.
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun openScreen() {
        rule.onNode(tab("Manage")).performClick()
        rule.onNodeWithText("Import / Export Data").performScrollTo().performClick()
    }

    /** Taps the picker button and answers the document picker with a file holding content. */
    private fun pickFile(button: String, content: String) {
        // The URI is named after the content's hash, so different contents get different URIs
        // within a test.
        val uri = Uri.parse("content://com.GQ.PineapplePeps.test/file${content.hashCode()}")
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { content.byteInputStream() }
        rule.onNodeWithText(button).performScrollTo().performClick()
        // Lets the picker launch from the click finish before its request is read back.
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        // nextStartedActivityForResult takes the request the button made, and answering it with
        // RESULT_OK and the URI as data gives the screen what a real picker would return.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Two shot rows and one weight-only row, and Semaglutide is the only medication the preview
     * counts as new.
     */
    private val csv = """
        Date,Time,Medication,Dose,Site,Weight
        2024-03-01,8:30 AM,Tirzepatide,2.5mg,Abdomen,
        2024-03-08,9:00 PM,Semaglutide,0.25 mg,Thigh,
        2024-03-09,7:00 AM,,,,80
    """.trimIndent()

    @Test fun csvPreviewsItsCountsAndImportsThemOnce() {
        // The weight row carries only a number, so kg is tapped before each pick.
        rule.onNodeWithText("kg").performScrollTo().performClick()
        pickFile("Select CSV File", csv)
        waitFor(hasText("2 new shots · 1 new weights · 1 new peptides"))
        rule.onNodeWithText("New peptides: Semaglutide").assertExists()
        rule.onNodeWithText("Import").performScrollTo().performClick()
        waitFor(hasText("Import complete."))

        rule.onNodeWithText("←").performClick()
        // Nine peptides are the one new peptide plus the eight a fresh app holds, as PeptidesTest
        // waits for "8 peptides".
        waitFor(hasText("9 peptides · 2 shots"))
        openScreen()
        rule.onNodeWithText("kg").performScrollTo().performClick()
        pickFile("Select CSV File", csv)
        // The same file again yields no new records, and the counts below stay at 9 and 2, so the
        // import skips rows it has already stored.
        waitFor(hasText("0 new shots · 0 new weights · 0 new peptides"))
        rule.onNodeWithText("Import").performScrollTo().performClick()
        waitFor(hasText("Import complete."))
        rule.onNodeWithText("←").performClick()
        waitFor(hasText("9 peptides · 2 shots"))
    }

    @Test fun csvWithoutKnownColumnsShowsItsError() {
        pickFile("Select CSV File", "Foo,Bar\n1,2\n")
        waitFor(hasText("Parse error: No recognised columns", substring = true))
        // No preview counts appear when parsing fails.
        rule.onNode(hasText("new shots", substring = true)).assertDoesNotExist()
    }

    @Test fun malformedBackupIsRefusedWithItsMessage() {
        // onNode needs exactly one node with a set-text action, so this is the screen's single
        // text field; the JSON has a format version but no peptides list.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("""{"formatVersion": 1}""")
        rule.onNodeWithText("Import JSON Data").performScrollTo().performClick()
        waitFor(hasText("The backup is missing its peptides list."))
        // The confirmation dialog never opens, so the backup is refused before anything is
        // replaced.
        rule.onNodeWithText("Replace tracking data?").assertDoesNotExist()
    }

    @Test fun reportIsConfiguredGeneratedAndPreviewed() {
        rule.onNodeWithText("Configure & Generate Report").performScrollTo().performClick()
        // The report setup shows a daily logs count once it has loaded.
        waitFor(hasText(" daily logs", substring = true))
        rule.onNodeWithText("Generate Report").performScrollTo().performClick()
        waitFor(hasText("Print / Save PDF"))
        // Going back from the preview returns to the setup, where Generate Report shows again.
        rule.onNodeWithText("← Settings").performClick()
        waitFor(hasText("Generate Report"))
    }
}
