/*
 * Builds a Compose form that creates or edits an external service made of one or more legs,
 * keeping every input in remembered state and sending the result through NccApi. On first
 * composition it loads drivers, vehicles, suppliers, routes and operator clients, and the routes
 * feed both the leg pickers and the slug-to-name map used when saving. Each leg is a LegDraft
 * edited by LegEditor, which hands back a changed copy that replaces the entry in the legs list.
 * Saving validates with legError, converts drafts with toTransferLeg and legAmount, calls the
 * single, update or batch endpoint, then bumps NccDataRefresh and calls onBack.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.ClientRow
import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.data.ExtServiceBatchBody
import it.selvitro.ncc.data.ExtServiceBody
import it.selvitro.ncc.data.ExtServiceTransferLeg
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.NccDataRefresh
import it.selvitro.ncc.data.RoutesResponse
import it.selvitro.ncc.data.SupplierCard
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.data.extService
import it.selvitro.ncc.data.operatorClients
import it.selvitro.ncc.data.updateExtService
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccCardLabel
import it.selvitro.ncc.design.NccCheckboxRow
import it.selvitro.ncc.design.NccDateField
import it.selvitro.ncc.design.NccDates
import it.selvitro.ncc.design.NccFilterChip
import it.selvitro.ncc.design.NccFlowRow
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccNumberStepper
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPickerField
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.NccTextField
import it.selvitro.ncc.design.NccToggleRow
import it.selvitro.ncc.design.nccTextStyle

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Nuovo servizio esterno: fonte (e fornitore), una o più tratte, passeggeri, vettura, autista,
 * ospite e note. Una tratta va con createExtService, più tratte con createExtServices; con
 * [editId] il modulo, riempito da [prefill], salva il servizio esistente.
 */
