/*
 * Shows one service and runs its operator actions. The ride lives in a local state seeded from the
 * passed card and refreshed by reloadLive from that day's services list: on every live token, on a
 * timer, and after each action. A shared NccLiveGeneration drops stale answers. Flight or train
 * status is fetched separately and carried over each reload. Actions run through act, or through
 * toggleContatto for the contact switch, and success bumps NccDataRefresh so other screens reload.
 * Sheets are picked by a string key, while the live map or the edit form replace the whole screen
 * while they are open.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Luggage
import androidx.compose.material.icons.outlined.StickyNote2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.FlightStatusBadge
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.core.design.TrainStatusBadge
import it.selvitro.core.maps.ServiceRouteMap
import it.selvitro.core.model.ServiceCard
import it.selvitro.core.model.noShowBlockReason
import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.data.ExtServiceDetail
import it.selvitro.ncc.data.MarketPublishBody
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.NccDataRefresh
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.data.deleteExtService
import it.selvitro.ncc.data.extService
import it.selvitro.ncc.data.flightStatus
import it.selvitro.ncc.data.trainStatus
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccCardLabel
import it.selvitro.ncc.design.NccChildSeatPill
import it.selvitro.ncc.design.NccContactButton
import it.selvitro.ncc.design.NccDates
import it.selvitro.ncc.design.NccDetailRow
import it.selvitro.ncc.design.NccFactRow
import it.selvitro.ncc.design.NccFilterChip
import it.selvitro.ncc.design.NccFlowRow
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLiveGeneration
import it.selvitro.ncc.design.NccLiveRules
import it.selvitro.ncc.design.NccLiveTrack
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccPills
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccServiceRules
import it.selvitro.ncc.design.NccSheetScaffold
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.NccTextField
import it.selvitro.ncc.design.NccToggleRow
import it.selvitro.ncc.design.nccTextStyle
import it.selvitro.ncc.logic.LateMinutes

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Dettaglio di un servizio: orari, percorso con mappa, ospite, volo/treno, prezzo e saldo, note, e
 * le azioni (stato corsa, ritardo, cliente contattato, incasso, assegnazione, modifica dei servizi
 * esterni). I dati live si ricaricano a ogni segnale live e ogni [NccLiveRules.REFRESH_MS].
 */
