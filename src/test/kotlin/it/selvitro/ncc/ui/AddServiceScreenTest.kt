/*
 * Exercises the add-service screen: one leg picked from a supplier's listino, two legs entered off
 * listino, refusal of incomplete legs, and the pure legError check. open records how many services
 * the backend held before the screen is shown, and added() then returns only the services created
 * during the test. A saved form calls onBack, so the UI tests count those calls to know the save
 * finished before reading the backend.
 */
package it.selvitro.ncc.ui

import android.view.View
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AddServiceScreenTest : DispatchScreensTestBase() {

    /**
     * Number of services present before the screen opened; set by open, so open must run before
     * added is used.
     */
    private var seeded = 0

    /**
     * Assumes new services are appended after the seeded ones, so dropping the first seeded
     * entries leaves only those this test created.
     */
    private fun added() = backend.state.services.drop(seeded)

    private fun ComposeUiTest.open(onBack: () -> Unit = {}) {
        val app = RuntimeEnvironment.getApplication()
        seeded = backend.state.services.size
        setContent {
            // LocalView gets a plain View on the application so the screen has a view to use under
            // Robolectric.
            CompositionLocalProvider(LocalContext provides app, LocalView provides View(app)) {
                AddServiceScreen(api, contentPadding = PaddingValues(), onBack = onBack)
            }
        }
    }

    /**
     * Fields below the fold cannot be typed into until the scrollable form has been scrolled to
     * their tag.
     */
    private fun ComposeUiTest.show(tag: String) = onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag(tag))

    @Test
    fun addAOneLegServiceFromTheListino() = runComposeUiTest {
        var back = 0
        open { back++ }
        onNode(hasText("Fornitore")).performClick()
        waitForText("Amalfi Transfer")
        onNode(hasText("Amalfi Transfer")).performClick()
        onNode(hasText("Scegli partenza")).performClick()
        waitForText("Napoli Aeroporto")
        onNode(hasText("Napoli Aeroporto")).performClick()
        onNode(hasText("Scegli arrivo")).performClick()
        waitForText("Sorrento")
        onNode(hasText("Sorrento")).performClick()
        show("leg-price-0")
        // Replacement, not input, since the leg price field may already hold text once the route
        // is chosen.
        onNodeWithTag("leg-price-0").performTextReplacement("95")
        show("add-service-guest")
        // Choosing the guest by name must also fill in the phone checked at the end.
        onNode(hasText("Paolo Greco")).performClick()
        onNodeWithTag("add-service-save").performClick()
        waitUntil(timeoutMillis = 10_000) { back == 1 }
        val s = added().single()
        assertEquals("Napoli Aeroporto" to "Sorrento", s.fromLabel to s.toLabel)
        assertEquals(95.0, s.priceTotal, 0.001)
        assertEquals("supplier", s.source)
        assertEquals("Amalfi Transfer", s.supplierName)
        assertEquals("+393389876543", s.guestPhone)
    }

    @Test
    fun addATwoLegServiceOffListino() = runComposeUiTest {
        var back = 0
        open { back++ }
        onNode(hasText("Fuori listino")).performClick()
        onNodeWithTag("leg-from-0").performTextInput("Hotel Bristol, Sorrento")
        onNodeWithTag("leg-to-0").performTextInput("Scavi di Pompei")
        show("leg-time-0")
        // "8.15" with a dot must be stored as "08:15".
        onNodeWithTag("leg-time-0").performTextReplacement("8.15")
        show("leg-price-0")
        onNodeWithTag("leg-price-0").performTextInput("60")
        show("add-service-leg")
        // Adding a leg creates index 1; its route is left as is, and is expected to run back the
        // other way, ending at the first leg's start.
        onNodeWithTag("add-service-leg").performClick()
        show("leg-time-1")
        onNodeWithTag("leg-time-1").performTextReplacement("18:30")
        show("leg-price-1")
        // A comma decimal "60,50" is parsed as 60.5.
        onNodeWithTag("leg-price-1").performTextReplacement("60,50")
        onNodeWithTag("add-service-save").performClick()
        waitUntil(timeoutMillis = 10_000) { back == 1 }
        // Legs are sorted by time, since the order in which the backend stores them is not relied
        // on.
        val legs = added().sortedBy { it.slotTime }
        assertEquals(listOf("08:15", "18:30"), legs.map { it.slotTime })
        assertEquals(listOf("Scavi di Pompei", "Hotel Bristol, Sorrento"), legs.map { it.toLabel })
        assertEquals(listOf(60.0, 60.5), legs.map { it.priceTotal })
    }

    @Test
    fun aLegWithoutRouteIsNotSent() = runComposeUiTest {
        open()
        // With nothing chosen, saving first reports the missing route. Once the supplier field is
        // opened, the missing supplier is reported instead, and no service is created.
        onNodeWithTag("add-service-save").performClick()
        waitForText("Scegli partenza e arrivo dal listino.")
        onNode(hasText("Fornitore")).performClick()
        onNodeWithTag("add-service-save").performClick()
        waitForText("Scegli il fornitore.")
        assertEquals(emptyList<Any>(), added())
    }

    @Test
    fun legValidation() {
        // A valid off-listino leg, copied with one field broken per check.
        val leg = LegDraft(1L, LocalDate.of(2026, 12, 20), LocalTime.of(9, 0), isOffListino = true, fromText = "A", toText = "B")
        // A blank-only destination counts as missing.
        assertEquals("Indica partenza e arrivo.", legError(leg.copy(toText = " ")))
        assertEquals("Prezzo non valido.", legError(leg.copy(priceText = "")))
        assertEquals("Prezzo non valido.", legError(leg.copy(priceText = "-5")))
        assertEquals("Importo da incassare non valido.", legError(leg.copy(priceText = "80", toCollectText = "tanti")))
        // A comma decimal price with an empty amount to collect is valid, so no error is returned.
        assertNull(legError(leg.copy(priceText = "80,50", toCollectText = "")))
    }
}
