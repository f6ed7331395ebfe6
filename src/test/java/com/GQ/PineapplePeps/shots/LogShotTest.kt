/*
 * Logs shots through the Log Shot form and checks them in Shot History, on the calendar and in
 * Manage's counts, under Robolectric with Compose test rules. Each test starts on Log Shot once
 * the first default peptide shows as the form's value. fillAndSave fills and submits the form,
 * confirm dismisses the result dialog, and openHistory and openDay navigate to where a shot should
 * appear. Dates come from days, which leaves today out, and each test keeps to its own peptide or
 * days because stored shots carry over between tests.
 */
package com.GQ.PineapplePeps.shots

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.GQ.PineapplePeps.FreshApp
import com.GQ.PineapplePeps.MainActivity
import com.GQ.PineapplePeps.util.DefaultPeptides
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class LogShotTest {
    /**
     * Order 0 makes FreshApp the outer rule, applied before MainActivity is launched.
     */
    @get:Rule(order = 0) val freshApp = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    // Days of the shown month other than today, so shots logged now stay off them. Each test uses
    // its own peptide or days, as the open database outlives a test in this process.
    private val days = (1..28).filter { it != LocalDate.now().dayOfMonth }
    private fun day(i: Int) = LocalDate.now().withDayOfMonth(days[i])
    /**
     * Only text fields define EditableText, so this tells a field from a label or menu entry with
     * the same words.
     */
    private val editable = SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)

    /** Starts on Log Shot once the seeded peptides have loaded. */
    @Before fun continueLocally() {
        rule.onNodeWithText("Continue locally").performClick()
        waitFor(tab("Log Shot"))
        rule.onNode(tab("Log Shot")).performClick()
        // The first default peptide showing as an editable value means the form has loaded with
        // its preselection.
        waitFor(hasText(DefaultPeptides.all.first().name) and editable)
    }

    private fun tab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) {
        // With present false this waits for every match to go; the wait fails after 10 seconds.
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }
    }

    private fun field(label: String) = rule.onNode(hasText(label) and editable).performScrollTo()

    /** Fills the Log Shot form; a null peptide keeps the preselected one, a null date the preset. */
    private fun fillAndSave(peptide: String?, dose: String, date: LocalDate?) {
        if (peptide != null) {
            field("Peptide").performClick()
            // The entry to pick is clickable and not editable, which rules out the field that
            // shows the current value.
            rule.onNode(hasText(peptide) and hasClickAction() and !editable).performClick()
        }
        field("Dose").performTextReplacement(dose)
        // LocalDate.toString writes yyyy-MM-dd, the pattern the field's label asks for.
        if (date != null) field("Date (yyyy-MM-dd)").performTextReplacement(date.toString())
        rule.onNodeWithText("Save Shot").performScrollTo().performClick()
    }

    private fun confirm(title: String) {
        waitFor(hasText(title))
        rule.onNodeWithText("OK").performClick()
    }

    /** Shot History filtered to one peptide. */
    private fun openHistory(peptide: String) {
        rule.onNode(tab("Manage")).performClick()
        rule.onNodeWithText("Shot History").performScrollTo().performClick()
        // The peptide is clicked as a filter on the history.
        rule.onNode(hasText(peptide) and hasClickAction()).performClick()
    }

    private fun openDay(date: LocalDate) {
        rule.onNode(tab("Calendar")).performClick()
        // Matches the clickable cell whose text is exactly that day number.
        rule.onNode(hasText(date.dayOfMonth.toString()) and hasClickAction()).performClick()
    }

    /** Manage's "N peptides · M shots" line. */
    private fun shotCount(): String {
        val counts = hasText(" peptides · ", substring = true)
        waitFor(counts)
        // Text holds a list of strings, and joining them gives one comparable value such as "8
        // peptides · 1 shots".
        return rule.onNode(counts).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
    }

    @Test fun twoShotsShowInHistoryAndOnTheirCalendarDays() {
        fillAndSave("Tirzepatide", "2.5", day(0))
        confirm("Shot logged")
        fillAndSave("Retatrutide", "1.5", day(1))
        confirm("Shot logged")

        openHistory("Tirzepatide")
        waitFor(hasText("2.5mg"))
        // The history is filtered, so the Retatrutide shot stays out until its filter is chosen.
        rule.onNodeWithText("1.5mg").assertDoesNotExist()
        rule.onNode(hasText("Retatrutide") and hasClickAction()).performClick()
        waitFor(hasText("1.5mg"))

        openDay(day(0))
        // Calendar entries carry more text around the dose, hence the substring match.
        waitFor(hasText("2.5mg", substring = true))
        rule.onNode(hasText("1.5mg", substring = true)).assertDoesNotExist()
        openDay(day(1))
        waitFor(hasText("1.5mg", substring = true))
        rule.onNode(hasText("2.5mg", substring = true)).assertDoesNotExist()
    }

    @Test fun shotWithoutDoseIsRefused() {
        rule.onNode(tab("Manage")).performClick()
        // The counts before and after are compared rather than a fixed number, since other tests'
        // shots may remain.
        val before = shotCount()
        rule.onNode(tab("Log Shot")).performClick()
        fillAndSave(null, "", null)
        // An empty dose gets this error and no shot is stored.
        rule.onNodeWithText("Enter a positive dose.").assertExists()
        rule.onNodeWithText("Shot logged").assertDoesNotExist()
        rule.onNode(tab("Manage")).performClick()
        assertEquals(before, shotCount())
    }

    @Test fun editFromHistoryChangesTheShotInPlace() {
        fillAndSave("NAD+", "6.5", null)
        confirm("Shot logged")
        openHistory("NAD+")
        waitFor(hasText("6.5mg"))
        rule.onNodeWithText("Edit").performClick()

        waitFor(hasText("Edit Shot"))
        field("Dose").performTextReplacement("7")
        rule.onNodeWithText("Save Changes").performScrollTo().performClick()
        confirm("Shot updated")

        openHistory("NAD+")
        // The stored dose reads back with a decimal, so "7" shows as 7.0mg.
        waitFor(hasText("7.0mg"))
        rule.onNodeWithText("6.5mg").assertDoesNotExist()
        // One Edit button left means the shot was changed in place, not added as a second shot.
        rule.onAllNodesWithText("Edit").assertCountEquals(1)
    }

    @Test fun deleteFromHistoryRemovesTheShot() {
        fillAndSave("GHK-Cu", "8.5", null)
        confirm("Shot logged")
        openHistory("GHK-Cu")
        waitFor(hasText("8.5mg"))
        rule.onNodeWithText("Delete").performClick()
        // Delete is tapped a second time, and the history then reports no shots for GHK-Cu.
        rule.onNodeWithText("Delete").performClick()
        waitFor(hasText("No shots logged yet"))
    }

    @Test fun addFromCalendarDayStoresTheShotOnThatDay() {
        openDay(day(2))
        rule.onNodeWithText("Tap to add shot").performScrollTo().performClick()
        // The date field is preset to the tapped day, so fillAndSave leaves it as it is.
        waitFor(hasText(day(2).toString()) and editable)
        fillAndSave(null, "4", null)
        confirm("Shot logged")

        openDay(day(2))
        waitFor(hasText("4.0mg", substring = true))
        openDay(day(3))
        // The next day still offers to add a shot, so the new one went only on day(2).
        rule.onNodeWithText("Tap to add shot").assertExists()
    }

    @Test fun todayOnTheCalendarShowsTodaysMonthAgain() {
        val month = { m: YearMonth -> m.format(DateTimeFormatter.ofPattern("MMMM yyyy")) }
        rule.onNode(tab("Calendar")).performClick()
        // The first clickable sibling of the month heading moves back one month, as the next line
        // checks.
        rule.onNodeWithText(month(YearMonth.now())).onSiblings().filter(hasClickAction()).onFirst().performClick()
        rule.onNodeWithText(month(YearMonth.now().minusMonths(1))).assertExists()
        // Picking a day in the earlier month, then Today, must bring the calendar back to this
        // month.
        rule.onNode(hasText("15") and hasClickAction()).performClick()
        rule.onNodeWithText("Today").performScrollTo().performClick()
        rule.onNodeWithText(month(YearMonth.now())).assertExists()
    }
}