@Composable
fun ServiceDetailScreen(
    service: ServiceCard,
    api: NccApi,
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(),
) {
    StatusBarIcons(dark = false)
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // remember has no key, so later values of service are not read; every update after the first
    // composition goes through ride.
    val ride = remember { mutableStateOf(service) }
    // The clock the live track is drawn against. reloadLive stamps it on every attempt, even a
    // skipped one, so the timer keeps the track moving.
    val liveNow = remember { mutableStateOf(Instant.now()) }
    // One generation is shared by every reload path, so only the most recently started fetch may
    // write ride.
    val generation = remember { NccLiveGeneration() }
    // Kept apart from ride so the switch can flip at once and roll back if the save fails.
    val contattatoOra = remember { mutableStateOf(service.contattato == true) }
    val salvandoContatto = remember { mutableStateOf(false) }
    // Remembered once, so the same callback object is passed to the toggle row on every
    // composition.
    val onContatto = remember { ContattoToggle(scope, contattatoOra, salvandoContatto, api, ride) }
    var busy by remember { mutableStateOf(false) }
    // The flag selects the colour: true shows the message as an error.
    var feedback by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var sheet by remember { mutableStateOf<String?>(null) } // "late", "collect", "assign", "market", "delete"
    var liveKind by remember { mutableStateOf<LiveVehicleKind?>(null) }
    var edit by remember { mutableStateOf<AddServicePrefill?>(null) }
    val s = ride.value

    // Each liveToken value reloads without force, so closed rides and rides on other days are not
    // refetched.
    LaunchedEffect(Unit) { NccDataRefresh.liveToken.collect(LiveReloadCollector(generation, liveNow, ride, api)) }
    LaunchedEffect(Unit) {
        // Polls for as long as the screen is composed; the effect is cancelled when the screen
        // leaves composition.
        while (true) {
            delay(NccLiveRules.REFRESH_MS)
            reloadLiveDefault(generation, liveNow, ride, api)
        }
    }
    // Stato del volo o del treno; un errore lascia i dati della carta.
    LaunchedEffect(s.id) {
        // Keyed on the ride id, so the lookup runs once per ride. Without a date nothing is looked
        // up.
        val date = s.date ?: return@LaunchedEffect
        runCatching {
            val flight = s.flightNumber
            val train = s.trainNumber
            // A flight number takes precedence, so a ride with both numbers only gets flight
            // status. The train lookup sends an empty carrier when none is known.
            if (!flight.isNullOrEmpty()) {
                val r = api.flightStatus(flight, date)
                // Copies onto ride.value as it is when the answer arrives rather than onto s, so a
                // reload that landed meanwhile is kept.
                ride.value = ride.value.copy(flightStatus = r.status, flightDelayMinutes = r.delayMinutes, flightEstimatedArrival = r.estimatedArrival)
            } else if (!train.isNullOrEmpty()) {
                val r = api.trainStatus(train, date, s.trainCarrier.orEmpty())
                ride.value = ride.value.copy(trainStatus = r.status, trainDelayMinutes = r.delayMinutes, trainEstimatedArrival = r.estimatedArrival)
            }
        }
    }

    // Runs one service call; success bumps the shared refresh and reloads the card.
    fun act(done: String, call: suspend () -> Unit) {
        // The sheet closes first; its values are already captured in call.
        sheet = null
        scope.launch {
            // busy disables the status buttons and shows loading on the sheet buttons; any earlier
            // feedback is cleared.
            busy = true; feedback = null
            try {
                call()
                feedback = done to false
                NccDataRefresh.bump()
                // A forced reload refreshes the card even when the action has just closed the
                // ride, which a plain reload would skip.
                reloadLiveForced(generation, liveNow, ride, api)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                feedback = (e.message ?: "Errore di rete.") to true
            } finally {
                busy = false
            }
        }
    }

    // The live map replaces the whole detail while liveKind is set. The effects above are already
    // in place, so closing the map brings the detail back with its state intact.
    liveKind?.let { kind ->
        LiveVehicleMapScreen(kind, s.date.orEmpty(), api, onClose = { liveKind = null })
        return
    }
    // The edit form replaces the screen and edits this ride's id; backing out force-reloads the
    // card to pick up any saved changes.
    edit?.let { prefill ->
        AddServiceScreen(api, contentPadding, onBack = {
            edit = null
            scope.launch { reloadLiveForced(generation, liveNow, ride, api) }
        }, prefill = prefill, editId = s.id)
        return
    }

    NccPage(
        contentPadding = contentPadding,
        header = {
            NccPushHeader(
                s.routeLabel ?: listOfNotNull(s.fromLabel, s.toLabel).joinToString(" → ").ifEmpty { "Servizio" },
                onBack,
                kicker = listOfNotNull(s.refCode, s.agencyLabel).joinToString(" · "),
            )
        },
    ) {
        item(key = "when") {
            NccCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    NccText(
                        listOfNotNull(NccDates.display(s.date), s.slotTime).joinToString(" · ").ifEmpty { "—" },
                        style = nccTextStyle(22f, FontWeight.Bold, BkColor.ink),
                    )
                    NccFlowRow(horizontalSpacing = 8.dp) {
                        NccPills.serviceStatus(s)?.let { NccPill(it) }
                        NccServiceRules.latePill(LateMinutes.pillMinutes(s))?.let { NccPill(it) }
                        if (NccServiceRules.showsChildSeat(s)) NccChildSeatPill()
                    }
                    // The track is drawn against liveNow, which the reloads keep advancing.
                    s.live?.let { NccLiveTrack(it, liveNow.value) }
                }
            }
        }
        item(key = "route") {
            NccCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The full address when known, otherwise the short label.
                    NccFactRow(NccIcons.mappin, "Partenza", s.pickupAddress ?: s.fromLabel)
                    NccFactRow(NccIcons.mappin, "Arrivo", s.dropoffAddress ?: s.toLabel, iconColor = BkColor.danger)
                    ServiceRouteMap(s)
                }
            }
        }
        item(key = "guest") {
            NccCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    NccFactRow(NccIcons.person, s.guestName ?: "Ospite", s.guestPhone)
                    NccFactRow(Icons.Outlined.Luggage, NccServiceRules.tripMeta(s), null)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Call shows only for a non-empty phone number; the tel: URI and the
                        // WhatsApp URL both open through the platform URI handler.
                        s.guestPhone?.takeIf { it.isNotEmpty() }?.let { phone ->
                            NccContactButton("Chiama", NccIcons.phone, BkColor.azure, { uriHandler.openUri("tel:$phone") })
                        }
                        s.guestWaUrl?.let { url ->
                            NccContactButton("WhatsApp", NccIcons.bubbleLeft, BkColor.ok, { uriHandler.openUri(url) })
                        }
                    }
                    NccToggleRow("Cliente contattato", contattatoOra.value, onContatto, Modifier.testTag("detail-contatto"))
                }
            }
        }
        val flight = s.flightNumber?.takeIf { it.isNotEmpty() }
        val train = s.trainNumber?.takeIf { it.isNotEmpty() }
        // The card is skipped when both numbers are null or empty, matching the status lookup
        // above.
        if (flight != null || train != null) {
            item(key = "transport") {
                NccCard {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (flight != null) {
                            NccFactRow(NccIcons.airplane, "Volo $flight", s.flightEstimatedArrivalLabel) {
                                FlightStatusBadge(s.flightStatus, s.flightDelayMinutes)
                            }
                        } else {
                            NccFactRow(NccIcons.tram, "Treno $train", s.trainEstimatedArrivalLabel) {
                                TrainStatusBadge(s.trainStatus, s.trainDelayMinutes)
                            }
                        }
                        NccButton("Posizione in diretta", {
                            // train!! holds because this branch runs only when flight is null
                            // inside a card that exists only if flight or train is present.
                            liveKind = if (flight != null) LiveVehicleKind.Flight(flight)
                            else LiveVehicleKind.Train(train!!, s.trainCarrier.orEmpty())
                        }, NccButtonStyle.Outline, testTag = "detail-live-map")
                    }
                }
            }
        }
        item(key = "money") {
            NccCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    NccDetailRow(NccIcons.eurosign, BkColor.azure, "Totale", NccServiceRules.currency(s.priceTotal))
                    s.depositAmount?.let { NccDetailRow(NccIcons.eurosign, BkColor.ok, "Acconto", NccServiceRules.currency(it)) }
                    NccServiceRules.balanceAmountToShow(s)?.let {
                        NccDetailRow(NccIcons.eurosign, NccServiceRules.balanceColor(s), "Saldo", NccServiceRules.currency(it))
                    }
                    NccServiceRules.balanceChip(s)?.let { NccPill(it) }
                    // Shown only for a positive balance not yet collected; a null balance counts
                    // as zero.
                    if ((s.balanceAmount ?: 0.0) > 0.0 && !NccServiceRules.isBalanceCollected(s)) {
                        NccButton("Incassa saldo", { sheet = "collect" }, NccButtonStyle.Azure, testTag = "detail-collect")
                    }
                }
            }
        }
        s.notes?.takeIf { it.isNotBlank() }?.let { notes ->
            item(key = "notes") {
                NccCard { NccFactRow(Icons.Outlined.StickyNote2, "Note", notes) }
            }
        }
        item(key = "assign") {
            NccCard {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    NccDetailRow(NccIcons.person, BkColor.azure, "Autista", s.assignedDriverName ?: "Da assegnare")
                    NccDetailRow(NccIcons.carSide, BkColor.azure, "Vettura", NccServiceRules.swiftCapitalized(s.vehicleType))
                    NccButton("Assegna vettura e autista", { sheet = "assign" }, NccButtonStyle.Outline, testTag = "detail-assign")
                }
            }
        }
        item(key = "actions") {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                feedback?.let { (text, error) ->
                    NccText(text, style = nccTextStyle(13f, FontWeight.SemiBold, if (error) BkColor.danger else BkColor.ok))
                }
                // Sends the next step from nextCorsaStep. The button disappears once the ride is
                // closed or has reached pax_dropoff.
                nextCorsaStep(s)?.let { (status, label) ->
                    NccButton(label, { act("Stato aggiornato.") { api.setServiceStatus(s.id, status) } }, NccButtonStyle.Navy,
                        isLoading = busy, enabled = !busy, testTag = "detail-status")
                }
                // The no-show action appears only while on location. noShowBlockReason, given
                // today's date from NccLiveRules.romeToday, can block it, and the reason is then
                // shown as an error without any call.
                if (s.corsaStatus == "on_location") {
                    NccButton("Cliente assente", {
                        val block = noShowBlockReason(s.date, NccLiveRules.romeToday())
                        if (block != null) feedback = block to true
                        else act("Cliente segnato assente.") { api.setServiceStatus(s.id, "no_show") }
                    }, NccButtonStyle.DestructiveOutline, enabled = !busy)
                }
                if (LateMinutes.canDeclare(s)) {
                    NccButton("Sono in ritardo", { sheet = "late" }, NccButtonStyle.Outline, icon = NccIcons.clock, testTag = "detail-late")
                }
                // Una corsa non ancora partita si cede al market, se il backend non la segna come non cedibile.
                if (s.cedibile != false && nextCorsaStep(s)?.first == "on_the_way") {
                    // nextCorsaStep returns on_the_way only for an open ride with no corsa status,
                    // so this button shows only before departure; a null cedibile counts as
                    // allowed.
                    NccButton("Cedi al market", { sheet = "market" }, NccButtonStyle.Outline, testTag = "detail-market")
                }
                s.trackingUrl?.let { NccButton("Tracciamento", { uriHandler.openUri(it) }, NccButtonStyle.Text) }
                s.serviceSheetUrl?.let { NccButton("Foglio di servizio", { uriHandler.openUri(it) }, NccButtonStyle.Text) }
                // Edit and delete apply only to external services.
                if (s.isExternal) {
                    NccButton("Modifica servizio", {
                        // The form opens only after the full external record loads; a failure
                        // shows as error feedback and the form stays closed.
                        scope.launch {
                            runCatching { api.extService(s.id).service }
                                .onSuccess { edit = extPrefill(it, s) }
                                .onFailure { feedback = (it.message ?: "Errore di rete.") to true }
                        }
                    }, NccButtonStyle.Outline, testTag = "detail-edit")
                    NccButton("Elimina servizio", { sheet = "delete" }, NccButtonStyle.DestructiveOutline, testTag = "detail-delete")
                }
            }
        }
    }

    // The sheet key chooses which sheet or dialog draws over the page; null or an unknown key
    // draws nothing. The late sheet sends the minutes itself through onSend, and onSent patches
    // driverLateMinutes locally instead of reloading.
    when (sheet) {
        "late" -> OwnerLateSheet(
            service = s,
            onSend = { minutes -> api.declareLate(s.id, minutes) },
            onSent = { minutes ->
                ride.value = ride.value.copy(driverLateMinutes = minutes)
                NccDataRefresh.bump()
            },
            onRefused = {
                sheet = null
                feedback = "Ritardo non accettato: la corsa è già in corso o chiusa." to true
            },
            onDismiss = { sheet = null },
        )
        "collect" -> CollectBalanceSheet(s, busy, onDismiss = { sheet = null }) { outcome, method, note ->
            act(if (outcome == "collected") "Saldo incassato." else "Esito registrato.") {
                // "collected" sends the chosen method, while "not_collected" sends a null one;
                // both carry the note.
                api.collectBalance(s.id, outcome, method, note)
            }
        }
        "assign" -> AssignSheet(api, s, busy, onDismiss = { sheet = null }) { vehicleId, driverId ->
            act("Assegnazione salvata.") { api.assignService(s.id, vehicleId, driverId) }
        }
        "market" -> MarketPublishSheet(s, busy, onDismiss = { sheet = null }) { net, note ->
            act("Corsa pubblicata sul market.") {
                // Source is "ext" for external services and "bk" otherwise. A blank note is sent
                // as null, and net is null when the amount field was left blank.
                api.publishMarketRide(MarketPublishBody(if (s.isExternal) "ext" else "bk", s.id, net, note.ifBlank { null }))
            }
        }
        "delete" -> AlertDialog(
            onDismissRequest = { sheet = null },
            title = { NccText("Eliminare il servizio?") },
            text = { NccText("Il servizio esterno viene rimosso definitivamente.") },
            confirmButton = {
                TextButton(onClick = {
                    sheet = null
                    scope.launch {
                        // Not run through act: on success the screen closes instead of reloading a
                        // card that no longer exists.
                        try {
                            api.deleteExtService(s.id)
                            NccDataRefresh.bump()
                            onBack()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            feedback = (e.message ?: "Errore di rete.") to true
                        }
                    }
                }, modifier = Modifier.testTag("detail-delete-confirm")) { NccText("Elimina", color = BkColor.danger) }
            },
            dismissButton = { TextButton(onClick = { sheet = null }) { NccText("Annulla") } },
        )
    }
}

