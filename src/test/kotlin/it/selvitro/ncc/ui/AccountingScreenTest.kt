/*
 * Drives the accounting screen under Robolectric against the backend from DispatchScreensTestBase,
 * checking its year totals, due settlement, month pager, year switch, supplier filter, month
 * drill-down, consuntivo sharing and settlement movements. showAccounting wraps the screen in a
 * recording UriHandler and a back-dispatcher owner. Opened links land in opened, tapped rides in
 * rides, and the test can press back itself through back. Many tests work out expected figures
 * through api, drive the UI, then read backend.state to confirm what the server stored. The
 * movement and consuntivo tests all call expandAmalfi first, which waits for the supplier's
 * movements control to appear.
 */
package it.selvitro.ncc.ui

import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.lifecycle.compose.LocalLifecycleOwner
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.AuthStore
import it.selvitro.ncc.data.EncryptedSessionStore
import it.selvitro.ncc.data.ExtServiceBody
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.accounting
import it.selvitro.ncc.design.NccServiceRules.currency
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountingScreenTest : DispatchScreensTestBase() {
    /**
     * Rides the screen asked to open through onShowRide, in click order; tests expect at most one.
     */
    private val rides = mutableListOf<ServiceCard>()
    /**
     * URIs handed to the UriHandler, so a WhatsApp link can be checked without leaving the test.
     */
    private val opened = mutableListOf<String>()
    /**
     * Shared with the screen through the owner built in showAccounting, so back.onBackPressed()
     * reaches the screen's own back handling.
     */
    private val back = OnBackPressedDispatcher()

    /**
     * Pass loaded = false when the screen is not expected to load, since waiting for "Fornitori"
     * would then time out; with lets a test swap in a different NccApi.
     */
    private fun ComposeUiTest.showAccounting(loaded: Boolean = true, with: NccApi = api) {
        val uris = object : UriHandler { override fun openUri(uri: String) { opened += uri } }
        show {
            val lifecycle = LocalLifecycleOwner.current.lifecycle
            // The owner reuses the composition's lifecycle and exposes back, so back handlers
            // registered by the screen attach to the dispatcher the test controls.
            val owner = object : OnBackPressedDispatcherOwner {
                override val onBackPressedDispatcher = back
                override val lifecycle = lifecycle
            }
            CompositionLocalProvider(LocalUriHandler provides uris, LocalOnBackPressedDispatcherOwner provides owner) {
                AccountingScreen(api = with, onBack = {}, onShowRide = { rides += it }, contentPadding = PaddingValues())
            }
        }
        // "Fornitori" is treated as the sign that the first load has finished, so callers can
        // interact straight away.
        if (loaded) waitForText("Fornitori")
    }

    /**
     * Uses the first scrollable container and matches substrings, so partial labels such as a
     * route reach their row; it throws if no node matches.
     */
    private fun ComposeUiTest.scrollTo(text: String) =
        onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text, substring = true))

    /** Opens the Amalfi Transfer row of the year summary and waits for its months. */
    private fun ComposeUiTest.expandAmalfi() {
        scrollTo("Amalfi Transfer")
        // The first "Amalfi Transfer" is its filter chip, the row comes last.
        onAllNodes(hasText("Amalfi Transfer")).onLast().performClick()
        // The movements control appearing shows the row is expanded; the next wait lets its months
        // finish loading.
        waitUntil(timeoutMillis = 10_000) { nodes(hasTestTag("accounting-movements")).fetchSemanticsNodes().isNotEmpty() }
        waitUntil(timeoutMillis = 10_000) { nodes(hasText("Caricamento…")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun yearSummaryShowsTheTotalsInEuro() = runComposeUiTest {
        // Expected totals come from the same API the screen calls, so the test follows whatever
        // the backend seeds rather than fixed numbers.
        val y = runBlocking { api.accounting() }.yearSummary!!
        showAccounting()
        waitForText(currency(y.prezzo))
        waitForText(currency(y.daIncassare))
        waitForText(currency(y.incassato))
    }

    @Test
    fun settlesADueAndItIsGone() = runComposeUiTest {
        showAccounting()
        onNodeWithText("Scadenze").performClick()
        scrollTo("Hans Becker")
        // The settle button is tagged with the service id, so only s-113's button is pressed.
        onNodeWithTag("settle-s-113").performScrollTo().performClick()
        // The button disappearing is taken as the sign that the due left the list; the backend
        // must then hold it as paid.
        waitUntil(timeoutMillis = 10_000) { nodes(hasTestTag("settle-s-113")).fetchSemanticsNodes().isEmpty() }
        assertEquals("paid", backend.state.services.first { it.id == "s-113" }.balanceStatus)
        waitForText("Saldato: " + currency(70.0))
    }

    @Test
    fun monthPagerShowsEachMonthsServicesByDay() = runComposeUiTest {
        showAccounting()
        onNodeWithText("Prenotazioni").performClick()
        // Waits for any route label, which contains " → ", so the month page has rendered before
        // scrolling.
        waitForText(" → ", substring = true)
        scrollTo("Sorrento → Napoli Aeroporto")
        // The previous-month arrow may be off screen, so the list is scrolled to it first. After
        // paging back, Eva Lindqvist's ride shows and John Miller's is gone.
        onAllNodes(hasScrollAction())[0].performScrollToNode(hasContentDescription("Precedente"))
        onAllNodes(hasContentDescription("Precedente"))[0].performClick()
        waitForText("Eva Lindqvist", substring = true)
        assertTrue(nodes(hasText("John Miller", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun changingYearLoadsThatYear() = runComposeUiTest {
        runBlocking {
            // A 2025 service is created before the screen opens, so the previous year has a known
            // month and amount to show.
            api.createExtService(ExtServiceBody(date = "2025-06-10", time = "09:00", from = "Capri", to = "Napoli", pax = 2, price = 210.0, source = "direct", guestName = "Ada Lovelace"))
        }
        showAccounting()
        // Here "Precedente" is pressed without first opening Prenotazioni, so the first match is
        // the year control.
        onAllNodes(hasContentDescription("Precedente"))[0].performClick()
        waitForText("Giugno 2025")
        waitForText(currency(210.0))
    }

    @Test
    fun filteringBySupplierKeepsOnlyItsFigures() = runComposeUiTest {
        showAccounting()
        waitForText("Amalfi Transfer")
        // Supplier names other than Amalfi Transfer must exist, or the filter check below would
        // pass trivially.
        val others = runBlocking { api.accounting() }.yearBySupplier.map { it.name }.filter { it != "Amalfi Transfer" }
        assertTrue(others.isNotEmpty())
        // The first "Amalfi Transfer" is its filter chip, the row comes later.
        nodes(hasText("Amalfi Transfer"))[0].performClick()
        // Filtering succeeds once no other supplier's name is left anywhere on screen.
        waitUntil(timeoutMillis = 10_000) { others.all { nodes(hasText(it)).fetchSemanticsNodes().isEmpty() } }
    }

    @Test
    fun drillsIntoASuppliersMonthAndOpensTheRide() = runComposeUiTest {
        showAccounting()
        expandAmalfi()
        // The supplier's own month row comes after the year's month list.
        val month = runBlocking { api.accounting("ext|Amalfi Transfer") }.months.first().label.replaceFirstChar(Char::titlecase)
        onAllNodes(hasText(month)).onLast().performScrollTo().performClick()
        // The month view replaces the summary, so "Riepilogo" vanishing marks the switch.
        waitUntil(timeoutMillis = 20_000) { nodes(hasText("Riepilogo")).fetchSemanticsNodes().isEmpty() }
        // scrollTo throws until the route exists, so runCatching retries it until the month's
        // rides have loaded.
        waitUntil(timeoutMillis = 20_000) { runCatching { scrollTo("Positano → Amalfi") }.isSuccess }
        onNodeWithText("Positano → Amalfi").performClick()
        waitUntil(timeoutMillis = 10_000) { rides.isNotEmpty() }
        assertEquals("ext-1", rides.single().id)
        // Back closes the month and shows the summary again.
        runOnIdle { back.onBackPressed() }
        waitForText("Riepilogo")
    }

    @Test
    fun sendsTheConsuntivoByEmail() = runComposeUiTest {
        showAccounting()
        expandAmalfi()
        onNodeWithTag("accounting-consuntivo").performScrollTo().performClick()
        waitUntil(timeoutMillis = 10_000) { nodes(hasTestTag("consuntivo-send")).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs a single match, so the sheet must hold exactly one text field at this
        // point.
        onNode(hasSetTextAction()).performTextInput("amministrazione@amalfi.example")
        onNodeWithTag("consuntivo-send").performClick()
        waitForText("Consuntivo inviato a amministrazione@amalfi.example")
        val mail = backend.state.mailed.single()
        assertEquals("ext|Amalfi Transfer" to "amministrazione@amalfi.example", mail.filter to mail.email)
    }

    @Test
    fun aWrongAddressStaysInTheSheet() = runComposeUiTest {
        // With no profile email the address field has nothing to fall back on, so sending is
        // refused and nothing is mailed.
        backend.state.profile = backend.state.profile.copy(email = null)
        showAccounting()
        expandAmalfi()
        onNodeWithTag("accounting-consuntivo").performScrollTo().performClick()
        waitUntil(timeoutMillis = 10_000) { nodes(hasTestTag("consuntivo-send")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("consuntivo-send").performClick()
        waitForText("Indica un indirizzo email valido.")
        assertTrue(backend.state.mailed.isEmpty())
    }

    @Test
    fun opensTheConsuntivoOnWhatsApp() = runComposeUiTest {
        showAccounting()
        expandAmalfi()
        onNodeWithTag("accounting-consuntivo").performScrollTo().performClick()
        waitUntil(timeoutMillis = 10_000) { nodes(hasTestTag("consuntivo-wa")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("consuntivo-wa").performClick()
        waitUntil(timeoutMillis = 10_000) { opened.isNotEmpty() }
        assertTrue(opened.single().startsWith("https://wa.me/"))
        // The text counts the filtered supplier's rides of the month only.
        val month = runBlocking { api.accounting("ext|Amalfi Transfer") }.months.first()
        // The message is the URL-encoded text parameter of the wa.me link, decoded back to plain
        // text here.
        val text = java.net.URLDecoder.decode(opened.single().substringAfter("text="), "UTF-8")
        // Passing text as the assertion message prints the whole decoded message if the expected
        // count and total are missing.
        assertTrue(text, "${month.count} servizi, totale € ${month.prezzo}" in text)
        // The WhatsApp button disappearing shows the sheet closes after the link is opened.
        waitUntil(timeoutMillis = 10_000) { nodes(hasTestTag("consuntivo-wa")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun addsASettlementMovement() = runComposeUiTest {
        showAccounting()
        expandAmalfi()
        onNodeWithTag("accounting-movements").performScrollTo().performClick()
        waitForText("Ricevuto " + currency(100.0))
        // The first text field is taken as the amount; choosing "Versato" makes the new movement's
        // direction "out".
        onAllNodes(hasSetTextAction())[0].performTextInput("50")
        onNodeWithText("Versato").performClick()
        onNodeWithTag("movement-add").performClick()
        waitForText("Movimento registrato: " + currency(50.0))
        val added = backend.state.settlements.single { it.direction == "out" }
        // The movement must be tied to the filtered supplier key with direction out and amount 50.
        assertEquals(Triple("ext|Amalfi Transfer", "out", 50.0), Triple(added.counterpartKey, added.direction, added.amount))
    }

    @Test
    fun aZeroAmountIsRefused() = runComposeUiTest {
        showAccounting()
        expandAmalfi()
        onNodeWithTag("accounting-movements").performScrollTo().performClick()
        waitForText("Ricevuto " + currency(100.0))
        // Zero is entered without choosing a direction; the screen must refuse it before calling
        // the backend.
        onAllNodes(hasSetTextAction())[0].performTextInput("0")
        onNodeWithTag("movement-add").performClick()
        waitForText("Importo non valido")
        // The settlements list still holds only the one seeded movement, so nothing was sent.
        assertEquals(1, backend.state.settlements.size)
    }

    @Test
    fun deletesASettlementMovement() = runComposeUiTest {
        showAccounting()
        expandAmalfi()
        onNodeWithTag("accounting-movements").performScrollTo().performClick()
        waitForText("Ricevuto " + currency(100.0))
        // The delete button is tagged with the movement id, here the seeded set-1 received
        // movement of 100.
        onNodeWithTag("movement-delete-set-1").performClick()
        waitForText("Movimento eliminato")
        assertTrue(nodes(hasText("Ricevuto " + currency(100.0))).fetchSemanticsNodes().isEmpty())
        assertFalse(backend.state.settlements.any { it.id == "set-1" })
        // The summary reloads: the balance no longer counts the deleted movement.
        val row = runBlocking { api.accounting() }.yearBySupplier.single { it.key == "ext|Amalfi Transfer" }
        // The expected count and balance come from a fresh API call, made after the deletion.
        waitForText("Servizi: ${row.count} · saldo ${currency(row.saldoAvere)}")
    }

    @Test
    fun aFailedLoadShowsTheError() = runComposeUiTest {
        // Opening a ServerSocket on port 0 takes a free port, and use closes it at once, so
        // nothing listens there and every request fails.
        val closed = ServerSocket(0).use { it.localPort }
        // The API is built on the real session store with the closed port, so the screen shows its
        // load error instead of the summary.
        val offline = NccApi(AuthStore(EncryptedSessionStore(RuntimeEnvironment.getApplication())), "http://127.0.0.1:$closed")
        showAccounting(loaded = false, with = offline)
        waitUntil(timeoutMillis = 30_000) { nodes(hasText("Impossibile caricare la contabilità")).fetchSemanticsNodes().isNotEmpty() }
    }
}
