/*
 * Exercises the Manage tab's peptide editing, reminders, icon choice, pill layout and blend
 * calculator through Compose test rules under Robolectric. Each test starts in local mode on
 * Manage and waits until the eight peptides a fresh app holds are counted. The field helper finds
 * an editable node by its label and scrolls to it, and waitFor can wait for a node to appear or to
 * go. Results are checked where they surface elsewhere: the Log Shot dropdown order, Manage's
 * peptide and shot counts, WorkManager's unique work, the shadow NotificationManager, and the
 * package manager's component states for the icon aliases.
 */
package com.GQ.PineapplePeps.peptides

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import com.GQ.PineapplePeps.FreshApp
import com.GQ.PineapplePeps.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PeptidesTest {
    /**
     * Order 0 makes FreshApp the outer rule, applied before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val freshApp = FreshApp()

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Before fun continueLocally() {
        rule.onNodeWithText("Continue locally").performClick()
        openManage()
        // The substring match accepts the line whatever shot count follows.
        waitFor(hasText("8 peptides", substring = true))
    }

    private fun tab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) {
        // With present false this waits until no node matches; in both cases it gives up after 10
        // seconds with an exception.
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }
    }

    /**
     * The set-text action picks the text field itself rather than other text with the same label.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo()

    private fun openManage() {
        rule.onNode(tab("Manage")).performClick()
        waitFor(hasText("Peptides"))
    }

    private fun openManageRow(label: String) {
        rule.onNodeWithText(label).performScrollTo().performClick()
    }

    private fun backToManage() {
        rule.onNodeWithText("←").performClick()
    }

    private fun savePeptide() {
        rule.onNodeWithText("Save Peptide").performScrollTo().performClick()
    }

    @Test fun addedEditedAndReorderedPeptidesShowInThatOrderOnLogShotAndHiddenOnesDoNot() {
        openManageRow("Peptides")
        rule.onNodeWithText("+ Add Peptide").performScrollTo().performClick()
        field("Name").performTextReplacement("Semaglutide")
        field("Default dose").performTextReplacement("0.25")
        savePeptide()
        waitFor(hasText("+ Add Peptide"))
        rule.onNodeWithText("Semaglutide").assertExists()

        // The last Edit belongs to the peptide just added at the end of the list, as the rename
        // checked below shows.
        rule.onAllNodesWithText("Edit").onLast().performScrollTo().performClick()
        field("Name").performTextReplacement("Sema")
        savePeptide()
        waitFor(hasText("+ Add Peptide"))
        rule.onNodeWithText("Sema").assertExists()
        rule.onNodeWithText("Semaglutide").assertDoesNotExist()

        // Hides NAD+, the third row, then drags Retatrutide one row up, above Tirzepatide.
        rule.onAllNodesWithText("Hide")[2].performScrollTo().performClick()
        waitFor(hasText("Show"))
        // One row is taken as 60 dp, converted to pixels for the drag below.
        val rowPx = with(rule.density) { 60.dp.toPx() }
        rule.onNodeWithText("Retatrutide").performScrollTo().performTouchInput {
            down(center)
            // Holds the press for a second before moving, then moves up one row in two half-row
            // steps.
            advanceEventTime(1_000)
            moveBy(Offset(0f, -rowPx / 2))
            moveBy(Offset(0f, -rowPx / 2))
            up()
        }
        rule.waitForIdle()

        rule.onNode(tab("Log Shot")).performClick()
        rule.onNodeWithText("Peptide").performClick()
        // Retatrutide now comes first, Sema last as the added peptide, and NAD+ is left out
        // because it is hidden.
        val expected = listOf("Retatrutide", "Tirzepatide", "GHK-Cu", "BPC-157", "TB-4", "AOD-9604", "KPV", "Sema")
        // Only nodes inside the popup are the dropdown's entries; the field's own text is not one
        // of them.
        waitFor(hasText("Sema") and hasAnyAncestor(isPopup()))
        val tops = expected.map { rule.onNode(hasText(it) and hasAnyAncestor(isPopup())).fetchSemanticsNode().positionInRoot.y }
        // Each entry must sit strictly above the next, which checks the whole order at once.
        assertTrue(tops.zipWithNext().all { (a, b) -> a < b })
        rule.onNode(hasText("NAD+") and hasAnyAncestor(isPopup())).assertDoesNotExist()
    }

    @Test fun blankNameIsRefused() {
        openManageRow("Peptides")
        rule.onNodeWithText("+ Add Peptide").performScrollTo().performClick()
        // Name is left blank.
        field("Default dose").performTextReplacement("1")
        savePeptide()
        // The error shows and the form stays open, so Cancel is needed to leave it.
        rule.onNodeWithText("Enter a name.").assertExists()
        rule.onNodeWithText("Cancel").performScrollTo().performClick()
        backToManage()
        // The count is still eight, so nothing was saved.
        waitFor(hasText("8 peptides", substring = true))
    }

    @Test fun deletedPeptideTakesItsShotsWithIt() {
        rule.onNode(tab("Log Shot")).performClick()
        // The preselected peptide is kept; this is the shot that deleting Tirzepatide must take
        // with it.
        field("Dose").performTextReplacement("2.5")
        rule.onNodeWithText("Save Shot").performScrollTo().performClick()
        waitFor(hasText("Shot logged"))
        rule.onNodeWithText("OK").performClick()
        openManage()
        waitFor(hasText("8 peptides · 1 shots"))

        openManageRow("Peptides")
        // The first Edit opens Tirzepatide, as the title awaited next confirms.
        rule.onAllNodesWithText("Edit")[0].performClick()
        waitFor(hasText("Edit Tirzepatide"))
        rule.onNodeWithText("Delete Peptide").performScrollTo().performClick()
        rule.onNodeWithText("Yes").performScrollTo().performClick()
        waitFor(hasText("+ Add Peptide"))
        backToManage()
        // One peptide and its one shot are gone together.
        waitFor(hasText("7 peptides · 0 shots"))
    }

    @Test fun enabledReminderIsQueuedAndItsWorkPostsTheNotificationAndQueuesTheNext() {
        val app = rule.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val workManager = WorkManager.getInstance(app)
        // The Tirzepatide reminder is looked up as unique work under this name.
        fun reminders() = workManager.getWorkInfosForUniqueWork("reminder_tirz").get()
        // The reminder is queued from the view model's collector, which runs on the main looper.
        fun waitForReminders(condition: (List<WorkInfo>) -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition(reminders()) }

        openManageRow("Peptides")
        rule.onAllNodesWithText("Edit")[0].performClick()
        rule.onNodeWithContentDescription("Dose reminder").performScrollTo().performClick()
        savePeptide()
        waitFor(hasText("+ Add Peptide"))
        // Each poll first runs pending main-looper work, so the collector gets to queue the
        // reminder.
        waitForReminders { infos -> infos.any { it.state == WorkInfo.State.ENQUEUED } }
        rule.waitForIdle()
        // single fails unless exactly one enqueued reminder exists at this point.
        val first = reminders().single { it.state == WorkInfo.State.ENQUEUED }

        // WorkManager runs the queued reminder now instead of at its time.
        thread {
            // The id and generation of the queued work name it to the processor; the thread is
            // joined, so startWork has returned before the wait below begins.
            WorkManagerImpl.getInstance(app).processor.startWork(StartStopToken(WorkGenerationalId(first.id.toString(), first.generation)))
        }.join()
        // The first run succeeds and a second, different reminder is queued, so each run queues
        // the one after it.
        waitForReminders { infos ->
            infos.any { it.id == first.id && it.state == WorkInfo.State.SUCCEEDED } &&
                infos.any { it.id != first.id && it.state == WorkInfo.State.ENQUEUED }
        }

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // single requires exactly one notification on the reminders channel.
        val reminder = posted.single { it.channelId == "pineapple_peps_reminders" }
        assertEquals("Time for Tirzepatide", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test fun choosingAnotherAppIconEnablesThatAliasAndDisablesTheOthers() {
        openManageRow("Customize")
        rule.onNodeWithText("Blue / Lime").performScrollTo().performClick()
        // The Current line names the style and the chosen colour once the choice is applied.
        waitFor(hasText("Current: Medical Neon · Blue / Lime"))

        val pm = rule.activity.packageManager
        val states = listOf("IconMedicalNovaTransparent", "IconMedicalBlueLime", "IconMedicalVioletTeal", "IconMedicalLimePurple")
            .associateWith { pm.getComponentEnabledSetting(ComponentName(rule.activity, "com.GQ.PineapplePeps.$it")) }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, states["IconMedicalBlueLime"])
        // Every alias other than the chosen one must be disabled, so only one of the four is
        // enabled.
        assertTrue(states.filterKeys { it != "IconMedicalBlueLime" }.values.all { it == PackageManager.COMPONENT_ENABLED_STATE_DISABLED })
    }

    // Real text measurement, so the layout is the one a phone shows.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun pillsSwitchTurnsTheLogShotChoicesIntoChips() {
        openManageRow("Customize")
        // The second switch is "Use Pills / Chips", after "24-Hour Time".
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        rule.onNode(tab("Log Shot")).performClick()
        // The dropdown field showed the peptide as its value; a chip is selectable.
        waitFor(hasText("Tirzepatide") and isSelectable())
    }

    @Test fun blendOfTwoPeptidesShowsTheDrawTheMathGives() {
        openManageRow("Reference")
        rule.onNodeWithText("Blend").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Peptide 1 mg").performScrollTo().performTextReplacement("10")
        rule.onNodeWithContentDescription("Peptide 2 mg").performScrollTo().performTextReplacement("5")
        rule.onNodeWithContentDescription("Peptide 1 dose").performScrollTo().performTextReplacement("250")
        rule.onNodeWithContentDescription("BAC water (mL)").performScrollTo().performTextReplacement("2")
        // 250 mcg of a 10 mg anchor is 1/40 of the vial: 2 mL / 40 = 0.05 mL, 5 units, and 5 mg
        // of the second peptide gives 0.125 mg in each dose.
        rule.onNodeWithText("5 units").performScrollTo().assertExists()
        rule.onNodeWithText("0.05 mL per dose").assertExists()
        rule.onNodeWithText("Peptide 2: 0.125 mg per dose").assertExists()
    }
}