/** Prossimo passo della corsa (stato da inviare, etichetta), o null se la corsa è chiusa. */
internal fun nextCorsaStep(s: ServiceCard): Pair<String, String>? {
    // Closed service statuses end the flow before corsaStatus is looked at.
    if (s.status in setOf("completed", "cancelled", "refunded", "no_show")) return null
    return when (s.corsaStatus) {
        // Null and empty both mean the ride has not started. Example: on_location gives
        // (pax_onboard, "Cliente a bordo"); pax_dropoff and any unknown value give null.
        null, "" -> "on_the_way" to "Parto verso il cliente"
        "on_the_way" -> "on_location" to "Sono sul posto"
        "on_location" -> "pax_onboard" to "Cliente a bordo"
        "pax_onboard" -> "pax_dropoff" to "Corsa conclusa"
        else -> null
    }
}

/** Un servizio esterno come valori iniziali del modulo di modifica. */
private fun extPrefill(d: ExtServiceDetail, s: ServiceCard): AddServicePrefill = AddServicePrefill(
    source = when (d.source) { "bk" -> AddServiceSource.SelviTro; "supplier" -> AddServiceSource.Supplier; else -> AddServiceSource.Direct },
    supplierId = d.supplierId,
    leg = LegDraft(
        id = 0L,
        date = runCatching { LocalDate.parse(d.date) }.getOrElse { LocalDate.now() },
        time = runCatching { LocalTime.parse(d.time) }.getOrElse { LocalTime.of(9, 0) },
        isOffListino = true,
        fromText = s.fromLabel.orEmpty(),
        toText = s.toLabel.orEmpty(),
        flightNumber = d.flightNumber.orEmpty(),
        priceText = d.price?.let(::amountText).orEmpty(),
        toCollectText = d.balanceAmount?.let(::amountText).orEmpty(),
    ),
    pax = d.pax ?: 1,
    vehicleId = d.vehicleId,
    driverId = d.driverId,
    notes = d.notes.orEmpty(),
    guestName = d.guestName.orEmpty(),
    guestPhone = d.guestPhone.orEmpty(),
    guestEmail = d.guestEmail.orEmpty(),
    luggage = d.luggage.orEmpty(),
    childSeat = d.childSeat == true,
)

