/*
 * Checks the home screen's read model, its navigation and its pull-to-refresh against the backend.
 * store() builds an NccHomeStore on Dispatchers.Default and loads it with runBlocking before
 * rendering, so the screen starts from an already loaded store. home() renders HomeScreen with
 * callbacks that append to opened, and the tests compare that list in click order.
 * Dispatchers.Main is routed to the AWT event queue before each test and reset afterwards.
 * Expected figures are recomputed from backend.state or api.stats rather than written in.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.runComposeUiTest
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.shell.NccHomeStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : DispatchScreensTestBase() {
    // Lifecycle-aware collection runs on Dispatchers.Main: the UI thread of the Compose test.
    @Before fun mainOnUiThread() = Dispatchers.setMain(java.util.concurrent.Executor { java.awt.EventQueue.invokeLater(it) }.asCoroutineDispatcher())

    /**
     * Resetting keeps the replaced main dispatcher from reaching other test classes.
     */
    @After fun resetMainDispatcher() = Dispatchers.resetMain()

    /**
     * An instance field; JUnit makes a new instance for each test, so every test starts with an
     * empty list.
     */
    private val opened = mutableListOf<Any>()

    /**
     * runBlocking waits for the first load, with the skeleton flag set, before the store is handed
     * to the screen.
     */
    private fun store() = NccHomeStore(CoroutineScope(Dispatchers.Default)).also { runBlocking { it.load(api, showSkeleton = true) } }

    private fun androidx.compose.ui.test.ComposeUiTest.home(store: NccHomeStore) = show {
        HomeScreen(
            api = api, homeStore = store, padding = PaddingValues(),
            onShowNotifications = { opened += "notifications" }, onShowProfile = { opened += "profile" },
            onShowRide = { opened += it }, onShowTile = { opened += it }, showGreeting = true,
        )
    }

    @Test
    fun showsTheReadmodelAndOpensTheNextRide() = runComposeUiTest {
        val store = store()
        home(store)
        waitForText("Ciao, Esposito NCC")
        // The expected count is recomputed: services dated on the backend's today(), with
        // cancelled ones excluded.
        val todayCount = backend.state.services.count { it.date == stubs.backend.today().toString() && it.status != "cancelled" }
        // The match is by substring, since the tile holds the count alongside other text.
        onNode(hasTestTag("home-today-count") and hasText("$todayCount", substring = true)).assertExists()
        onNode(hasTestTag("home-open-requests")).assertExists()
        // The week's takings are the dashboard's: cancelled rides left out.
        val week = runBlocking { api.stats("week") }.revenue
        onNode(hasTestTag("home-week-revenue") and hasText(it.selvitro.ncc.design.NccServiceRules.currency(week), substring = true)).assertExists()
        onNodeWithTag("today-hero-next-ride").performClick()
        // The hero hands its ServiceCard to onShowRide, and single() also proves that no other
        // callback fired.
        assertEquals(store.home!!.nextService!!.id, (opened.single() as ServiceCard).id)
        onAllNodes(hasTestTag("home-upcoming-row")).onFirst().assertExists()
    }

    @Test
    fun bellProfileAndTilesNavigate() = runComposeUiTest {
        home(store())
        waitForText("Ciao, Esposito NCC")
        onNodeWithTag("home-bell").performClick()
        onNodeWithTag("home-profile").performClick()
        // The tiles can lie below the fold, so each one is scrolled to before it is checked or
        // clicked.
        onNode(hasScrollAction()).performScrollToNode(hasTestTag("home-tile-Market"))
        // The seeded board holds three open listings.
        onNode(hasTestTag("home-tile-Market") and hasText("3 in bacheca", substring = true)).assertExists()
        onNodeWithTag("home-tile-Market").performClick()
        onNode(hasScrollAction()).performScrollToNode(hasTestTag("home-tile-Bookings"))
        onNodeWithTag("home-tile-Bookings").performClick()
        // Entries arrive in click order: two strings, then the two HomeTileKind values.
        assertEquals(listOf("notifications", "profile", HomeTileKind.Market, HomeTileKind.Bookings), opened)
    }

    @Test
    fun pullToRefreshReloadsTheReadmodel() = runComposeUiTest {
        home(store())
        waitForText("Ciao, Esposito NCC")
        // The business name is changed under the state's lock after the first load, so only a
        // fresh fetch can show the new greeting, and the swipe must trigger that fetch.
        synchronized(backend.state) { backend.state.profile = backend.state.profile.copy(businessName = "Costiera NCC") }
        onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitForText("Ciao, Costiera NCC")
    }

    @Test
    fun failedLoadShowsTheError() = runComposeUiTest {
        // Stopping before store() makes the preload fail as well, so the screen starts without
        // data.
        backend.stop()
        val store = store()
        home(store)
        // A call to the stopped stand-in can take up to the client's 10 s timeout to fail.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Impossibile caricare la home")).fetchSemanticsNodes().isNotEmpty() }
        // onFirst is used because the text can appear on more than one node.
        onAllNodes(hasText("Nessuna connessione", substring = true)).onFirst().assertExists()
        onAllNodesWithContentDescription("Riprova").onFirst().assertExists()
    }
}
