package it.selvitro.ncc.design

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.tooling.preview.Preview
import it.selvitro.core.model.ServiceCard

// ─────────────────────────────────────────────────────────────────────────────
// NccKitCatalog.kt — catalogo del kit «NCC»
//
// Vista stile UI-kit web: i componenti del design system uno sotto l'altro,
// con le loro varianti.
// ─────────────────────────────────────────────────────────────────────────────

// Servizio d'esempio per le anteprime; stato e ritardo del volo solo se c'è un volo.
private fun sampleService(
    driver: String = "Mario Rossi",
    balance: Double? = 80.0,
    balanceStatus: String? = null,
    status: String = "confirmed",
    flight: String? = "FR1234",
) = ServiceCard(
    id = "preview",
    pickupDate = "2026-10-09",
    pickupTime = "07:30",
    pickup = "Aeroporto di Napoli",
    destination = "Hotel Santa Caterina, Amalfi",
    serviceDisplayName = "Napoli Aeroporto → Amalfi",
    paxCount = 3,
    luggage = "2 valigie",
    flightNo = flight,
    flightStatus = flight?.let { "scheduled" },
    flightDelaySuggestedMin = flight?.let { 25 },
    vehicleType = "minivan",
    vendorQuote = 160.0,
    balanceDue = balance,
    balanceStatus = balanceStatus,
    status = status,
    assignedDriverName = driver,
    vendorName = "John Smith",
    isShared = false,
    reference = "booking",
)

// Pagina del catalogo: intestazione dell'app sopra la lista dei componenti.
@Composable
private fun CatalogPage(content: LazyListScope.() -> Unit) {
    // Every catalog preview except HeadersPreview gets NccAppHeader as its fixed header through
    // this wrapper.
    NccPage(header = { NccAppHeader() }, content = content)
}

// ──────────── Controls ────────────
@Preview
@Composable
private fun ControlsPreview() {
    // Holds the option value, the first element of each pair, not a list position. It starts at 0,
    // so "In arrivo" is selected first.
    var segmented by remember { mutableIntStateOf(0) }
    CatalogPage {
        item { NccSectionHeader("NccSegmented (pill scorrevole)", first = true) }
        // onSelect writes the chosen value back into the state, so the pill moves when tapped in
        // interactive preview.
        item { NccSegmented(options = listOf(0 to "In arrivo", 1 to "Passate", 2 to "Annullate"), selectedValue = segmented, onSelect = { segmented = it }) }
        item { NccSectionHeader("NccButton (capsule)") }
        item { NccButton("Ripristina tutti i default") }
        item { NccSectionHeader("NccButton • gradient") }
        item { NccButton("Conferma e paga in anticipo") }
        item { NccSectionHeader("NccButton • destructive") }
        item { NccButton("Annulla prenotazione", intent = NccActionIntent.DestructiveFilled) }
        item { NccSectionHeader("NccButton • secondary") }
        item { NccButton("Disegna area", intent = NccActionIntent.Secondary, leadingSymbol = NccGlyph.Pencil) }
        item { NccSectionHeader("NccButton • disabled") }
        item { NccButton("Componi prenotazione", leadingSymbol = NccGlyph.Plus, enabled = false, full = false) }
    }
}