/**
 * Whole amounts print without decimals, so 45.0 gives "45"; others use Double.toString, so 45.5
 * gives "45.5".
 */
private fun amountText(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

@Composable
private fun CollectBalanceSheet(
    s: ServiceCard,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSend: (outcome: String, method: String?, note: String) -> Unit,
) {
    // Defaults to cash; the not-collected button ignores it and sends a null method.
    var method by remember { mutableStateOf("cash") }
    var note by remember { mutableStateOf("") }
    NccSheetScaffold(
        title = "Incassa saldo",
        onDismiss = onDismiss,
        primary = {
            NccButton("Incassato ${NccServiceRules.currency(s.balanceAmount ?: 0.0)}", { onSend("collected", method, note) },
                NccButtonStyle.Navy, isLoading = busy, enabled = !busy, testTag = "collect-confirm")
        },
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NccFilterChip("Contanti", method == "cash", { method = "cash" }, Modifier.weight(1f))
            NccFilterChip("Carta", method == "card", { method = "card" }, Modifier.weight(1f))
        }
        NccTextField("Nota", note, { note = it }, placeholder = "facoltativa")
        // Stays available without a method and is disabled only while busy.
        NccButton("Non incassato", { onSend("not_collected", null, note) }, NccButtonStyle.DestructiveOutline, enabled = !busy)
    }
}