@Composable
fun AddServiceScreen(
    api: NccApi,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    prefill: AddServicePrefill? = null,
    editId: String? = null,
) {
    StatusBarIcons(dark = false)
    val scope = rememberCoroutineScope()
    // remember has no key, so prefill only seeds the first value; a later prefill passed to the
    // same composition does not reset the form.
    var source by remember { mutableStateOf(prefill?.source ?: AddServiceSource.Direct) }
    var supplierId by remember { mutableStateOf(prefill?.supplierId) }
    // The list starts with one draft: the prefilled leg, or id 1 dated today in NccDates.zone at
    // 09:00. It is never emptied, because removal is offered only while more than one leg exists,
    // so save can rely on transfers.first().
    val legs = remember { mutableStateListOf(prefill?.leg ?: LegDraft(1L, LocalDate.now(NccDates.zone), LocalTime.of(9, 0))) }
    var pax by remember { mutableStateOf(prefill?.pax ?: 1) }
    var vehicleId by remember { mutableStateOf(prefill?.vehicleId) }
    var driverId by remember { mutableStateOf(prefill?.driverId) }
    var notes by remember { mutableStateOf(prefill?.notes.orEmpty()) }
    var guestName by remember { mutableStateOf(prefill?.guestName.orEmpty()) }
    var guestPhone by remember { mutableStateOf(prefill?.guestPhone.orEmpty()) }
    var guestEmail by remember { mutableStateOf(prefill?.guestEmail.orEmpty()) }
    var luggage by remember { mutableStateOf(prefill?.luggage.orEmpty()) }
    var childSeat by remember { mutableStateOf(prefill?.childSeat ?: false) }
    // These lists start empty, so their chips appear only after loading, and a failed load simply
    // leaves them empty.
    var drivers by remember { mutableStateOf<List<DriverCard>>(emptyList()) }
    var vehicles by remember { mutableStateOf<List<VehicleCard>>(emptyList()) }
    var suppliers by remember { mutableStateOf<List<SupplierCard>>(emptyList()) }
    var routes by remember { mutableStateOf<RoutesResponse?>(null) }
    var clients by remember { mutableStateOf<List<ClientRow>>(emptyList()) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the loads run once while the screen stays in composition, one after
    // another; each waits for the previous one, and leaving the screen cancels the rest.
    LaunchedEffect(Unit) {
        drivers = loadDrivers(api).getOrDefault(emptyList())
        vehicles = loadVehicles(api).getOrDefault(emptyList())
        suppliers = loadSuppliers(api)
        routes = loadRoutes(api)
        clients = loadOperatorClients(api)
    }

    // Validation runs synchronously before any request. The missing-supplier check comes first,
    // then only the first problem found among the legs is shown.
    fun save() {
        val problem = if (source == AddServiceSource.Supplier && supplierId == null) "Scegli il fornitore."
        else legs.firstNotNullOfOrNull { legError(it) }
        if (problem != null) { error = problem; return }
        // If routes failed to load, this map is empty and toTransferLeg sends the raw slug instead
        // of the location name.
        val names = routes?.locations.orEmpty().associate { it.slug to it.name }
        // Runs only after every leg passed legError, so each price parses and the 0.0 fallback
        // inside toTransferLeg is not reached; times go out as HH:mm.
        val transfers = legs.map { it.toTransferLeg(names) }
        val src = sourceWire(source)
        // A supplier chosen before switching to another source stays in state but is sent as null.
        val sup = supplierId.takeIf { source == AddServiceSource.Supplier }
        // Trims the text and turns a blank field into null, so untouched optional fields go out as
        // null rather than "".
        fun opt(v: String) = v.trim().ifEmpty { null }
        scope.launch {
            // saving also disables the save button, so a second tap cannot start another request
            // while this one runs.
            saving = true; error = null
            try {
                // Example: a new service with 1 leg calls createExtService only; a new one with 3
                // legs skips this branch and sends all 3 as a batch; an edit with 3 legs updates
                // the existing service with leg 1 and then batch-creates legs 2 and 3.
                if (transfers.size == 1 || editId != null) {
                    val t = transfers.first()
                    val body = ExtServiceBody(
                        t.date, t.time, t.from, t.to, pax, vehicleId, driverId, t.price, t.balanceAmount, src, sup,
                        opt(notes), opt(guestName), opt(guestPhone), opt(guestEmail),
                        flightNumber = t.flightNumber, luggage = opt(luggage), childSeat = childSeat,
                    )
                    // In edit mode this makes two calls; if fetching the existing service throws,
                    // no update is sent and the message is shown.
                    if (editId == null) api.createExtService(body)
                    else {
                        // The form has no address fields: the saved ones are kept.
                        val old = api.extService(editId).service
                        // pickupAddress and dropoffAddress are overwritten from the fetched
                        // service because the body built here carries none from the form.
                        api.updateExtService(editId, body.copy(pickupAddress = old.pickupAddress, dropoffAddress = old.dropoffAddress))
                    }
                }
                // If this batch fails after an edit's update succeeded, that update stays saved
                // and the screen remains open showing the error.
                if (transfers.size > 1) {
                    api.createExtServices(
                        ExtServiceBatchBody(
                            if (editId == null) transfers else transfers.drop(1), pax, vehicleId, driverId, src, sup, opt(notes), opt(guestName), opt(guestPhone),
                            opt(guestEmail), opt(luggage), childSeat,
                        ),
                    )
                }
                // Reached only when every request succeeded; the refresh signal comes before
                // closing the screen.
                NccDataRefresh.bump()
                onBack()
            } catch (e: CancellationException) {
                // Rethrown so that leaving the screen while saving is not shown as an error; on
                // the JVM the coroutines CancellationException is a typealias of this class.
                throw e
            } catch (e: Exception) {
                error = e.message ?: "Errore di rete."
            } finally {
                // Runs on success too, after onBack, and on failure it re-enables the button so
                // the user can retry.
                saving = false
            }
        }
    }

    NccPage(
        contentPadding = contentPadding,
        header = { NccPushHeader(if (editId == null) "Nuovo servizio" else "Modifica servizio", onBack) },
        footer = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                error?.let { NccText(it, style = nccTextStyle(13f, FontWeight.SemiBold, BkColor.danger)) }
                // The label counts legs, e.g. 3 legs gives "Salva 3 servizi"; in edit mode that
                // means one update plus two new services.
                NccButton(
                    if (legs.size > 1) "Salva ${legs.size} servizi" else "Salva servizio",
                    { save() }, NccButtonStyle.Navy, isLoading = saving, enabled = !saving, testTag = "add-service-save",
                )
            }
        },
    ) {
        item(key = "source") {
            NccCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    NccCardLabel("Fonte")
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One chip per source entry, sharing the row width equally through
                        // weight(1f).
                        AddServiceSource.entries.forEach { s ->
                            NccFilterChip(sourceLabel(s), source == s, { source = s }, Modifier.weight(1f))
                        }
                    }
                    // Supplier chips show only for the Supplier source; tapping the selected
                    // supplier again keeps it selected, unlike the vehicle and driver chips.
                    if (source == AddServiceSource.Supplier) {
                        NccFlowRow(horizontalSpacing = 8.dp) {
                            suppliers.forEach { s -> NccFilterChip(s.name, supplierId == s.id, { supplierId = s.id }) }
                        }
                    }
                }
            }
        }
        // Items are keyed by leg.id, so removing a middle leg keeps the other editors' remembered
        // time text. The index is the current position, so titles renumber.
        legs.forEachIndexed { index, leg ->
            item(key = "leg-${leg.id}") {
                LegEditor(
                    index, leg, routes,
                    onChange = { legs[index] = it },
                    onRemove = if (legs.size > 1) ({ legs.removeAt(index) }) else null,
                )
            }
        }
        item(key = "add-leg") {
            NccButton("Aggiungi tratta", {
                // The new leg starts as the return of the last one.
                val last = legs.last()
                // Example: last leg id 2 from A to B gives a new leg id 3 from B to A, flight
                // cleared, marked as return. Date, time, price, amount to collect and the
                // off-listino flag are copied. Taking max + 1 keeps ids unique even after
                // removals.
                legs += last.copy(
                    id = legs.maxOf { it.id } + 1, selectedFromSlug = last.selectedToSlug, selectedToSlug = last.selectedFromSlug,
                    fromText = last.toText, toText = last.fromText, flightNumber = "", isReturn = true,
                )
            }, NccButtonStyle.Outline, icon = NccIcons.plus, testTag = "add-service-leg")
        }
        item(key = "ride") {
            NccCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    NccCardLabel("Passeggeri")
                    // Passenger count is held between 1 and 60 by the stepper.
                    NccNumberStepper(pax, { pax = it }, range = 1..60)
                    NccCardLabel("Vettura")
                    NccFlowRow(horizontalSpacing = 8.dp) {
                        // Tapping the selected vehicle clears it to null, so a service may be
                        // saved with no vehicle; drivers below behave the same.
                        vehicles.forEach { v ->
                            NccFilterChip(v.name, vehicleId == v.id, { vehicleId = if (vehicleId == v.id) null else v.id })
                        }
                    }
                    NccCardLabel("Autista")
                    NccFlowRow(horizontalSpacing = 8.dp) {
                        drivers.forEach { d ->
                            NccFilterChip(d.name, driverId == d.id, { driverId = if (driverId == d.id) null else d.id })
                        }
                    }
                }
            }
        }
        item(key = "guest") {
            NccCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    NccCardLabel("Ospite")
                    // A client of the operator fills the guest's details.
                    NccFlowRow(horizontalSpacing = 8.dp) {
                        // A chip counts as selected only while guestName equals the client's name
                        // exactly, so editing the name deselects it. Picking a client without
                        // phone or email blanks those fields.
                        clients.forEach { c ->
                            NccFilterChip(c.name, guestName == c.name, {
                                guestName = c.name; guestPhone = c.phone.orEmpty(); guestEmail = c.email.orEmpty()
                            })
                        }
                    }
                    NccTextField("Nome", guestName, { guestName = it }, testTag = "add-service-guest")
                    NccTextField("Telefono", guestPhone, { guestPhone = it },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    NccTextField("E-mail", guestEmail, { guestEmail = it },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                    NccTextField("Bagagli", luggage, { luggage = it }, placeholder = "es. 2 valigie")
                    NccCheckboxRow("Seggiolino bambini", childSeat, { childSeat = it })
                    NccTextField("Note", notes, { notes = it }, testTag = "add-service-notes")
                }
            }
        }
    }
}

