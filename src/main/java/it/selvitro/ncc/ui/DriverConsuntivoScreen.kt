/*
 * Shows a driver's monthly statement. The screen keeps the selected month as a "yyyy-MM" string,
 * fetches it with driverConsuntivo and renders the response through consuntivoItems: summary
 * tiles, a totals card, PDF and WhatsApp actions, then one section per day with its services.
 * Changing the month clears the previous response and reloads, while pull-to-refresh reloads the
 * same month. The helpers at the top build the month title, the partial-sum labels and a service's
 * secondary line for those rows.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.DriverConsuntivoResponse
import it.selvitro.ncc.data.DriverConsuntivoService
import it.selvitro.ncc.data.DriverPartialTotal
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.driverConsuntivo
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccChildSeatPill
import it.selvitro.ncc.design.NccDetailRow
import it.selvitro.ncc.design.NccDividedColumn
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccMetricStrip
import it.selvitro.ncc.design.NccMetricTile
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPagerCard
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccServiceRules.currency
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The Italian month names from this pattern come out in lower case, which is why
 * consuntivoMonthTitle passes the result through capitalizeFirst.
 */
private val CONSUNTIVO_MONTH_TITLE: DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ITALIAN)

/** Titolo del mese (es. «Marzo 2026») per il pager, prima che arrivi il monthLabel del server. */
fun consuntivoMonthTitle(month: YearMonth): String = capitalizeFirst(month.format(CONSUNTIVO_MONTH_TITLE))

/** Somma parziale: l'importo, e «su quanti servizi» solo se non tutti ne hanno uno. */
fun consuntivoPartialLabel(total: DriverPartialTotal): String =
    if (total.withValue < total.outOf) "${currency(total.sum)} · ${total.withValue} su ${total.outOf}"
    else currency(total.sum)

/** Riga secondaria di un servizio: orario, cliente, pax, volo, riferimento e fonte. */
fun consuntivoServiceMeta(s: DriverConsuntivoService): String =
    listOfNotNull(s.time, s.guestName, s.pax?.let { "$it pax" }, s.flightNumber, s.refCode, s.agency ?: s.supplierName)
        .joinToString(" · ")

// Consuntivo mensile di un autista: mese scelto col pager, riepilogo, totali e giorni con i
// servizi; PDF e link WhatsApp si aprono con l'UriHandler.
@Composable
fun DriverConsuntivoScreen(
    api: NccApi,
    driverId: String,
    driverName: String,
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(),
) {
    StatusBarIcons(dark = false)
    val uriHandler = LocalUriHandler.current
    // The month travels as "yyyy-MM", the form the backend expects.
    var month by rememberSaveable { mutableStateOf(YearMonth.now(NCC_ROME_ZONE).toString()) }
    // Plain remember: after a recreation only the month survives, and the response is fetched
    // again for it.
    var response by remember { mutableStateOf<DriverConsuntivoResponse?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // A failed refresh keeps the month already on screen; the error shows only with nothing loaded.
    suspend fun load() {
        // The requested month is captured so that a reply for a month the user has already paged
        // away from is discarded instead of overwriting the new one.
        val requested = month
        isLoading = true
        try {
            val result = api.driverConsuntivo(driverId, requested)
            // Returning here leaves isLoading as it is; the load running for the current month
            // sets it.
            if (requested != month) return
            response = result
            errorMessage = null
        } catch (e: Exception) {
            if (requested != month) return
            errorMessage = e.message ?: "Errore di caricamento."
        }
        isLoading = false
    }

    // A new month drops the old one, so its figures never show under the new title.
    LaunchedEffect(month) {
        // With response null, the content falls to the spinner or error branch until the new month
        // arrives.
        response = null
        load()
    }

    // Parsed from the saved string on each recomposition; the pager works on the YearMonth and
    // writes the result back as a string, and minusMonths crosses years, so January steps back to
    // December.
    val ym = YearMonth.parse(month)
    NccPage(
        contentPadding = contentPadding,
        onRefresh = { load() },
        header = { NccPushHeader(title = "Consuntivo", onBack = onBack, subtitle = driverName) },
    ) {
        item(key = "month") {
            NccPagerCard(
                title = response?.data?.monthLabel ?: consuntivoMonthTitle(ym),
                detail = response?.data?.let { planningServicesCount(it.totalServices) },
                canGoBack = true,
                // Months after the current one have nothing to show yet.
                canGoForward = ym < YearMonth.now(NCC_ROME_ZONE),
                onBack = { month = ym.minusMonths(1).toString() },
                onForward = { month = ym.plusMonths(1).toString() },
            )
        }
        // Copied into a local val, because a delegated var cannot be smart-cast to non-null inside
        // the when.
        val res = response
        // A loaded response takes precedence over loading and error, so a refresh, or a refresh
        // that fails, keeps the figures on screen.
        when {
            // Any failure from openUri, such as a URL that no app handles, is swallowed by
            // runCatching.
            res != null -> consuntivoItems(res) { url -> runCatching { uriHandler.openUri(url) } }
            isLoading -> item(key = "loading") {
                Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BkColor.azure)
                }
            }
            else -> item(key = "error") {
                // Retry runs the same load as a refresh, for the month currently selected.
                NccErrorState("Impossibile caricare il consuntivo", errorMessage, { load() }, Modifier.padding(top = 24.dp))
            }
        }
    }
}