/** Cede la corsa al market: compenso netto (vuoto = il totale del servizio) e nota per i colleghi. */
@Composable
private fun MarketPublishSheet(
    s: ServiceCard,
    busy: Boolean,
    onDismiss: () -> Unit,
    onPublish: (net: Double?, note: String) -> Unit,
) {
    // A blank amount means no net is sent.
    var net by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Publish is enabled for a blank amount or one that legAmount can parse; any other text keeps
    // it disabled.
    NccSheetScaffold(
        title = "Cedi al market",
        onDismiss = onDismiss,
        primary = {
            NccButton("Pubblica sul market", { onPublish(legAmount(net), note) }, NccButtonStyle.Navy, isLoading = busy,
                enabled = !busy && (net.isBlank() || legAmount(net) != null), testTag = "market-publish")
        },
    ) {
        // The placeholder shows the service total as a hint for what an empty field stands for.
        NccTextField("Compenso netto", net, { net = it }, placeholder = NccServiceRules.currency(s.priceTotal),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), testTag = "market-net")
        NccTextField("Nota", note, { note = it }, placeholder = "facoltativa", testTag = "market-note")
    }
}

@Composable
private fun AssignSheet(
    api: NccApi,
    s: ServiceCard,
    busy: Boolean,
    onDismiss: () -> Unit,
    onAssign: (vehicleId: String?, driverId: String?) -> Unit,
) {
    // Both lists start empty. A failed load leaves its list empty with no message, so that row
    // shows no chips.
    var vehicles by remember { mutableStateOf<List<VehicleCard>>(emptyList()) }
    var drivers by remember { mutableStateOf<List<DriverCard>>(emptyList()) }
    // The selection starts from the current assignment, so Salva with no taps sends it back
    // unchanged.
    var vehicleId by remember { mutableStateOf(s.assignedVehicleId) }
    var driverId by remember { mutableStateOf(s.assignedDriverId) }
    // Vehicles and drivers load one after the other, once each time the sheet opens.
    LaunchedEffect(Unit) {
        vehicles = runCatching { api.vehicles().vehicles }.getOrDefault(emptyList())
        drivers = runCatching { api.drivers().drivers }.getOrDefault(emptyList())
    }
    NccSheetScaffold(
        title = "Assegna",
        onDismiss = onDismiss,
        primary = {
            NccButton("Salva", { onAssign(vehicleId, driverId) }, NccButtonStyle.Navy, isLoading = busy, enabled = !busy,
                testTag = "assign-confirm")
        },
    ) {
        NccCardLabel("Vettura")
        // Una vettura vinta in gara resta quella promessa al cliente.
        if (s.vehicleLocked) NccText("Vettura bloccata sul servizio.", style = nccTextStyle(13f, color = BkColor.muted))
        NccFlowRow(horizontalSpacing = 8.dp) {
            // With vehicleLocked the chips still render, but taps do not change the selection, so
            // the locked vehicle is what gets sent.
            vehicles.forEach { v ->
                NccFilterChip(v.name, vehicleId == v.id, { if (!s.vehicleLocked) vehicleId = v.id })
            }
        }
        NccCardLabel("Autista")
        NccFlowRow(horizontalSpacing = 8.dp) {
            // Driver chips have no lock and always change the selection.
            drivers.forEach { d -> NccFilterChip(d.name, driverId == d.id, { driverId = d.id }) }
        }
    }
}

