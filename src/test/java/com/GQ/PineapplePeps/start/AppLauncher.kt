package com.GQ.PineapplePeps.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.GQ.PineapplePeps.MainActivity
import com.GQ.PineapplePeps.ReleaseServer
import com.GQ.PineapplePeps.data.repository.HealthConnectRepository
import healthconnect.standin.StandInHealthConnectClient
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of a start (README): with the stand-ins in place (Health Connect's provider, the
 * release server on this machine), creates MainActivity under Robolectric, prints the texts the
 * screen shows and saves a PNG of it to target/app-start.png. Run on its own with
 * `mvn -B test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    private val releaseServer = ReleaseServer()
    private val healthConnect = StandInHealthConnectClient()
    @get:Rule(order = 0) val standIns = object : ExternalResource() {
        override fun before() {
            HealthConnectRepository.clientFactory = { healthConnect }
        }

        override fun after() = releaseServer.close()
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        compose.waitForIdle()
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("screen: $it") }
        val png = File("target/app-start.png")
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }
}