/**
 * Has no state of its own except the typed time text. Every edit calls onChange with a modified
 * copy of leg, and the caller stores it.
 */
@Composable
private fun LegEditor(
    index: Int,
    leg: LegDraft,
    routes: RoutesResponse?,
    onChange: (LegDraft) -> Unit,
    onRemove: (() -> Unit)?,
) {
    val locations = routes?.locations.orEmpty()
    // Holds the raw typed text so partial input such as "9:" stays visible while leg.time keeps
    // the last valid value. It is keyed by leg.id, so a different leg moved into this slot starts
    // fresh.
    var timeText by remember(leg.id) { mutableStateOf("%02d:%02d".format(leg.time.hour, leg.time.minute)) }
    // Picking both ends of a listed route fills an empty price from the listino (sedan).
    fun pick(from: String?, to: String?) {
        // Needs an exact from/to slug match; the route's sedan price fills priceText only while it
        // is blank. Whole amounts drop the decimals: 80.0 becomes "80" and 80.5 stays "80.5". With
        // no match the blank is replaced by "".
        val listed = routes?.routes?.firstOrNull { it.fromSlug == from && it.toSlug == to }?.sedan
        onChange(leg.copy(selectedFromSlug = from, selectedToSlug = to,
            priceText = leg.priceText.ifBlank { listed?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }.orEmpty() }))
    }
    NccCard {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                NccCardLabel(if (leg.isReturn) "Tratta ${index + 1} · ritorno" else "Tratta ${index + 1}")
                onRemove?.let { NccButton("Rimuovi", it, NccButtonStyle.Text) }
            }
            // Text NccDates.parse rejects is ignored, and the field keeps showing leg.date in ISO
            // form.
            NccDateField("Data", leg.date.toString(), { v -> NccDates.parse(v)?.let { onChange(leg.copy(date = it)) } })
            NccTextField("Ora", timeText, { v ->
                timeText = v
                // Dots become colons, so "9.30" becomes "9:30". ISO parsing needs "09:30", so the
                // H:mm pattern covers single-digit hours. Text that parses neither way leaves
                // leg.time unchanged, and save uses that last valid time without an error.
                val t = v.trim().replace('.', ':')
                runCatching { LocalTime.parse(t) }.recoverCatching { LocalTime.parse(t, DateTimeFormatter.ofPattern("H:mm")) }
                    .getOrNull()?.let { onChange(leg.copy(time = it)) }
            }, placeholder = "HH:MM", testTag = "leg-time-$index")
            // Toggling keeps both the slugs and the free text in the draft; only the active pair
            // is validated and sent.
            NccToggleRow("Fuori listino", leg.isOffListino, { onChange(leg.copy(isOffListino = it)) })
            if (leg.isOffListino) {
                NccTextField("Da", leg.fromText, { onChange(leg.copy(fromText = it)) }, testTag = "leg-from-$index")
                NccTextField("A", leg.toText, { onChange(leg.copy(toText = it)) }, testTag = "leg-to-$index")
            } else {
                // Shows the prompt whenever the selected slug is not among the loaded locations,
                // for example when routes failed to load.
                NccPickerField("Da", locations.firstOrNull { it.slug == leg.selectedFromSlug }?.name ?: "Scegli partenza") { dismiss ->
                    locations.forEach { l ->
                        DropdownMenuItem(text = { NccText(l.name) }, onClick = { pick(l.slug, leg.selectedToSlug); dismiss() })
                    }
                }
                NccPickerField("A", locations.firstOrNull { it.slug == leg.selectedToSlug }?.name ?: "Scegli arrivo") { dismiss ->
                    locations.forEach { l ->
                        DropdownMenuItem(text = { NccText(l.name) }, onClick = { pick(leg.selectedFromSlug, l.slug); dismiss() })
                    }
                }
            }
            // Uppercased as typed; toTransferLeg trims it and sends null when it is empty.
            NccTextField("Volo", leg.flightNumber, { onChange(leg.copy(flightNumber = it.uppercase())) }, placeholder = "es. AZ1281")
            NccTextField("Prezzo €", leg.priceText, { onChange(leg.copy(priceText = it)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), testTag = "leg-price-$index")
            NccTextField("Da incassare €", leg.toCollectText, { onChange(leg.copy(toCollectText = it)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), testTag = "leg-collect-$index")
            // Here the flag only changes the card title to add "· ritorno".
            NccCheckboxRow("Ritorno", leg.isReturn, { onChange(leg.copy(isReturn = it)) })
        }
    }
}