/**
 * Adds the statement's rows to the lazy list in a fixed order: summary, totals, actions, then one
 * item per day keyed by the day's id.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.consuntivoItems(
    res: DriverConsuntivoResponse,
    openUri: (String) -> Unit,
) {
    val c = res.data
    item(key = "summary") {
        NccMetricStrip {
            item { NccMetricTile(NccIcons.calendar, "Giorni lavorati", c.workedDays.toString()) }
            item { NccMetricTile(NccIcons.carSide, "Servizi", c.totalServices.toString()) }
            item { NccMetricTile(NccIcons.eurosign, "Totale", currency(c.totals.price)) }
        }
    }
    item(key = "totals") {
        NccCard(padding = 14.dp) {
            NccDividedColumn {
                // Counts by origin, split between services from SelviTro and the driver's own
                // services.
                item { NccDetailRow(NccIcons.carSide, BkColor.azure, "Da SelviTro", c.byOrigin.selvitro.toString()) }
                item { NccDetailRow(Icons.Filled.Person, BkColor.muted, "Servizi tuoi", c.byOrigin.external.toString()) }
                // Net and base price can be partial sums: when only 3 of 5 services carry a value,
                // the label reads "<amount> · 3 su 5".
                item { NccDetailRow(NccIcons.eurosign, BkColor.azure, "Netto", consuntivoPartialLabel(c.totals.priceNet)) }
                item { NccDetailRow(NccIcons.eurosign, BkColor.azure, "Prezzo base", consuntivoPartialLabel(c.totals.basePrice)) }
                item { NccDetailRow(NccIcons.eurosign, BkColor.ok, "Saldo incassato", currency(c.totals.balanceCollected)) }
                item { NccDetailRow(NccIcons.clock, BkColor.amber, "Saldo da incassare", currency(c.totals.balanceDue)) }
                item { NccDetailRow(NccIcons.eurosign, BkColor.muted, "Commissioni", currency(c.totals.commissioni)) }
            }
        }
    }
    item(key = "actions") {
        // Both buttons share the row equally through weight(1f).
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            NccButton("Apri PDF", { openUri(res.pdfUrl) }, NccButtonStyle.Outline, Modifier.weight(1f), testTag = "consuntivo-pdf")
            NccButton("Invia su WhatsApp", { openUri(res.waUrl) }, NccButtonStyle.Azure, Modifier.weight(1f), testTag = "consuntivo-wa")
        }
    }
    // Lazy list keys must be unique, so a day id must not repeat or equal "month", "summary",
    // "totals" or "actions".
    c.days.forEach { day ->
        item(key = day.id) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                NccSectionTitle("${day.label} · ${currency(day.totals.price)}")
                NccGroup {
                    // Each service becomes one row inside the day's group.
                    day.services.forEach { s -> item { ConsuntivoServiceRow(s) } }
                }
            }
        }
    }
}

/**
 * Only an origin of exactly "external" marks the driver's own service, with a muted icon and the
 * "Servizio tuo" pill; any other origin, null included, is treated as SelviTro.
 */
@Composable
private fun ConsuntivoServiceRow(s: DriverConsuntivoService) {
    val external = s.origin == "external"
    // routeLabel is used when present; otherwise the title is pickup → dropoff, with a dash for
    // each missing end.
    NccListRow(
        leading = NccLeading.Circle(NccIcons.carSide, if (external) BkColor.muted else BkColor.azure),
        title = s.routeLabel ?: "${s.pickup ?: "—"} → ${s.dropoff ?: "—"}",
        subtitle = consuntivoServiceMeta(s).ifEmpty { null },
        accessory = {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                NccPill(if (external) "Servizio tuo" else "SelviTro", if (external) BkChipTone.Neutral else BkChipTone.Azure)
                // The child-seat pill appears only when the service has childSeat set.
                if (s.childSeat) NccChildSeatPill()
                // The balance shows only when the service carries one.
                s.balanceAmount?.let { amount ->
                    NccPill(
                        "Saldo ${currency(amount)} " + if (s.balanceCollected) "incassato" else "da incassare",
                        if (s.balanceCollected) BkChipTone.Ok else BkChipTone.Amber,
                    )
                }
            }
            s.notes?.let { NccText(it, style = nccFont(NccFont.Style.Meta, BkColor.muted), maxLines = 3) }
        },
        trailing = { NccText(s.priceTotal?.let(::currency) ?: "—", style = nccFont(NccFont.Style.AmountM, BkColor.ink), maxLines = 1) },
    )
}
