package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.awt.EventQueue
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FleetMapScreenTest : DispatchScreensTestBase() {
    // repeatOnLifecycle runs on Dispatchers.Main: the UI thread of the Compose test.
    @Before fun mainOnUiThread() = Dispatchers.setMain(Executor { EventQueue.invokeLater(it) }.asCoroutineDispatcher())
    @After fun resetMainDispatcher() = Dispatchers.resetMain()

    @Test
    @Config(shadows = [FedGeocoder::class])
    fun selectingADriverShowsItsCardAndRideUntilClosed() = runComposeUiTest {
        show { FleetMapScreen(api = api, onBack = {}, contentPadding = PaddingValues()) }
        // Luca Russo (drv-2) drives the seeded 10:15 Napoli Aeroporto → Positano today.
        awaitPastSpinner(hasText("Luca Russo"))
        onAllNodes(hasText("Luca Russo"))[0].performClick()
        waitForText("Napoli Aeroporto → Positano")
        // The position's time is read: a minute old.
        waitForText("Aggiornata 1 min fa")
        // The pickup is geocoded and routed through core/maps: the ETA row shows against the 10:15 pickup.
        waitForText("Pick-up 10:15", substring = true)
        onAllNodes(hasContentDescription("Chiudi"))[0].performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Napoli Aeroporto → Positano")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun pollingRunsOnlyWhileStarted() = runComposeUiTest {
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry.createUnsafe(this)
            override val lifecycle: Lifecycle get() = registry
        }
        owner.registry.currentState = Lifecycle.State.CREATED
        // The spinner shown until the first load animates endlessly, so the clock is driven by hand.
        mainClock.autoAdvance = false
        show {
            CompositionLocalProvider(LocalLifecycleOwner provides owner) {
                FleetMapScreen(api = api, onBack = {}, contentPadding = PaddingValues())
            }
        }
        fun shown(name: String): Boolean { mainClock.advanceTimeBy(100); return nodes(hasText(name)).fetchSemanticsNodes().isNotEmpty() }
        repeat(20) { Thread.sleep(100); check(!shown("Giulia Romano")) }
        runOnUiThread { owner.registry.currentState = Lifecycle.State.STARTED }
        waitUntil(timeoutMillis = 10_000) { shown("Giulia Romano") }
        // Started again after a stop, the loop polls at once: a driver who left the field is gone.
        runOnUiThread { owner.registry.currentState = Lifecycle.State.CREATED }
        synchronized(backend.state) { backend.state.fleet.removeAll { it.driverId == "drv-3" } }
        runOnUiThread { owner.registry.currentState = Lifecycle.State.STARTED }
        waitUntil(timeoutMillis = 10_000) { !shown("Giulia Romano") }
    }
}
