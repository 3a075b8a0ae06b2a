package it.selvitro.ncc

import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.test.setMain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.NccBackend

/**
 * The host's part of the start (README): starts the backend stand-in on 127.0.0.1, points the app at
 * it, runs MainActivity as Android would (create, start, resume), composes what it handed to
 * setContent and writes what the screen shows to target/start-intro.png and target/start-login.png.
 * The device's geocoder answers from the seed's places (SeedGeocoder).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SeedGeocoder::class])
class NccStart {
    @Test
    fun start() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        Dispatchers.setMain(java.util.concurrent.Executor { java.awt.EventQueue.invokeLater(it) }.asCoroutineDispatcher())
        val backend = NccBackend.start()
        System.setProperty("ncc.server", backend.baseUrl)
        println("Backend stand-in: ${backend.baseUrl}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        mainClock.autoAdvance = false
        setContent { activity.content!!() }
        mainClock.advanceTimeByFrame()
        capture("start-intro.png")
        mainClock.autoAdvance = true
        // The intro is the full-screen node that speaks the brand; it fades out over the login.
        val height = onRoot().fetchSemanticsNode().size.height
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasTestTag("login-submit-button")).fetchSemanticsNodes().isNotEmpty() &&
            onAllNodesWithContentDescription("SelviTro NCC").fetchSemanticsNodes().none { it.size.height >= height } }
        capture("start-login.png")
    }

    private fun androidx.compose.ui.test.ComposeUiTest.capture(name: String) {
        val file = File("target", name).apply { parentFile.mkdirs() }
        ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", file)
        println("Screen written to ${file.absolutePath}")
    }
}
