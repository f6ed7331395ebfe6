package com.GQ.PineapplePeps.healthconnect

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.GQ.PineapplePeps.FreshApp
import com.GQ.PineapplePeps.MainActivity
import com.GQ.PineapplePeps.PermissionsRationaleActivity
import com.GQ.PineapplePeps.data.repository.HealthConnectRepository
import healthconnect.standin.StandInHealthConnectClient
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthConnectScreenTest {
    /**
     * Property initializers run in declaration order when the test instance is built, so the
     * factory is in place before the rules below start the app.
     */
    private val provider = StandInHealthConnectClient().also { provider ->
        HealthConnectRepository.clientFactory = { provider }
    }

    @get:Rule(order = 0) val freshApp = FreshApp()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun tab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    private fun waitFor(matcher: SemanticsMatcher) {
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun enablingWeightImportsTheProvidersWeightsIntoTheHealthTab() {
        val time = Instant.now().minusSeconds(3600)
        runBlocking {
            provider.insertRecords(listOf(WeightRecord(time, null, Mass.pounds(181.5),
                Metadata(Metadata.RECORDING_METHOD_MANUAL_ENTRY, "w1", DataOrigin("com.example.scale"), time, null, 0, null))))
        }
        rule.onNodeWithText("Continue locally").performClick()
        waitFor(tab("Manage"))
        rule.onNode(tab("Manage")).performClick()
        rule.onNodeWithText("Health Connect").performClick()
        // Continue passes the step shown before the import settings.
        rule.onNodeWithText("Continue").performScrollTo().performClick()
        waitFor(hasText("IMPORT AND SYNC"))
        // The first switch is the Weight category's; the stand-in grants what the screen asks for.
        rule.onAllNodes(isToggleable())[0].performClick()
        // This status text appears once the category has synced.
        waitFor(hasText("records · newest", substring = true))

        rule.onNode(tab("Health")).performClick()
        waitFor(hasText("181.5 lbs"))
    }

    @Test
    fun todaysImportedActivityShowsOnTheHealthTab() {
        val start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        val end = Instant.now()
        fun metadata(id: String) = Metadata(Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED, id, DataOrigin("com.example.tracker"), end, null, 0, null)
        runBlocking {
            provider.insertRecords(listOf(StepsRecord(start, null, end, null, 4321, metadata("s1")),
                ActiveCaloriesBurnedRecord(start, null, end, null, Energy.kilocalories(250.0), metadata("c1"))))
        }
        rule.onNodeWithText("Continue locally").performClick()
        waitFor(tab("Health"))
        rule.onNode(tab("Health")).performClick()
        waitFor(hasText("Log Entry"))
        // Before the Activity category is enabled, no activity card is shown.
        rule.onNodeWithText("Today's Activity").assertDoesNotExist()

        rule.onNode(tab("Manage")).performClick()
        rule.onNodeWithText("Health Connect").performClick()
        rule.onNodeWithText("Continue").performScrollTo().performClick()
        waitFor(hasText("IMPORT AND SYNC"))
        // The last switch is the Activity category's.
        rule.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        // Two records: the steps record and the calories record.
        waitFor(hasText("2 records · newest", substring = true))

        rule.onNode(tab("Health")).performClick()
        waitFor(hasText("4321 steps · 250 kcal active"))
        // The source line names the package from the records' DataOrigin.
        rule.onNodeWithText("From com.example.tracker").assertExists()
    }
}

/**
 * Launches the rationale activity by its intent action through ActivityScenario, so no app launch
 * rule is used.
 */
@RunWith(RobolectricTestRunner::class)
class PermissionsRationaleTest {
    /**
     * An empty compose rule attaches to whatever activity the scenario launches.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun permissionsRationaleOpensFromItsIntentAndCloses() {
        // Health Connect finds the activity by this action in the app's package.
        val app = ApplicationProvider.getApplicationContext<Application>()
        val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.packageName)
        // single() fails unless exactly one activity in the app declares this action.
        val found = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        // The resolved class is set explicitly, and use closes the scenario when the block ends.
        ActivityScenario.launch<PermissionsRationaleActivity>(intent.setClassName(found.packageName, found.name)).use { scenario ->
            rule.onNodeWithText("Health Connect access").assertExists()
            rule.onNodeWithText("Done").performScrollTo().performClick()
            // Tapping Done must finish the activity.
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