/**
 * Ricarica la carta del servizio dal suo giorno. Senza force lo fa solo finché la corsa di oggi è
 * aperta ([NccLiveRules.shouldRefreshDetail]); [generation] scarta le risposte superate.
 */
private suspend fun reloadLive(
    generation: NccLiveGeneration,
    liveNow: MutableState<Instant>,
    ride: MutableState<ServiceCard>,
    api: NccApi,
    force: Boolean = false,
) {
    // Stamped before the checks below, so even a skipped reload moves the live clock.
    liveNow.value = Instant.now()
    val current = ride.value
    // Without force, a ride that shouldRefreshDetail rejects for today is left as it is.
    if (!force && !NccLiveRules.shouldRefreshDetail(current, NccLiveRules.romeToday())) return
    val date = current.date ?: return
    // The generation is taken before the fetch, so a reload started later makes this one stale.
    val gen = generation.begin()
    // A failed call, or a ride missing from that day's list, leaves ride untouched.
    val fresh = runCatching { api.services(date).services.firstOrNull { it.id == current.id } }.getOrNull() ?: return
    // The /services card carries no flight or train status: the one fetched for the ride stays.
    if (generation.isCurrent(gen)) ride.value = ride.value.let {
        fresh.copy(
            flightStatus = it.flightStatus, flightDelayMinutes = it.flightDelayMinutes, flightEstimatedArrival = it.flightEstimatedArrival,
            trainStatus = it.trainStatus, trainDelayMinutes = it.trainDelayMinutes, trainEstimatedArrival = it.trainEstimatedArrival,
        )
    }
}