// ──────────── Cards & Forms ────────────
@Preview
@Composable
private fun CardsAndFormsPreview() {
    var toggle by remember { mutableStateOf(true) }
    // 15 lies inside 5..60 and on the grid reached in steps of 5 from 5 (5, 10, 15 … 60), so the
    // stepper opens on a value it can reach.
    var stepper by remember { mutableIntStateOf(15) }
    // Same yyyy-MM-dd text form as pickupDate in sampleService.
    var date by remember { mutableStateOf("2027-03-15") }
    var bare by remember { mutableStateOf("Sorrento Car Service") }
    var field by remember { mutableStateOf("") }
    // Starts expanded so both notes are visible without a tap. onToggle flips this flag.
    var accordion by remember { mutableStateOf(true) }
    CatalogPage {
        item { NccSectionHeader("NccAppHeader", first = true) }
        item { NccAppHeader() }
        item { NccSectionHeader("NccAppNavigationBar") }
        // Tab index stays 0 and onTabSelected does nothing, so the bar always renders with its
        // first tab selected.
        item { NccAppNavigationBar(selectedTabIndex = 0, onTabSelected = {}, tabs = NccTravelTabs, fab = { NccFab(onClick = {}) }) }
        item { NccSectionHeader("NccCompactTopBar") }
        item { NccCompactTopBar("Lisbona", subtitle = "4 sta") }
        item { NccSectionHeader("NccBalanceTopBar") }
        // The balance is formatted before it is passed, so the top bar receives text, not a
        // number.
        item { NccBalanceTopBar(balance = NccCurrency.format(128.50), onRecharge = {}) }
        item {
            NccGroup {
                item { NccRow(glyph = NccGlyph.Calendar, title = "Master luglio 2026", detail = "750 NCC · aperto") }
                item { NccRow(glyph = NccGlyph.Receipt, title = "Fonia QuiNCC", detail = "€ 11,99 / mese") }
                // The callback writes into toggle, so the switch can change state in interactive
                // preview.
                item { NccToggleRow("Attiva il radar", toggle, { toggle = it }) }
                item { NccInlineFieldRow(NccIcons.Building, "Ragione sociale *") { NccBareTextField(bare, { bare = it }) } }
                item { NccRow(glyph = NccGlyph.Building, title = "Vendor OSM", detail = "≈ 0,8 km", onClick = {}, drill = true) }
            }
        }
        // range and step come as a pair. Keep the start value in stepper on the same grid when
        // changing either.
        item { NccNumberStepper(value = stepper, onChange = { stepper = it }, range = 5..60, step = 5) }
        item { NccDateField(label = "Scadenza assicurazione", value = date, onChange = { date = it }) }
        item { NccSectionHeader("Dimensioni") }
        item { NccButton("sm", size = NccActionSize.Small) }
        item { NccSectionHeader("Layout") }
        item { NccButton("Prenota", full = false) }
        item { NccSearchField(placeholder = "Cerca località…", value = field, onChange = { field = it }) }
        item {
            NccAccordionCard(
                expanded = accordion,
                onToggle = { accordion = !accordion },
                viewAll = {},
            ) {
                NccNote(date = "13/05/2026", text = "Contatto: Sig. Esposito (+39 081 …)", source = "Operatore")
                NccNote(date = "14/05/2026 09:14", text = "Cliente arriva 10 min prima delle 18", source = "Automatico")
            }
        }
        item { NccSectionHeader("NccFab") }
        item { NccFab(onClick = {}) }
    }
}

// ──────────── Rows & Metrics ────────────
@Preview
@Composable
private fun RowsAndMetricsPreview() {
    CatalogPage {
        item { NccSectionHeader("Liquid Glass (backdrop live)", first = true) }
        item { NccSectionHeader("NccKpiTile") }
        item { NccKpiTile(value = "750", caption = "NCC OSM", tint = NccIdentity.OpenStreetMap, onClick = {}, drill = true) }
        item { NccSectionHeader("NccDiagnosticList") }
        item { NccSectionHeader("NccLiquidProgressBar") }
        item { NccSectionHeader("NccSyncRing") }
        item { NccSectionHeader("NccCarousel • 26.5") }
        item { NccSectionHeader("NccStatusPill") }
        item { NccSectionHeader("NccBalancePill") }
        item { NccSectionHeader("NccDayHeader") }
        item { NccSectionHeader("NccGroup") }
        item { NccSectionHeader("NccNumberStepper") }
    }
}

// ──────────── Headers ────────────
@Preview
@Composable
private fun HeadersPreview() {
    // Uses NccPage directly instead of CatalogPage, so the balance top bar is the page header in
    // place of NccAppHeader.
    NccPage(header = { NccBalanceTopBar(balance = NccCurrency.format(128.50), onRecharge = {}) }) {
        item { NccSectionHeader("NccLiquidTabBar") }
        item { NccSectionHeader("NccCompactTopBar") }
        item { NccSectionHeader("NccBalanceTopBar") }
        item { NccSectionHeader("NccAppHeader") }
    }
}
