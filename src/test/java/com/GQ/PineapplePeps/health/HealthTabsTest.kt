/*
 * Drives the real MainActivity under Robolectric through the Compose test rule. The tests check
 * what the Health, Charts and Home tabs show after the user logs entries, weights and shots. The
 * FreshApp rule is ordered before the activity rule, and every test starts from the @Before step
 * that taps "Continue locally" and waits for the Health tab. The helpers find nodes by text plus
 * role or edit action, scroll them into view and poll with a 10-second limit, so each step waits
 * for the app's asynchronous saves before asserting.
 */
package com.GQ.PineapplePeps.health

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.GQ.PineapplePeps.FreshApp
import com.GQ.PineapplePeps.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class HealthTabsTest {
    @get:Rule(order = 0) val freshApp = FreshApp()
    /**
     * Order 1 makes this the inner rule, so the activity launches after FreshApp's setup has run.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read once when the test instance is built, from the system clock and default zone, and used
     * to build expected dates.
     */
    private val today = LocalDate.now()

    @Before fun continueLocally() {
        rule.onNodeWithText("Continue locally").performClick()
        waitFor(tab("Health"))
    }

    /**
     * Text alone can match labels elsewhere on screen; requiring the Tab role picks the tab
     * itself.
     */
    private fun tab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) {
        // Polls until the node's presence equals present, so false waits for a node to vanish.
        // waitUntil throws if 10 seconds pass first.
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }
    }

    /**
     * The edit action selects the input rather than a plain text node with the same words. The
     * form may be below the fold, hence the scroll.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo()

    /**
     * Every call rewrites all three fields, so an empty argument clears text that a previous call
     * left behind.
     */
    private fun logEntry(water: String = "", protein: String = "", calories: String = "") {
        field("Water (oz)").performTextReplacement(water)
        field("Protein (g)").performTextReplacement(protein)
        field("Calories (kcal)").performTextReplacement(calories)
        rule.onNodeWithText("Log Entry").performScrollTo().performClick()
    }

    private fun logWeight(lbs: String) {
        field("Weight (lbs)").performTextReplacement(lbs)
        rule.onNodeWithText("Log Weight").performScrollTo().performClick()
        // Waiting for the listed entry makes sure the save finished before the next weight is
        // entered.
        waitFor(hasText("$lbs lbs"))
    }

    /** Logs a shot of the preselected first peptide, Tirzepatide. */
    private fun logShot(dose: String, date: LocalDate) {
        // The first peptide is preselected on this form, so only the dose and date are filled.
        rule.onNode(tab("Log Shot")).performClick()
        field("Dose").performTextReplacement(dose)
        field("Date (yyyy-MM-dd)").performTextReplacement(date.toString())
        rule.onNodeWithText("Save Shot").performScrollTo().performClick()
        waitFor(hasText("Shot logged"))
        // Dismissing the confirmation dialog leaves the screen ready for the next call.
        rule.onNodeWithText("OK").performClick()
    }

    /**
     * Goals are saved first so Home can show each total as "value / goal".
     */
    @Test fun dailyEntriesShowInHistoryAndOnHomeAgainstTheGoals() {
        rule.onNode(tab("Health")).performClick()
        rule.onNodeWithText("Goals").performClick()
        rule.onNode(hasText("Water goal (oz)") and hasSetTextAction()).performTextReplacement("100")
        rule.onNode(hasText("Protein goal (g)") and hasSetTextAction()).performTextReplacement("150")
        rule.onNode(hasText("Calorie goal (kcal)") and hasSetTextAction()).performTextReplacement("2000")
        rule.onNodeWithText("Save Goals").performClick()

        // Two entries for today merge into one day; a later value replaces, an empty one keeps.
        logEntry(water = "32", protein = "40")
        waitFor(hasText("Water 32 oz · Protein 40 g · Calories 0 kcal"))
        logEntry(water = "48", calories = "1200")
        waitFor(hasText("Water 48 oz · Protein 40 g · Calories 1200 kcal"))
        // The back arrow moves the entry date one day earlier, so the next entry is for yesterday
        // and forms its own day.
        rule.onNodeWithText("‹").performScrollTo().performClick()
        logEntry(water = "20")
        waitFor(hasText("Water 20 oz · Protein 0 g · Calories 0 kcal"))
        // Today's first water value was replaced by 48, so 32 no longer appears anywhere.
        rule.onNodeWithText("Water 32", substring = true).assertDoesNotExist()
        rule.onNodeWithText(today.toString()).assertExists()

        rule.onNode(tab("Home")).performClick()
        // Home uses today's totals only, so yesterday's 20 oz does not count.
        waitFor(hasText("Water 48 / 100 oz"))
        rule.onNodeWithText("Protein 40 / 150 g").assertExists()
        rule.onNodeWithText("Calories 1200 / 2000 kcal").assertExists()
    }

    @Test fun emptyDailyEntryIsRefused() {
        rule.onNode(tab("Health")).performClick()
        logEntry()
        // With all fields empty, the form shows this message instead of saving.
        rule.onNodeWithText("Enter water, protein, calories or notes").assertExists()
        rule.onNodeWithText("Water 0 oz", substring = true).assertDoesNotExist()
    }

    @Test fun weightLoggedOnHealthIsChartedUntilDeleted() {
        rule.onNode(tab("Health")).performClick()
        logWeight("200")
        logWeight("190")

        rule.onNode(tab("Charts")).performClick()
        rule.onNodeWithText("Weight").performClick()
        waitFor(hasText("Latest: 190 lbs"))
        // The change is 190 − 200 = −10 lbs, from the first weight to the latest.
        rule.onNodeWithText("Change: -10 lbs").assertExists()

        rule.onNode(tab("Health")).performClick()
        // The delete button is the ✕ beside the 190 lbs row, and "Yes" confirms the prompt.
        rule.onNode(hasText("✕") and hasAnySibling(hasText("190 lbs"))).performScrollTo().performClick()
        rule.onNodeWithText("Yes").performClick()
        waitFor(hasText("190 lbs"), present = false)

        rule.onNode(tab("Charts")).performClick()
        rule.onNodeWithText("Weight").performClick()
        waitFor(hasText("Latest: 200 lbs"))
        // With only one weight left, no change line is shown.
        rule.onNodeWithText("Change:", substring = true).assertDoesNotExist()
    }

    // Real text measurement, so the layout is the one a phone shows.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun everyConcentrationRangeChipCanBeChosen() {
        // Each range chip must be reachable by scrolling, be visible, and become selected after a
        // click.
        rule.onNode(tab("Charts")).performClick()
        listOf("Last 24h", "1 month", "3 months", "6 months", "All time").forEach { range ->
            rule.onNode(hasText(range) and isSelectable()).performScrollTo().assertIsDisplayed().performClick().assertIsSelected()
        }
    }

    @Test fun scrubJustAfterADailyLogReadsThatLogNotTheNextOne() {
        rule.onNode(tab("Health")).performClick()
        logEntry(water = "40")
        waitFor(hasText("Water 40 oz", substring = true))
        // Twenty taps on the back arrow date the 90 oz entry twenty days ago, while the 40 oz
        // entry stays on today.
        repeat(20) { rule.onNodeWithText("‹").performScrollTo().performClick() }
        logEntry(water = "90")
        waitFor(hasText("Water 90 oz", substring = true))

        rule.onNode(tab("Charts")).performClick()
        rule.onNodeWithText("Nutrition").performClick()
        // The water chart, 8 dp under its hint, spans the default three months up to now.
        val hint = rule.onAllNodesWithText("Touch to read values", substring = true)[0].fetchSemanticsNode().boundsInRoot
        // The plot width assumes equal margins on both sides, each as wide as the hint's left
        // offset.
        val width = rule.onRoot().fetchSemanticsNode().size.width - 2 * hint.left
        val start = System.currentTimeMillis() - 90 * 86_400_000L
        val first = today.minusDays(20).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Maps the start of the day twenty days back into the 90-day window, about (90 − 20)/90 of
        // the width. It then adds 2 dp so the touch falls just after that log rather than before
        // it.
        val x = hint.left + (first - start) / (90 * 86_400_000f) * width + with(rule.density) { 2.dp.toPx() }
        // 108 dp below the hint lands inside the plot. The pointer is held down so the readout
        // stays while the test asserts.
        rule.onRoot().performTouchInput { down(Offset(x, hint.bottom + with(rule.density) { 108.dp.toPx() })) }
        rule.onNodeWithText("Water 90 oz", substring = true).assertExists()
        // Releasing the pointer ends the scrub.
        rule.onRoot().performTouchInput { up() }
    }

    @Test fun homeShowsModeledLevelAndNextDoseFromTheFrequency() {
        // Shots 8 days and 1 day ago; the latest one sets the next dose.
        logShot("2.5", today.minusDays(8))
        logShot("5", today.minusDays(1))

        rule.onNode(tab("Home")).performClick()
        // Tirzepatide is weekly: the next dose is a week after the latest shot.
        val next = today.plusDays(6).format(DateTimeFormatter.ofPattern("EEE, MMM d"))
        // One week after yesterday's shot is six days from today.
        waitFor(hasText("Next dose: $next", substring = true))
        val level = rule.onNode(hasText("Tirzepatide ", substring = true) and hasText("mg est.", substring = true))
            .fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        // The value between the name and "mg est." must parse as a positive number; the full text
        // is the failure message.
        assertTrue(level, level.removePrefix("Tirzepatide ").removeSuffix(" mg est.").toDouble() > 0.0)
        rule.onNodeWithText("Last shot: 1d ago").assertExists()
    }
}