/**
 * An exhaustive when over the three sources, so a new AddServiceSource entry needs a branch here
 * and in sourceWire.
 */
private fun sourceLabel(s: AddServiceSource): String = when (s) {
    AddServiceSource.SelviTro -> "SelviTro"
    AddServiceSource.Direct -> "Diretto"
    AddServiceSource.Supplier -> "Fornitore"
}

/** Valore di `source` sul filo: "bk" per l'agenzia, come in [it.selvitro.core.model.ServiceCard.source]. */
private fun sourceWire(s: AddServiceSource): String = when (s) {
    AddServiceSource.SelviTro -> "bk"
    AddServiceSource.Direct -> "direct"
    AddServiceSource.Supplier -> "supplier"
}

/** Importo digitato ("80", "80,50", "80.5"); null se vuoto o non valido. */
internal fun legAmount(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it >= 0.0 }

/** Primo problema di una tratta, o null se si può inviare. */
internal fun legError(leg: LegDraft): String? = when {
    // Checks run in order and the first match wins, so a leg missing both ends and the price
    // reports only the missing ends.
    leg.isOffListino && (leg.fromText.isBlank() || leg.toText.isBlank()) -> "Indica partenza e arrivo."
    !leg.isOffListino && (leg.selectedFromSlug == null || leg.selectedToSlug == null) -> "Scegli partenza e arrivo dal listino."
    // legAmount turns "80,50" into 80.5 and rejects "-5" and blank text, so a price is required
    // while the amount to collect may be left blank.
    legAmount(leg.priceText) == null -> "Prezzo non valido."
    leg.toCollectText.isNotBlank() && legAmount(leg.toCollectText) == null -> "Importo da incassare non valido."
    else -> null
}

