/*
 * Renders the Glance widget into real views from two stored shots and collects its text. It checks
 * the level against PkModel, the countdown against a weekly schedule, and a click against the
 * activity it starts.
 */
package com.GQ.PineapplePeps.updates

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.repository.TrackerRepository
import com.GQ.PineapplePeps.util.DefaultPeptides
import com.GQ.PineapplePeps.util.PkModel
import com.GQ.PineapplePeps.widget.PineappleWidget
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Walks the tree depth-first, so texts come in layout order; views that are neither text nor
     * group add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the root if it has a click listener, otherwise the first such descendant found
     * depth-first.
     */
    private fun clickable(view: View): View? =
        if (view.hasOnClickListeners()) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { clickable(group.getChildAt(it)) } }

    @Test fun twoShotsShowTheModeledLevelAndCountdownAndTheWidgetOpensTheLog() = runBlocking {
        val repo = TrackerRepository(app)
        // Clearing tracking first leaves the two shots below as the model's only input.
        repo.deleteAllTracking()
        repo.seedDefaultsIfEmpty(DefaultPeptides.all)
        val now = System.currentTimeMillis()
        val shots = listOf(
            Shot("w1", "tirz", 5.0, "mg", now - TimeUnit.DAYS.toMillis(9), "", "", ""),
            Shot("w2", "tirz", 5.0, "mg", now - TimeUnit.DAYS.toMillis(2), "", "", ""),
        )
        shots.forEach { repo.saveShot(it) }

        val views = PineappleWidget().compose(app).apply(app, FrameLayout(app))
        val shown = texts(views)
        // Either format is accepted; for 1234.567 they are "1234.57" and "1,234.6".
        val expected = PkModel.calcModeledLevelSnapshotAt(DefaultPeptides.all.take(2), shots, System.currentTimeMillis())
        assertTrue(shown.toString(), "%.2f mg est.".format(expected.combinedMgEstimate) in shown ||
            "%,.1f mg est.".format(expected.combinedMgEstimate) in shown)
        // Weekly from the last shot two days ago: due in just under five days.
        assertTrue(shown.toString(), "Next dose in 4d 23h" in shown)

        // The default of false makes a missing open_log extra fail the check.
        clickable(views)!!.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(true, started.getBooleanExtra("open_log", false))
    }
}