/**
 * Leaves force unset, so reloadLive's default applies. It is file-private, so same-named copies
 * elsewhere do not clash.
 */
private suspend fun reloadLiveDefault(
    generation: NccLiveGeneration,
    liveNow: MutableState<Instant>,
    ride: MutableState<ServiceCard>,
    api: NccApi
) = reloadLive(generation, liveNow, ride, api)

/**
 * Always passes force = true to reloadLive. It is private to this file, so sibling files keep
 * their own copies without a name clash.
 */
private suspend fun reloadLiveForced(
    generation: NccLiveGeneration,
    liveNow: MutableState<Instant>,
    ride: MutableState<ServiceCard>,
    api: NccApi
) = reloadLive(generation, liveNow, ride, api, force = true)

/** Ricarica i dati live a ogni valore emesso. */
private class LiveReloadCollector(
    private val generation: NccLiveGeneration,
    private val liveNow: MutableState<Instant>,
    private val ride: MutableState<ServiceCard>,
    private val api: NccApi
) : FlowCollector<Int> {
    /**
     * The emitted value is ignored; each emission triggers one reload. Because collect awaits
     * emit, reloads for one collector never overlap.
     */
    override suspend fun emit(value: Int) {
        reloadLive(generation, liveNow, ride, api)
    }
}

/**
 * Salva «cliente contattato»: lo switch cambia subito e torna indietro se la chiamata fallisce;
 * un tocco durante il salvataggio è ignorato.
 */
private fun toggleContatto(
    scope: CoroutineScope,
    contattatoOra: MutableState<Boolean>,
    salvandoContatto: MutableState<Boolean>,
    api: NccApi,
    ride: MutableState<ServiceCard>,
    checked: Boolean,
) {
    if (salvandoContatto.value) return
    val before = contattatoOra.value
    contattatoOra.value = checked
    salvandoContatto.value = true
    scope.launch {
        try {
            api.setClienteContattato(ride.value.id, checked)
            // ride is patched too, so the state stays in step with the switch until the next
            // reload.
            ride.value = ride.value.copy(contattato = checked)
            // The bump lets other screens pick up the new contact flag.
            NccDataRefresh.bump()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            contattatoOra.value = before
        } finally {
            salvandoContatto.value = false
        }
    }
}

/**
 * Adapts toggleContatto to a plain (Boolean) -> Unit callback by capturing the scope, flags, api
 * and ride it needs on every call.
 */
private class ContattoToggle(
    private val scope: CoroutineScope,
    private val contattatoOra: MutableState<Boolean>,
    private val salvandoContatto: MutableState<Boolean>,
    private val api: NccApi,
    private val ride: MutableState<ServiceCard>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = toggleContatto(scope, contattatoOra, salvandoContatto, api, ride, checked)
}