/** La tratta come va al backend; [names] dà il nome di ogni località del listino. */
internal fun LegDraft.toTransferLeg(names: Map<String, String>): ExtServiceTransferLeg = ExtServiceTransferLeg(
    date = date.toString(),
    time = "%02d:%02d".format(time.hour, time.minute),
    from = if (isOffListino) fromText.trim() else selectedFromSlug?.let { names[it] ?: it }.orEmpty(),
    to = if (isOffListino) toText.trim() else selectedToSlug?.let { names[it] ?: it }.orEmpty(),
    price = legAmount(priceText) ?: 0.0,
    balanceAmount = legAmount(toCollectText),
    flightNumber = flightNumber.trim().ifEmpty { null },
)

/**
 * Any failure, including cancellation, gives an empty list rather than an exception.
 */
private suspend fun loadSuppliers(api: NccApi): List<SupplierCard> =
    runCatching { api.suppliers().suppliers }.getOrDefault(emptyList())

/** Loads the routes; any failure yields null. */
private suspend fun loadRoutes(api: NccApi): RoutesResponse? =
    runCatching { api.routes() }.getOrNull()

/**
 * Loads the operator's clients, leaving out archived ones.
 *
 * Best-effort: any failure returns an empty list rather than throwing.
 */
private suspend fun loadOperatorClients(api: NccApi): List<ClientRow> = runCatching {
    // The archived filter sits inside runCatching, so a failure anywhere, fetch or filter, yields
    // an empty list, never a partial one.
    api.operatorClients().clients.filter { !it.archived }
}.getOrElse { emptyList() }
