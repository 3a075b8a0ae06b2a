/*
 * Drives the real MainActivity under Robolectric against a stub backend started once for the whole
 * class. start() touches that backend, can log in before the activity exists, then hosts the
 * activity's content in the Compose test, after which each test navigates by test tags and texts.
 * The wait helpers poll the semantics tree for up to 15 s, and waitFor pumps the main looper for
 * non-Compose work. Tests that inspect side effects read the backend's state or Robolectric
 * shadows, meaning started activities and posted notifications. The Before and After hooks route
 * Dispatchers.Main onto the test's UI thread and sign out again.
 */
package it.selvitro.ncc

import kotlinx.coroutines.test.StandardTestDispatcher
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.google.firebase.messaging.RemoteMessage
import it.selvitro.ncc.data.AuthState
import it.selvitro.ncc.data.ExtServiceBody
import it.selvitro.ncc.data.accounting
import it.selvitro.ncc.data.consuntivoWaLink
import it.selvitro.ncc.push.NccMessagingService
import it.selvitro.ncc.ui.awaitPastSpinner
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.backend.NccBackend

/** The app as Android starts it: MainActivity, its graph, the intro, login, the shell and push. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so every use reads the application of the current test run.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The Robolectric shadow gives access to the notifications the app has posted.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    // Lifecycle-aware collection runs on Dispatchers.Main: the UI thread of the Compose test.
    @Before
    fun mainOnUiThread() = Dispatchers.setMain(java.util.concurrent.Executor { java.awt.EventQueue.invokeLater(it) }.asCoroutineDispatcher())

    /**
     * runCatching lets teardown pass even when auth was never set up or a logout fails. resetMain
     * undoes the Before hook for the next test.
     */
    @After
    fun signOut() {
        runCatching { NccAppGraph.auth.logout() }
        Dispatchers.resetMain()
    }

    @Test
    fun firstStartShowsTheIntroThenLoginRefusingEmptyAndWrongCredentials() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        mainClock.autoAdvance = false
        start(this)
        mainClock.advanceTimeByFrame()
        assertTrue(introShown())
        mainClock.autoAdvance = true
        waitForLogin()
        // The submit button stays disabled with no credentials and with only an email entered. A
        // wrong password reaches the backend and leaves the state LoggedOut.
        onNodeWithTag("login-submit-button").assertIsNotEnabled()
        onNodeWithTag("login-email-field").performTextInput(EMAIL)
        onNodeWithTag("login-submit-button").assertIsNotEnabled()
        onNodeWithTag("login-password-field").performTextInput("sbagliata")
        onNodeWithTag("login-submit-button").performClick()
        waitForText("Email o password non validi.")
        assertEquals(AuthState.LoggedOut, NccAppGraph.auth.state.value)
    }

    @Test
    fun signInReachesTheShellAndLogoutReturnsToLogin() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        start(this)
        waitForLogin()
        onNodeWithTag("login-email-field").performTextInput(EMAIL)
        onNodeWithTag("login-password-field").performTextInput(PASSWORD)
        onNodeWithTag("login-submit-button").performClick()
        waitForTag("home-today-count")
        onNodeWithTag("tab-profilo").performClick()
        waitForTag("profile-logout")
        onNodeWithTag("profile-logout").performScrollTo().performClick()
        waitForTag("profile-logout-confirm")
        onNodeWithTag("profile-logout-confirm").performClick()
        waitForText("SEI NUOVO?")
        assertEquals(AuthState.LoggedOut, NccAppGraph.auth.state.value)
        // Logout must also empty the stored session preferences, not just change the auth state.
        assertTrue(app.getSharedPreferences("ncc_session", 0).all.isEmpty())
    }

    @Test
    fun tabsOpenTheirRootsAndBackPopsToOggi() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val activity = start(this, signedIn = true).get()
        waitUntil(timeoutMillis = 15_000) { !introShown() }
        waitForTag("home-today-count")
        // The Richieste badge shows the open requests the home reports, as the home's own tile does.
        val open = runBlocking { NccAppGraph.api.home() }.openRequestsCount.toString()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(open).fetchSemanticsNodes().size >= 2 }
        onNodeWithTag("tab-richieste").performClick()
        waitForTag("request-")
        onNodeWithTag("tab-messaggi").performClick()
        waitForText("Assistenza SelviTro")
        onNodeWithTag("tab-servizi").performClick()
        waitForTag("today-hero-next-ride")
        onNodeWithTag("today-hero-next-ride").performClick()
        waitForTag("detail-contatto")
        // The first back leaves the ride detail for the services list. The second goes back to the
        // Oggi home, and the activity must not finish.
        activity.onBackPressedDispatcher.onBackPressed()
        waitForTag("today-hero-next-ride")
        activity.onBackPressedDispatcher.onBackPressed()
        waitForTag("home-today-count")
        assertFalse(activity.isFinishing)
    }

    @Test
    fun launchExtrasOpenTheirRouteAndAreConsumed() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        // A launch with a url extra opens its screen and the extra is removed from the intent. A
        // later new intent with a route extra works the same way.
        val intent = Intent(app, MainActivity::class.java).putExtra("url", "https://x.example/market")
        val controller = start(this, signedIn = true, intent = intent)
        waitForText("Gestione")
        assertNull(controller.get().intent.getStringExtra("url"))
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("it.selvitro.ncc.route", "openRequests"))
        waitForTag("request-")
        assertNull(controller.get().intent.getStringExtra("it.selvitro.ncc.route"))
    }

    @Test
    fun batchPricingOpensFromThePricesAndAppliesAPlan() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        start(this, signedIn = true)
        tap(hasTestTag("home-tile-PricesRoutes"))
        tap(hasText("Nuovo listino a gruppi", substring = true))
        // Four toggles means the region level of both departure and destination trees has loaded.
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasTestTag("batch-node-toggle")).fetchSemanticsNodes().size == 4 }
        // Chevrons: Campania and Lazio in Partenze, then in Destinazioni. Destinazioni › Campania › SA
        // opens first so the departure indexes do not move, then Partenze › Campania › SA.
        listOf(2, 4, 0, 2).forEach { onAllNodesWithTag("batch-node-toggle")[it].performSemanticsAction(SemanticsActions.OnClick) }
        onAllNodesWithText("Amalfi").onFirst().performScrollTo().performClick()
        onAllNodesWithText("Ravello")[1].performScrollTo().performClick()
        // The price goes into the first editable field on the screen.
        onAllNodes(hasSetTextAction()).onFirst().performScrollTo().performTextInput("91")
        onNodeWithTag("batch-preview").performClick()
        waitForTag("batch-confirm")
        onNodeWithTag("batch-confirm").performClick()
        waitForText("2 righe inviate in approvazione")
        // Both directions of the chosen pair must carry the new sedan price. The state is read
        // while holding its monitor, so the read does not race the backend's own writes.
        assertEquals(setOf("amalfi|ravello", "ravello|amalfi"), synchronized(backend.state) { backend.state.pricing.filter { it.sedanNet == 91.0 }.map { it.id }.toSet() })
    }

    @Test
    fun theConsuntivoOnWhatsAppOpensTheLinkTheBackendReturned() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        start(this, signedIn = true)
        tap(hasTestTag("home-tile-Accounting"))
        tap(hasText("Amalfi Transfer") and !hasTestTag("home-upcoming-row")) // the row, after its filter chip
        tap(hasTestTag("accounting-consuntivo"))
        tap(hasTestTag("consuntivo-wa"))
        // First waits for the tap to start any activity, then asks the API for the link of the
        // same month and compares it with the VIEW intent that was actually started.
        waitUntil(timeoutMillis = 15_000) { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val month = runBlocking { NccAppGraph.api.accounting("ext|Amalfi Transfer") }.months.first().month
        val link = runBlocking { NccAppGraph.api.consuntivoWaLink("ext|Amalfi Transfer", month) }.waUrl
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to link, opened.action to opened.dataString)
    }

    @Test
    @Config(shadows = [SeedGeocoder::class])
    fun aRideShowsTheRoutesRouteAndChiamaDialsTheCustomer() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        // A ride between two places the seed holds (see SeedGeocoder), added as the app adds one.
        backend
        // The graph must exist before auth and api are used. The ride is created through the API
        // on today's Rome date, so it appears among today's services.
        NccAppGraph.init(app)
        runBlocking {
            NccAppGraph.auth.login(EMAIL, PASSWORD)
            NccAppGraph.api.createExtService(ExtServiceBody(LocalDate.now(ZoneId.of("Europe/Rome")).toString(), "23:50", "Napoli Centrale",
                "Napoli Capodichino", 1, price = 40.0, source = "direct", guestName = "Anna Vitale", guestPhone = "+393401234567"))
        }
        start(this, signedIn = true)
        waitForTag("home-today-count")
        onNodeWithTag("tab-servizi").performClick()
        tap(hasText("Napoli Centrale → Napoli Capodichino", substring = true))
        // The km summary appears once the route is shown; Chiama must then dial the guest's number
        // with a VIEW tel: intent.
        waitForText(" km · ")
        tap(hasContentDescription("Chiama"))
        val call = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "tel:+393401234567", call.action to call.dataString)
    }

    @Test
    @Config(shadows = [SeedGeocoder::class])
    fun fleetCardsGetAnEtaToTheirPickup() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        start(this, signedIn = true)
        tap(hasTestTag("home-tile-FleetMap"))
        // Giulia Romano (drv-3) drives today's Napoli Centrale → Sorrento: her pickup is a seeded place.
        awaitPastSpinner(hasText("Giulia Romano"))
        onAllNodes(hasText("Giulia Romano"))[0].performClick()
        awaitPastSpinner(hasText("ETA ", substring = true))
    }

    @Test
    fun pushPostsActionsThatReachTheBackendAndResumeClearsThem() {
        backend
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        runBlocking { NccAppGraph.auth.login(EMAIL, PASSWORD) }
        val service = Robolectric.setupService(NccMessagingService::class.java)
        service.onNewToken("push-token-1")
        waitFor { backend.state.pushTokens.any { it.token == "push-token-1" } }
        val proposal = backend.state.proposalsReceived.first()
        // A MARKET_PROPOSAL message must post one notification with Accetta and Rifiuta actions
        // and a content intent routed to the market screen.
        service.onMessageReceived(RemoteMessage(mapOf("category" to "MARKET_PROPOSAL", "proposalId" to proposal.id, "title" to "Proposta")))
        val posted = notifications.allNotifications.single()
        assertEquals(listOf("Accetta", "Rifiuta"), posted.actions.map { it.title.toString() })
        assertEquals("market", shadowOf(posted.contentIntent).savedIntent.getStringExtra("it.selvitro.ncc.route"))
        // Sending Accetta's broadcast must reach the backend, so the proposal no longer has its
        // old status, and must remove the notification.
        app.sendBroadcast(shadowOf(posted.actions[0].actionIntent).savedIntent)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        waitFor { notifications.allNotifications.isEmpty() }
        assertTrue(backend.state.proposalsReceived.none { it.id == proposal.id && it.status == proposal.status })
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Avviso", "body" to "Testo")))
        // A plain message is posted, then pausing and resuming the activity must clear all
        // notifications.
        controller.pause().resume()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    private fun start(test: ComposeUiTest, signedIn: Boolean = false, intent: Intent? = null): ActivityController<MainActivity> {
        // Touching backend starts it on first use and sets ncc.server before the graph reads it.
        // With signedIn, the login happens before the activity is created, so it opens on the
        // shell.
        backend
        if (signedIn) {
            NccAppGraph.init(app)
            runBlocking { NccAppGraph.auth.login(EMAIL, PASSWORD) }
        }
        // setup() takes the activity through create, start and resume. Its content lambda is then
        // hosted in the test's composition, so the Compose test APIs see its UI.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        test.setContent { controller.get().content!!() }
        return controller
    }

    /** Scrolls to the last clickable node [matching] when a list holds it, and taps it by its action (the tab bar may cover it). */
    private fun ComposeUiTest.tap(matching: SemanticsMatcher) {
        // Only clickable nodes are considered, so a label inside a row is not matched in place of
        // the row itself.
        val target = matching and hasClickAction()
        // Succeeds once a match is composed, or once any scrollable container can scroll one into
        // view. runCatching is needed because scrolling fails in containers that do not hold the
        // target.
        waitUntil(timeoutMillis = 15_000) {
            onAllNodes(target).fetchSemanticsNodes().isNotEmpty() || onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices
                .any { runCatching { onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(target) }.isSuccess }
        }
        // The last match is used, and OnClick is invoked as a semantics action rather than a
        // touch, so a bar drawn over the node does not take the tap.
        onAllNodes(target).onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The intro is the full-screen node that speaks the brand; the login's lockup is smaller. */
    private fun ComposeUiTest.introShown(): Boolean {
        val height = onRoot().fetchSemanticsNode().size.height
        // A brand-described node at least as tall as the root counts as the intro.
        return onAllNodesWithContentDescription("SelviTro NCC").fetchSemanticsNodes().any { it.size.height >= height }
    }

    private fun ComposeUiTest.waitForLogin() {
        // The intro must also be gone, because a smaller brand node still being visible is not
        // enough to say the login is showing.
        waitForText("SEI NUOVO?")
        waitUntil(timeoutMillis = 15_000) { !introShown() }
    }

    /**
     * Matches on substring, so a fragment such as " km · " finds a longer text.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 15_000) { onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches tags by prefix, so "request-" finds any request row. Nodes without a tag read as
     * null and do not match.
     */
    private fun ComposeUiTest.waitForTag(prefix: String) = try {
        waitUntil(timeoutMillis = 15_000) {
            onAllNodes(SemanticsMatcher("tag $prefix") { it.config.getOrElseNullable(SemanticsProperties.TestTag) { null }?.startsWith(prefix) == true })
                .fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: Throwable) {
        // On timeout, the full semantics tree is added to the failure, which shows what was on
        // screen instead.
        throw AssertionError("'$prefix' not shown:\n" + onRoot().printToString(Int.MAX_VALUE), e)
    }

    /**
     * Polls for up to 10 s, idling the main looper each round so posted work runs, and fails with
     * "condition not met" when time runs out.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met" }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    companion object {
        /**
         * The login that start() and the tests use against the backend.
         */
        private const val EMAIL = "operatore@ncc.test"
        private const val PASSWORD = "Ncc2026!"

        /** One stand-in for the whole run: the app graph keeps the address it was first built with. */
        val backend: NccBackend by lazy { NccBackend.start().also { System.setProperty("ncc.server", it.baseUrl) } }
    }
}
