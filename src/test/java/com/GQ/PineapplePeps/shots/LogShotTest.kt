package com.GQ.PineapplePeps.shots

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.GQ.PineapplePeps.MainActivity
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class LogShotTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val month = LocalDate.now().withDayOfMonth(1)

    @Before fun continueLocally() {
        rule.onNodeWithText("Continue locally").performClick()
        waitFor(tab("Log Shot"))
    }

    private fun tab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    private fun waitFor(matcher: SemanticsMatcher, present: Boolean = true) {
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() == present }
    }

    private val editable = SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)

    private fun field(label: String) = rule.onNode(hasText(label) and editable).performScrollTo()

    /** Fills the Log Shot form; a null peptide keeps the preselected one, a null date the preset. */
    private fun fillAndSave(peptide: String?, dose: String, date: LocalDate?) {
        if (peptide != null) {
            field("Peptide").performClick()
            rule.onNode(hasText(peptide) and hasClickAction() and !editable).performClick()
        }
        field("Dose").performTextReplacement(dose)
        if (date != null) field("Date (yyyy-MM-dd)").performTextReplacement(date.toString())
        rule.onNodeWithText("Save Shot").performScrollTo().performClick()
    }

    private fun confirm(title: String) {
        waitFor(hasText(title))
        rule.onNodeWithText("OK").performClick()
    }

    private fun openHistory() {
        rule.onNode(tab("Manage")).performClick()
        rule.onNodeWithText("Shot History").performScrollTo().performClick()
    }

    private fun openDay(day: Int) {
        rule.onNode(tab("Calendar")).performClick()
        rule.onNode(hasText(day.toString()) and hasClickAction()).performClick()
    }

    @Test fun twoShotsShowInHistoryAndOnTheirCalendarDays() {
        rule.onNode(tab("Log Shot")).performClick()
        fillAndSave("Tirzepatide", "2.5", month)
        confirm("Shot logged")
        fillAndSave("Retatrutide", "1.5", month.plusDays(1))
        confirm("Shot logged")

        openHistory()
        waitFor(hasText("2.5mg"))
        waitFor(hasText("1.5mg"))

        openDay(1)
        waitFor(hasText("Tirzepatide"))
        rule.onNode(hasText("2.5mg", substring = true)).assertExists()
        rule.onNode(hasText("1.5mg", substring = true)).assertDoesNotExist()
        openDay(2)
        waitFor(hasText("Retatrutide"))
        rule.onNode(hasText("1.5mg", substring = true)).assertExists()
        rule.onNode(hasText("2.5mg", substring = true)).assertDoesNotExist()
    }

    @Test fun shotWithoutDoseIsRefused() {
        rule.onNode(tab("Log Shot")).performClick()
        fillAndSave(null, "", null)
        rule.onNodeWithText("Enter a positive dose.").assertExists()
        rule.onNodeWithText("Shot logged").assertDoesNotExist()
        rule.onNode(tab("Manage")).performClick()
        rule.onNode(hasText("· 0 shots", substring = true)).assertExists()
    }

    @Test fun editFromHistoryChangesTheShotInPlace() {
        rule.onNode(tab("Log Shot")).performClick()
        fillAndSave("Tirzepatide", "2.5", null)
        confirm("Shot logged")
        openHistory()
        waitFor(hasText("2.5mg"))
        rule.onNodeWithText("Edit").performClick()

        waitFor(hasText("Edit Shot"))
        field("Dose").performTextReplacement("3")
        rule.onNodeWithText("Save Changes").performScrollTo().performClick()
        confirm("Shot updated")

        openHistory()
        waitFor(hasText("3.0mg"))
        rule.onNodeWithText("2.5mg").assertDoesNotExist()
        rule.onNode(hasText("· 1 shots", substring = true)).assertExists()
    }

    @Test fun deleteFromHistoryRemovesTheShot() {
        rule.onNode(tab("Log Shot")).performClick()
        fillAndSave("Tirzepatide", "2.5", null)
        confirm("Shot logged")
        openHistory()
        waitFor(hasText("2.5mg"))
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete").performClick()
        waitFor(hasText("No shots logged yet"))
    }

    @Test fun addFromCalendarDayStoresTheShotOnThatDay() {
        openDay(3)
        rule.onNodeWithText("Tap to add shot").performScrollTo().performClick()
        waitFor(hasText(month.plusDays(2).toString()))
        fillAndSave(null, "4", null)
        confirm("Shot logged")

        openDay(3)
        waitFor(hasText("4.0mg", substring = true))
        openDay(4)
        rule.onNodeWithText("Tap to add shot").assertExists()
    }
}
