/*
 * Checks the driver consuntivo screen against data fetched straight from api.driverConsuntivo for
 * the current month in the Europe/Rome zone and for the month before. The screen gets a UriHandler
 * that records every URI, so the PDF and WhatsApp buttons are judged by the URLs they open, in
 * order. A second, plain JUnit test checks consuntivoPartialLabel without any UI.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runComposeUiTest
import it.selvitro.ncc.data.DriverPartialTotal
import it.selvitro.ncc.data.driverConsuntivo
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DriverConsuntivoScreenTest : DispatchScreensTestBase() {
    @Test
    fun showsTheMonthAndOpensPdfAndWhatsApp() = runComposeUiTest {
        // The month is taken in the Europe/Rome zone, and YearMonth.toString() gives the yyyy-MM
        // key passed to the API.
        val month = YearMonth.now(ZoneId.of("Europe/Rome"))
        val now = runBlocking { api.driverConsuntivo("drv-1", month.toString()) }
        val before = runBlocking { api.driverConsuntivo("drv-1", month.minusMonths(1).toString()) }
        val opened = mutableListOf<String>()
        val uris = object : UriHandler { override fun openUri(uri: String) { opened += uri } }
        show {
            CompositionLocalProvider(LocalUriHandler provides uris) {
                DriverConsuntivoScreen(api = api, driverId = "drv-1", driverName = "Marco Esposito", onBack = {}, contentPadding = PaddingValues())
            }
        }
        awaitPastSpinner(hasText(now.data.monthLabel))
        // Net and commissions come from the month's rides: a booking's client price is its net × 1,2.
        val net = now.data.days.flatMap { it.services }.sumOf { if (it.origin == "external") it.priceTotal!! else it.priceTotal!! / 1.2 }
        // The 0.05 tolerance absorbs rounding. For example, a booking at 120.0 counts as 100.0 net
        // and 20.0 commission, while an external ride counts its full price as net.
        assertEquals(net, now.data.totals.priceNet.sum, 0.05)
        assertEquals(now.data.totals.price - net, now.data.totals.commissioni, 0.05)
        // performScrollToNode fails when no node matches, so this also checks that the
        // partial-total label built from priceNet is shown.
        onNode(hasScrollAction()).performScrollToNode(hasText(consuntivoPartialLabel(now.data.totals.priceNet)))
        // Every day of the month must be reachable in the list; the match is by substring, so a
        // day row whose text holds more than the label still counts.
        now.data.days.forEach { day ->
            onNode(hasScrollAction()).performScrollToNode(hasText(day.label, substring = true))
        }
        node(hasTestTag("consuntivo-pdf")).performScrollTo().performClick()
        node(hasTestTag("consuntivo-wa")).performClick()
        // The PDF URL comes first and the WhatsApp URL second, matching the order of the clicks.
        assertEquals(listOf(now.pdfUrl, now.waUrl), opened)
        onNode(hasScrollAction()).performScrollToNode(hasContentDescription("Precedente"))
        // Index 0 is taken because more than one node can carry this description.
        onAllNodes(hasContentDescription("Precedente"))[0].performClick()
        awaitPastSpinner(hasText(before.data.monthLabel))
    }

    @Test
    fun partialTotalTellsHowManyServicesHaveAValue() {
        // With 3 of 3 services valued the label is the amount alone; with 2 of 5 it appends "· 2
        // su 5".
        assertEquals(currencyOf(120.0), consuntivoPartialLabel(DriverPartialTotal(120.0, 3, 3)))
        assertEquals("${currencyOf(80.0)} · 2 su 5", consuntivoPartialLabel(DriverPartialTotal(80.0, 2, 5)))
    }

    private fun currencyOf(v: Double) = it.selvitro.ncc.design.NccServiceRules.currency(v)
}
