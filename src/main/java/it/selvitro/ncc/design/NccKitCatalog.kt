/*
 * A catalog of the NCC design-system components, written as Compose previews. Each @Preview
 * function lays one page out as a lazy list of sections, with a section header followed by one or
 * more variants of a component. Interactive variants keep their values in remembered state, and
 * each callback writes back to that state so the preview reacts to taps and typing. sampleService
 * builds ServiceCard fixtures for the service rows. ComposableSingletons holds prebuilt composable
 * lambdas, typed by the scope they must run in.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor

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
    supplierId: String? = "azzurra-viaggi",
    netToKeys: Double = 128.0,
    supplierName: String? = "Azzurra Viaggi",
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
    supplierId = supplierId,
    netToKeys = netToKeys,
    supplierName = supplierName,
)

// Pagina del catalogo: intestazione dell'app sopra la lista dei componenti.
@Composable
private fun CatalogPage(content: LazyListScope.() -> Unit) {
    // Hands the LazyListScope builder straight to NccPage, so callers add entries with item {} and
    // always get NccAppHeader on top; HeadersPreview calls NccPage itself because it needs a
    // different header.
    NccPage(header = { NccAppHeader() }, content = content)
}

// ──────────── Controls ────────────
@Preview
@Composable
private fun ControlsPreview() {
    // remember keeps the selected value across recompositions; the initial 0 matches the first
    // option's value, so the first pill starts selected.
    var segmented by remember { mutableIntStateOf(0) }
    CatalogPage {
        item { NccSectionHeader("NccSegmented (pill scorrevole)", first = true) }
        // Options are value-to-label pairs and selectedValue is matched against the values;
        // onSelect writes the chosen value back, e.g. tapping "Passate" stores 1 and the
        // recomposition moves the selection.
        item { NccSegmented(options = listOf(0 to "In arrivo", 1 to "Passate", 2 to "Annullate"), selectedValue = segmented, onSelect = { segmented = it }) }
        item { NccSectionHeader("NccButton (capsule)") }
        item { NccButton("Ripristina tutti i default") }
        item { NccSectionHeader("NccButton • gradient") }
        item { NccButton("Conferma e paga in anticipo") }
        item { NccSectionHeader("NccButton • destructive") }
        // The intent argument picks the variant; the plain calls above use NccButton's default
        // intent.
        item { NccButton("Annulla prenotazione", intent = NccActionIntent.DestructiveFilled) }
        item { NccSectionHeader("NccButton • secondary") }
        item { NccButton("Disegna area", intent = NccActionIntent.Secondary, leadingSymbol = NccGlyph.Pencil) }
        item { NccSectionHeader("NccButton • disabled") }
        // enabled = false together with full = false, so this one entry shows both the disabled
        // look and the non-full layout.
        item { NccButton("Componi prenotazione", leadingSymbol = NccGlyph.Plus, enabled = false, full = false) }
    }
}

// ──────────── Cards & Forms ────────────
@Preview
@Composable
private fun CardsAndFormsPreview() {
    // Each remembered value below backs exactly one control on this page and is changed only
    // through that control's callback.
    var toggle by remember { mutableStateOf(true) }
    var stepper by remember { mutableIntStateOf(15) }
    var date by remember { mutableStateOf("2027-03-15") }
    var bare by remember { mutableStateOf("Sorrento Car Service") }
    var field by remember { mutableStateOf("") }
    var accordion by remember { mutableStateOf(true) }
    CatalogPage {
        item { NccSectionHeader("NccAppHeader", first = true) }
        item { NccAppHeader() }
        item { NccSectionHeader("NccAppNavigationBar") }
        // selectedTabIndex is a constant and onTabSelected does nothing, so taps never move the
        // selection in this preview.
        item { NccAppNavigationBar(selectedTabIndex = 0, onTabSelected = {}, tabs = NccTravelTabs, fab = { NccFab(onClick = {}) }) }
        item { NccSectionHeader("NccCompactTopBar") }
        item { NccCompactTopBar("Lisbona", subtitle = "4 sta") }
        item { NccSectionHeader("NccBalanceTopBar") }
        // The amount goes through NccCurrency.format first, so the bar receives formatted text
        // rather than the Double.
        item { NccBalanceTopBar(balance = NccCurrency.format(128.50), onRecharge = {}) }
        item {
            NccGroup {
                item { NccRow(glyph = NccGlyph.Calendar, title = "Master luglio 2026", detail = "750 NCC · aperto") }
                item { NccRow(glyph = NccGlyph.Receipt, title = "Fonia QuiNCC", detail = "€ 11,99 / mese") }
                // The toggle reads and writes the same delegated var, so flipping it recomposes
                // the row with the new value.
                item { NccToggleRow("Attiva il radar", toggle, { toggle = it }) }
                // The bare text field is passed as the inline row's trailing content, and its
                // value is the remembered bare string.
                item { NccInlineFieldRow(NccIcons.Building, "Ragione sociale *") { NccBareTextField(bare, { bare = it }) } }
                item { NccRow(glyph = NccGlyph.Building, title = "Vendor OSM", detail = "≈ 0,8 km", onClick = {}, drill = true) }
            }
        }
        // Starts at 15, inside 5..60 and on the step grid 5, 10, 15…; onChange stores whatever
        // value the stepper reports.
        item { NccNumberStepper(value = stepper, onChange = { stepper = it }, range = 5..60, step = 5) }
        // The date is held as a year-month-day string, not as a date type, and is replaced whole
        // on each change.
        item { NccDateField(label = "Scadenza assicurazione", value = date, onChange = { date = it }) }
        item { NccSectionHeader("Dimensioni") }
        item { NccButton("sm", size = NccActionSize.Small) }
        item { NccSectionHeader("Layout") }
        item { NccButton("Prenota", full = false) }
        item { NccSearchField(placeholder = "Cerca località…", value = field, onChange = { field = it }) }
        item {
            // accordion starts true, so the card is open on first render; onToggle negates the
            // current value rather than taking one from the card.
            NccAccordionCard(
                expanded = accordion,
                onToggle = { accordion = !accordion },
                viewAll = {},
            ) {
                // The notes are the card's body content; the second one adds a time to its date
                // string.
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
        // onClick is a no-op, so drill = true only shows the drill-in styling here.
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
    // The header slot holds NccBalanceTopBar with the same formatted amount as the Cards & Forms
    // page, instead of the app header that CatalogPage would add.
    NccPage(header = { NccBalanceTopBar(balance = NccCurrency.format(128.50), onRecharge = {}) }) {
        item { NccSectionHeader("NccLiquidTabBar") }
        item { NccSectionHeader("NccCompactTopBar") }
        item { NccSectionHeader("NccBalanceTopBar") }
        item { NccSectionHeader("NccAppHeader") }
    }
}

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletons {
    internal val headerPreview: @Composable () -> Unit = { NccRootHeader("Catalogo kit", badge = "Anteprima") }
    internal val pillsRow: @Composable LazyItemScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pill pairs its label with a BkChipTone; only the first passes an icon.
            NccPill("Confermata", BkChipTone.Ok, icon = NccIcons.checkmarkCircleFill)
            NccPill("In attesa", BkChipTone.Amber)
            NccPill("Annullata", BkChipTone.Danger)
        }
    }
    /**
     * Arguments are positional: label, onClick (a no-op), then the NccButtonStyle that sets the
     * variant.
     */
    internal val confirmRideButton: @Composable LazyItemScope.() -> Unit =
        { NccButton("Conferma corsa", {}, NccButtonStyle.Navy, icon = NccIcons.checkmark) }
    internal val offerVehicleButton: @Composable LazyItemScope.() -> Unit =
        { NccButton("Offri veicolo", {}, NccButtonStyle.Azure) }
    internal val callClientButton: @Composable LazyItemScope.() -> Unit =
        { NccButton("Chiama il cliente", {}, NccButtonStyle.Outline, icon = NccIcons.phone) }
    internal val detailsButton: @Composable LazyItemScope.() -> Unit =
        { NccButton("Vedi dettagli", {}, NccButtonStyle.Text) }
    internal val cancelRideButton: @Composable LazyItemScope.() -> Unit =
        { NccButton("Annulla corsa", {}, NccButtonStyle.Destructive) }
    internal val unavailableButton: @Composable LazyItemScope.() -> Unit =
        { NccButton("Non disponibile", {}, NccButtonStyle.DestructiveOutline) }
    /**
     * loading = true shows the button in its busy state, with a no-op onClick.
     */
    internal val saveButton: @Composable LazyItemScope.() -> Unit =
        { NccButton("Salvataggio", {}, NccButtonStyle.Navy, loading = true) }
    internal val ledgerButtonsRow: @Composable LazyItemScope.() -> Unit = {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // NccSmallButton takes its own style enum, separate from NccButtonStyle.
            NccSmallButton("Salda", {}, NccSmallButtonStyle.Azure)
            NccSmallButton("Rifiuta", {}, NccSmallButtonStyle.DestructiveOutline)
            NccSmallButton("Accetta", {}, NccSmallButtonStyle.OkOutline)
        }
    }
    internal val edgeToEdgeScroll: @Composable LazyItemScope.() -> Unit = {
        NccEdgeToEdgeScroll {
            // forEachIndexed gives each label its position, and only index 0 ("Bacheca (4)") is
            // passed selected = true.
            listOf("Bacheca (4)", "Le mie", "Scadute", "Ritirate", "Tutte").forEachIndexed { index, label ->
                item { NccFilterChip(label, selected = index == 0, onClick = {}) }
            }
        }
    }
    /**
     * canPrevious is true and canNext is false, and both navigation callbacks are no-ops.
     */
    internal val pagerCard: @Composable LazyItemScope.() -> Unit =
        { NccPagerCard("2026", "412 servizi nell'anno", canPrevious = true, canNext = false, {}, {}) }
    internal val cardSectionTitle: @Composable LazyItemScope.() -> Unit = { NccSectionTitle("Card") }
    internal val simpleCard: @Composable LazyItemScope.() -> Unit =
        { NccCard { NccText("Card semplice") } }
    /**
     * The tint argument sets the card variant; simpleCard above uses the default.
     */
    internal val waitingCard: @Composable LazyItemScope.() -> Unit =
        { NccCard(tint = NccCardTint.Amber) { NccText("In attesa di conferma") } }
    internal val infoGroup: @Composable LazyItemScope.() -> Unit = {
        NccGroup {
            // emphasized is set on the first two rows and not on the third, and only the second
            // and third pass a value.
            item { NccInfoRow(NccIcons.person, BkColor.azure, "Dati personali", emphasized = true) }
            item { NccInfoRow(NccIcons.eurosign, BkColor.ok, "IBAN", value = "IT60 … 1234", emphasized = true) }
            item { NccInfoRow(NccIcons.bell, BkColor.amber, "Notifiche", value = "Attive") }
        }
    }
    internal val amberNotice: @Composable LazyItemScope.() -> Unit =
        { NccNotice(NccNoticeTone.Amber, icon = NccIcons.clock, text = "La gara chiude fra 12 minuti") }
    internal val netAmountHero: @Composable LazyItemScope.() -> Unit = {
        NccAmountHero("Netto per te", "€ 128", tone = NccAmountTone.Ok, size = NccAmountSize.XL, caption = "Totale € 160")
    }
    internal val modulesTitle: @Composable LazyItemScope.() -> Unit = { NccSectionTitle("Moduli") }
    internal val termsCard: @Composable LazyItemScope.() -> Unit =
        { NccCard { NccCardLabel("Termini di servizio", color = BkColor.ink, required = true) } }
    internal val checkedRow: @Composable () -> Unit = { NccCheckboxRow("Costiera Amalfitana", true, {}) }
    internal val napoliRow: @Composable () -> Unit = { NccCheckboxRow("Napoli", false, {}) }
    /**
     * The value is null, i.e. no date chosen; the Inline style carries the icon, the accent colour
     * and a null third argument.
     */
    internal val dateFieldRow: @Composable () -> Unit = {
        NccDateField("Scadenza", null, {}, style = NccDateFieldStyle.Inline(NccIcons.calendar, BkColor.amber, null))
    }
    internal val plateField: @Composable LazyItemScope.() -> Unit = {
        NccTextField("Targa", "", {}, placeholder = "AB123CD", icon = NccIcons.carSide)
    }
    internal val nameField: @Composable LazyItemScope.() -> Unit = {
        NccInsetField("Nome", icon = NccIcons.person) { NccText("John Smith") }
    }
    internal val pickerField: @Composable LazyItemScope.() -> Unit =
        { NccPickerField("Veicolo", "Minivan") { NccText("Berlina", Modifier.padding(16.dp)) } }
    internal val stepper: @Composable LazyItemScope.() -> Unit =
        { NccStepper(listOf("Account", "Azienda", "Veicolo", "Fine"), 1) }
    internal val accordionTitle: @Composable RowScope.() -> Unit = { NccText("Campania") }
    internal val accordionChips: @Composable ColumnScope.() -> Unit = {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            NccPriceChip("Berlina", "€120")
            // A null price comes with a note and with the selected and muted flags, beside the
            // priced chip before it.
            NccPriceChip("Minivan", null, note = "da prezzare", selected = true, muted = true)
            // Shows the partial state of the check mark, next to the checked and unchecked rows
            // elsewhere.
            NccCheckboxMark(NccCheckState.Partial)
        }
    }
    internal val emptyState: @Composable LazyItemScope.() -> Unit =
        { NccEmptyState(NccIcons.tray, "Nessuna richiesta", body = "Le nuove gare arrivano qui.") }
    internal val errorState: @Composable LazyItemScope.() -> Unit =
        { NccErrorState("Impossibile caricare", "Controlla la connessione.", {}) }
    internal val metricCorse: @Composable () -> Unit = { NccMetricTile(NccIcons.carSide, "Corse", "14") }
    internal val metricMedia: @Composable () -> Unit = { NccMetricTile(NccIcons.eurosign, "Media", "131 €") }
    /**
     * The amber background is paired with NccColor.amberText for the text drawn on it.
     */
    internal val metricSuspended: @Composable () -> Unit =
        { NccMetricTile(NccIcons.clock, "Sospesi", "420 €", background = BkColor.amber, textColor = NccColor.amberText) }
    /**
     * The strip builds its three tiles inline with the same arguments as the three metric vals
     * above, through the strip's own item builder.
     */
    internal val metricStrip: @Composable LazyItemScope.() -> Unit = {
        NccMetricStrip {
            item { NccMetricTile(NccIcons.carSide, "Corse", "14") }
            item { NccMetricTile(NccIcons.eurosign, "Media", "131 €") }
            item { NccMetricTile(NccIcons.clock, "Sospesi", "420 €", background = BkColor.amber, textColor = NccColor.amberText) }
        }
    }
    internal val counterRow: @Composable LazyItemScope.() -> Unit = {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Modifier.weight(1f) on both tiles splits the row's width equally once the 12.dp gap
            // is taken out; weight is only reachable because Row provides RowScope.
            NccCounterTile("Chiuse", "42", Modifier.weight(1f))
            NccCounterTile("Aggiudicate", "31", Modifier.weight(1f), NccCardTint.Green, NccColor.okInk)
        }
    }
    internal val listRowMercedes: @Composable () -> Unit =
        { NccListRow(NccLeading.Tile(NccIcons.carSide, BkColor.azure), "Mercedes Classe V", subtitle = "AB123CD · 7 posti", highlighted = true) }
    internal val listRowAvatar: @Composable () -> Unit =
        { NccListRow(NccLeading.Avatar("Mario Rossi"), "Mario Rossi", subtitle = "Autista", trailing = { NccSupplierPill("Diretto") }) }
    internal val factRowPickup: @Composable () -> Unit =
        { NccFactRow(NccIcons.mappin, "Pickup", "Aeroporto di Napoli Capodichino") }
    internal val personRow: @Composable () -> Unit = {
        NccPersonRow("John Smith", "Cliente") {
            // Modifier.weight needs a RowScope or ColumnScope receiver, so NccPersonRow's content
            // lambda must provide one; the two buttons get equal shares.
            NccContactButton("Chiama", NccIcons.phone, BkColor.azure, {}, Modifier.weight(1f))
            NccContactButton("WhatsApp", NccIcons.bubbleLeft, BkColor.ok, {}, Modifier.weight(1f))
        }
    }
    /**
     * personRow is a () -> Unit, so it can be passed as item(content = ...), which expects the same
     * type. The other rows are written inline.
     */
    internal val listGroup: @Composable LazyItemScope.() -> Unit = {
        NccGroup {
            item { NccListRow(NccLeading.Tile(NccIcons.carSide, BkColor.azure), "Mercedes Classe V", subtitle = "AB123CD · 7 posti", highlighted = true) }
            item { NccListRow(NccLeading.Avatar("Mario Rossi"), "Mario Rossi", subtitle = "Autista", trailing = { NccSupplierPill("Diretto") }) }
            item { NccFactRow(NccIcons.mappin, "Pickup", "Aeroporto di Napoli Capodichino") }
            item(content = personRow)
        }
    }
    internal val detailRowWhen: @Composable LazyItemScope.() -> Unit =
        { NccDetailRow(NccIcons.clock, BkColor.azure, "Quando", "Ven 9 ott, 07:30") }
    /**
     * Typed LazyItemScope.(Int) -> Unit to match the itemContent parameter of items(count), which
     * passes each index in turn.
     */
    internal val filterChipItem: @Composable LazyItemScope.(Int) -> Unit =
        { i -> NccFilterChip("Filtro $i", selected = i == 0, onClick = {}) }
    /**
     * items(3, itemContent = filterChipItem) yields "Filtro 0", "Filtro 1" and "Filtro 2", and
     * only index 0 is selected.
     */
    internal val responsiveCardList: @Composable ColumnScope.() -> Unit = {
        NccListRow(leading = NccLeading.Photo("https://media.example/cover.jpg", NccIcons.carSide), title = "Mercedes Classe V", subtitle = "AB123CD")
        NccEdgeToEdgeScroll { items(3, itemContent = filterChipItem) }
    }
    internal val metricTileItem: @Composable () -> Unit = { NccMetricTile(NccIcons.carSide, "Corse", "14") }
    /**
     * scrollable = false with a single tile passed by reference through item(content = ...).
     */
    internal val metricStripCard: @Composable ColumnScope.() -> Unit = { NccMetricStrip(scrollable = false) { item(content = metricTileItem) } }
    /**
     * A fixed testTag string; anything that looks the field up by that tag depends on it staying
     * the same.
     */
    internal val dateFieldCard: @Composable ColumnScope.() -> Unit = {
        NccDateField("Scadenza", "2027-03-15", {}, testTag = "catalog-date")
    }
    /**
     * The responsive card takes three ColumnScope slots, so the lambdas above are typed
     * ColumnScope to fit them.
     */
    internal val responsiveCardItem: @Composable LazyItemScope.() -> Unit = {
        NccResponsiveCard(primary = responsiveCardList, secondary = metricStripCard, footer = dateFieldCard)
    }
    internal val routeText: @Composable ColumnScope.() -> Unit = { NccText("Napoli Aeroporto → Amalfi") }
    internal val amountHeroCard: @Composable ColumnScope.() -> Unit = { NccAmountHero("Netto per te", "€ 128") }
    internal val acceptButtonCard: @Composable ColumnScope.() -> Unit = { NccButton("Accetta", {}, NccButtonStyle.Navy) }
    /**
     * The same three-slot card again, this time filled with a route line, an amount and a button.
     */
    internal val responsiveCardRoute: @Composable LazyItemScope.() -> Unit =
        { NccResponsiveCard(primary = routeText, secondary = amountHeroCard, footer = acceptButtonCard) }
    internal val servicesTitle: @Composable LazyItemScope.() -> Unit = { NccSectionTitle("Servizi") }
    /**
     * sampleService() with defaults: a confirmed service with a supplier set, vendorQuote 160.0
     * and netToKeys 128.0, the same figures netAmountHero shows as text.
     */
    internal val serviceRowBlue: @Composable () -> Unit = { NccServiceRow(sampleService(), label = "Azzurra Viaggi") }
    /**
     * The accent colour comes from NccServiceRules.accent applied to the same default fixture the
     * row shows, so changing sampleService's defaults can change both. Each sampleService() call
     * builds a new ServiceCard.
     */
    internal val timelineRowBlue: @Composable LazyItemScope.() -> Unit =
        {
            NccTimelineRow(
                time = "07:30",
                color = NccServiceRules.accent(sampleService()),
                spacing = 12.dp,
            ) { NccServiceRow(sampleService(), label = "Azzurra Viaggi") }
        }
    /**
     * The direct case clears all three supplier fields together: supplierId and supplierName to
     * null and netToKeys to 0.0.
     */
    internal val serviceRowDirect: @Composable () -> Unit =
        { NccServiceRow(sampleService(supplierId = null, netToKeys = 0.0, supplierName = null), label = "Diretto", density = NccServiceDensity.Full) }
    /**
     * Same direct fixture as serviceRowDirect, with a fixed danger colour, isHighlighted = false
     * and last = true.
     */
    internal val timelineRow0900: @Composable LazyItemScope.() -> Unit =
        { NccTimelineRow("09:00", BkColor.danger, isHighlighted = false, last = true) { NccServiceRow(sampleService(supplierId = null, netToKeys = 0.0, supplierName = null), label = "Diretto", density = NccServiceDensity.Full) } }
    /**
     * Only status changes from the default "confirmed", and Compact density is combined with an
     * explicit dateLabel.
     */
    internal val serviceRowCollected: @Composable LazyItemScope.() -> Unit =
        { NccServiceRow(sampleService(status = "collected"), density = NccServiceDensity.Compact, dateLabel = "9 ott · 07:30") }
    /**
     * "cancelled" status shown at Wide density, so the catalog has rows at Full, Compact and Wide.
     */
    internal val serviceRowCancelled: @Composable LazyItemScope.() -> Unit =
        { NccServiceRow(sampleService(status = "cancelled"), label = "Riviera Transfer", density = NccServiceDensity.Wide) }
    /**
     * An 8.dp full-width gap with no content.
     */
    internal val spacerBlock: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.fillMaxWidth().height(8.dp)) }
    internal val pushHeader: @Composable () -> Unit =
        { NccPushHeader("Amalfi - Napoli", {}, subtitle = "Corsa BK-1042", trailing = "Domani, 09:30") }
    internal val brandDefault: @Composable LazyItemScope.() -> Unit = { NccBrand() }
    /**
     * Shows the horizontal layout at an explicit 40.dp height, next to the default brand above.
     */
    internal val brandHorizontal: @Composable LazyItemScope.() -> Unit =
        { NccBrand(layout = NccBrand.Layout.Horizontal, height = 40.dp) }
    /**
     * Hero is reached through NccBrand and takes its own size and title size (a Float, not a dp
     * value).
     */
    internal val brandHero: @Composable LazyItemScope.() -> Unit = { NccBrand.Hero(size = 120.dp, titleSize = 30f) }
    internal val cardLeft: @Composable ColumnScope.() -> Unit = { NccCard { NccText("Sinistra") } }
    internal val cardRight: @Composable ColumnScope.() -> Unit = { NccCard { NccText("Destra") } }
    /**
     * Both panes are ColumnScope lambdas wrapping a single card each, passed by reference as left
     * and right.
     */
    internal val twoPaneItem: @Composable LazyItemScope.() -> Unit = { NccTwoPane(left = cardLeft, right = cardRight) }
}
