/*
 * Renders one dispatch request and lets the driver accept it at the listed price, make a
 * counter-offer or decline it. RequestDetailScreen holds the screen state: a busy flag, a feedback
 * message and three flags for which overlay is open. It lays the same blocks out in two panes on
 * regular-or-wider layouts and in one column otherwise: countdown or no-deadline pill, optional
 * package header, compensation, leg details, feedback line and action buttons. The buttons only
 * open an overlay; the sheets and the dialog call back into propose or decline, which run the API
 * helper in a coroutine and pass the DispatchOutcome to apply. Both sheets load the fleet's
 * vehicles and preselect a default vehicle before the driver confirms.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Luggage
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.DispatchCard
import it.selvitro.ncc.data.DispatchPackage
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.NccDataRefresh
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.design.NccAmountHero
import it.selvitro.ncc.design.NccAmountTone
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccCardTint
import it.selvitro.ncc.design.NccChildSeatPill
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccDetailRow
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccDividedColumn
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccSeparator
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.NccTwoPane
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.ncc.design.NccFilterChip
import it.selvitro.ncc.design.NccFlowRow
import it.selvitro.ncc.design.NccSheetScaffold
import it.selvitro.ncc.design.NccTextField
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Detail screen for one dispatch request: countdown, compensation, legs and the
 * propose / counter-offer / decline actions.
 */
@Composable
fun RequestDetailScreen(
    pkg: DispatchPackage,
    api: NccApi,
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues()
) {
    StatusBarIcons(dark = false)
    val nlc = nccLayout()
    // True from the start of a propose or decline request until apply runs. DetailActions uses it
    // to disable the quote, "Altro prezzo" and decline buttons and to show loading on the quote
    // button.
    var isBusy by remember { mutableStateOf(false) }
    // Null hides the feedback line. The Boolean picks the colour: true renders the message in the
    // danger colour, false in the ok colour. It is cleared each time a new request starts.
    var feedback by remember { mutableStateOf<Pair<String, Boolean>?>(null) } // message, isError
    // Each overlay flag is set true only by its DetailActions callback. It is set false on close,
    // and also on confirm before the request is launched, so the overlay is already gone while the
    // request runs.
    var showPropose by remember { mutableStateOf(false) }
    var showDecline by remember { mutableStateOf(false) }
    var showOffer by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Clears isBusy before branching, so the buttons come back after a failure as well as after a
    // success. On success it bumps NccDataRefresh and then leaves the screen.
    fun apply(outcome: DispatchOutcome) {
        isBusy = false
        when (outcome) {
            is DispatchOutcome.Success -> {
                feedback = outcome.message to false
                NccDataRefresh.bump()
                // The 900 ms pause keeps the success message visible before onBack. The coroutine
                // belongs to the composition's scope, so it is cancelled if the screen leaves
                // composition first.
                scope.launch { delay(900); onBack() }
            }
            is DispatchOutcome.Failure -> feedback = outcome.message to true
        }
    }

    // A null net means accepting the listed driverNet, which is the path from ProposeVehicleSheet.
    // A non-null net is a counter-offer from RequestOfferSheet. The request sends the chosen
    // vehicle's own type and id, not the vehicle type requested by the lead leg.
    fun propose(net: Double?, vehicle: VehicleCard) {
        scope.launch {
            // The busy flag and the cleared feedback are set inside the coroutine, before the
            // suspending API call. apply then runs in the same coroutine once the call returns an
            // outcome.
            isBusy = true; feedback = null
            apply(proposeDispatchPackage(api, pkg, net, vehicle.vehicleType, vehicle.id))
        }
    }

    fun decline() {
        scope.launch {
            isBusy = true; feedback = null
            apply(declineDispatchPackage(api, pkg))
        }
    }

    // Defined once and shared by both layouts. The wide layout places it in the page footer; the
    // narrow layout places it at the end of the detail column.
    val actions: @Composable () -> Unit = {
        DetailActions(
            pkg = pkg,
            isBusy = isBusy,
            onPropose = { showPropose = true },
            onOffer = { showOffer = true },
            onDecline = { showDecline = true },
        )
    }
    // Composes nothing while feedback is null, so no empty text takes space before the actions.
    val feedbackLine: @Composable () -> Unit = {
        feedback?.let {
            NccText(
                text = it.first,
                style = nccTextStyle(13f, FontWeight.SemiBold, if (it.second) BkColor.danger else NccColor.okInk)
            )
        }
    }

    // In the wide layout the feedback and actions sit in the page footer, not inside the detail
    // item. Only the detail item is built inside the page's item scope.
    if (nlc.isRegularOrWider) {
        NccPage(
            contentPadding = contentPadding,
            header = {
                NccPushHeader(requestDetailTitle(pkg), onBack, kicker = requestDetailKicker(pkg))
            },
            footer = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    feedbackLine()
                    actions()
                }
            }
        ) {
            item(key = "detail") {
                // The left pane takes 42% of the width and holds the countdown, the package header
                // and the compensation block. The right pane holds the leg details.
                NccTwoPane(
                    leadingFraction = 0.42f,
                    spacing = 24.dp,
                    left = {
                        CountdownHeader(pkg)
                        if (pkg.isPackage) PackageDetailHeader(pkg)
                        CompensoBlock(pkg)
                    },
                    right = {
                        DetailsBlock(pkg)
                    }
                )
            }
        }
    } else {
        NccPage(
            contentPadding = contentPadding,
            header = {
                NccPushHeader(requestDetailTitle(pkg), onBack, kicker = requestDetailKicker(pkg))
            }
        ) {
            // The narrow layout stacks the same blocks as the wide one, with feedback and actions
            // appended at the end of the single item.
            item(key = "detail") {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    CountdownHeader(pkg)
                    if (pkg.isPackage) PackageDetailHeader(pkg)
                    CompensoBlock(pkg)
                    DetailsBlock(pkg)
                    feedbackLine()
                    actions()
                }
            }
        }
    }

    // Each overlay is composed only while its flag is true. Its remembered state, such as the
    // picked vehicle or the typed amount, is therefore discarded on close and starts fresh on
    // reopen.
    if (showPropose) {
        ProposeVehicleSheet(
            api = api,
            pkg = pkg,
            onClose = { showPropose = false },
            onConfirm = { vehicle ->
                showPropose = false
                propose(null, vehicle)
            }
        )
    }

    // Confirming closes the dialog before decline starts. Dismissing only clears the flag and
    // sends nothing.
    if (showDecline) {
        DispatchConfirmDialog(
            title = declineConfirmTitle(pkg),
            confirmLabel = "Non disponibile",
            destructive = true,
            onConfirm = {
                showDecline = false
                decline()
            },
            onDismiss = { showDecline = false }
        )
    }

    // The offer sheet returns both the typed net amount and a vehicle. That reaches propose as a
    // counter-offer.
    if (showOffer) {
        RequestOfferSheet(
            api = api,
            pkg = pkg,
            onClose = { showOffer = false },
            onConfirm = { net, vehicle ->
                showOffer = false
                propose(net, vehicle)
            }
        )
    }
}

/** Navigation title for the request detail screen. */
internal fun requestDetailTitle(pkg: DispatchPackage): String = when {
    // The branch order matters: a round-trip package is checked before the generic package case. A
    // single request with a response window is titled urgent. Example: a non-round-trip package
    // with legCount 3 gets "3 tratte".
    pkg.isPackage && pkg.isRoundTrip -> "Andata e ritorno"
    pkg.isPackage -> "${pkg.legCount} tratte"
    pkg.windowEndsAtValue != null -> "Richiesta urgente"
    else -> "Richiesta"
}

/**
 * The kicker only distinguishes packages from single requests.
 */
internal fun requestDetailKicker(pkg: DispatchPackage): String =
    if (pkg.isPackage) "Richiesta di pacchetto" else "Richieste"

/* ---------- Block 1 — Countdown header / quotes-sent pill ---------- */

@Composable
private fun CountdownHeader(pkg: DispatchPackage) {
    // A missing window end means the request has no response deadline. In that case no ticking
    // clock is started at all.
    val end = pkg.windowEndsAtValue
    if (end == null) {
        // No response window: show the quotes-sent pill instead of a countdown.
        QuotesSentPill()
        return
    }
    val nlc = nccLayout()
    // Re-reads the current time every second and restarts when the deadline changes, so the
    // countdown updates on its own.
    val now = rememberNowMs(end)
    // Example: end − now = 90,000 ms gives active, an amber card and
    // DispatchFormat.countdown(90000). At 0 or below it shows "Scaduta", with the danger tint and
    // a danger card.
    val remaining = end - now
    val active = remaining > 0L
    val tint = if (active) NccColor.amberText else BkColor.danger
    val fs = NccFont.size(NccFont.Style.Body, nlc)
    NccCard(padding = 12.dp, tint = if (active) NccCardTint.Amber else NccCardTint.Danger) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and the countdown text size follow the Body font size for the current
            // layout, so they scale together.
            Icon(NccIcons.clock, null, modifier = Modifier.size((fs + 3).dp), tint = tint)
            NccText(
                text = if (active) DispatchFormat.countdown(remaining) else "Scaduta",
                style = nccTextStyle(fs + 1, FontWeight.Black, tint, mono = true)
            )
            NccText(
                text = if (active) "per rispondere" else "finestra scaduta",
                style = nccTextStyle(fs, FontWeight.Medium, tint)
            )
        }
    }
}

/* ---------- Package header (leg count + coverage notes) ---------- */

@Composable
private fun PackageDetailHeader(pkg: DispatchPackage) {
    val nlc = nccLayout()
    NccCard(padding = 14.dp, tint = NccCardTint.Azure) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(44.dp)
                    .background(BkColor.azure, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.SwapHoriz,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                NccText(
                    text = "Pacchetto di ${pkg.legCount} tratte",
                    style = nccTextStyle(
                        NccFont.size(NccFont.Style.CardTitle, nlc) - 1,
                        FontWeight.Bold,
                        BkColor.ink
                    )
                )
                // Both notes are optional and shown only when non-null. The all-or-nothing note is
                // muted, while the missing-legs note is drawn semibold in the danger colour.
                pkg.allOrNothingNote?.let {
                    NccText(text = it, style = nccFont(NccFont.Style.Meta, BkColor.muted))
                }
                pkg.missingLegsNote?.let {
                    NccText(
                        text = it,
                        style = nccTextStyle(
                            NccFont.size(NccFont.Style.Meta, nlc),
                            FontWeight.SemiBold,
                            BkColor.danger
                        )
                    )
                }
            }
        }
    }
}

/* ---------- Block 2 — Compenso ---------- */

@Composable
private fun CompensoBlock(pkg: DispatchPackage) {
    val nlc = nccLayout()
    NccCard(padding = NccDims.cardPadding(nlc)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            NccText(
                text = (if (pkg.isPackage) "Compenso del pacchetto" else "Compenso").uppercase(Locale.ROOT),
                style = nccTextStyle(
                    NccFont.size(NccFont.Style.CardLabel, nlc),
                    FontWeight.SemiBold,
                    BkColor.muted,
                ).copy(letterSpacing = 0.6.em)
            )
            // When a quote is required there is no listed price. Instead of amounts, it shows
            // guidance with the allowed net range from netRangeLabel, and the package wording
            // covers the whole trip.
            if (pkg.isQuoteRequired) {
                NccText(
                    text = if (pkg.isPackage) {
                        "Pacchetto senza prezzo a listino su tutte le tratte: proponi tu la tua quota netta per l'intero viaggio, ${pkg.netRangeLabel}."
                    } else {
                        "Tratta senza prezzo a listino: proponi tu la tua quota netta, ${pkg.netRangeLabel}."
                    },
                    style = nccFont(NccFont.Style.Body, BkColor.muted)
                )
            } else {
                // The driver's net and the customer's total get equal weights, so they split the
                // row width evenly.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    NccAmountHero(
                        label = if (pkg.isPackage) "Netto a te · totale" else "Netto a te",
                        amount = DispatchFormat.currency(pkg.driverNet),
                        modifier = Modifier.weight(1f),
                        tone = NccAmountTone.Amber
                    )
                    NccAmountHero(
                        label = "Il cliente paga",
                        amount = DispatchFormat.currency(pkg.priceTotal),
                        modifier = Modifier.weight(1f),
                        tone = NccAmountTone.Ink
                    )
                }
                NccSeparator()
                AmountLine("Commissione Northwind", DispatchFormat.currency(pkg.commission), bold = true)
                if (pkg.isPackage) {
                    NccSeparator()
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                        // Legs are numbered from 1. A leg whose driverNet is 0 or negative shows
                        // "Da quotare" instead of an amount.
                        pkg.legs.forEachIndexed { index, card ->
                            AmountLine(
                                label = "${index + 1}. ${card.fromName} → ${card.destinationName}",
                                value = if (card.driverNet > 0) DispatchFormat.currency(card.driverNet) else "Da quotare",
                                bold = false
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AmountLine(label: String, value: String, bold: Boolean) {
    val nlc = nccLayout()
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // One point larger than the Meta size, so the labels line up with the value text.
        val labelSize = NccFont.size(NccFont.Style.Meta, nlc) + 1
        NccText(
            text = label,
            modifier = Modifier.weight(1f),
            style = nccTextStyle(labelSize, color = if (bold) BkColor.muted else BkColor.ink)
        )
        Spacer(Modifier.size(12.dp))
        NccText(
            text = value,
            style = nccTextStyle(
                if (bold) NccFont.size(NccFont.Style.AmountM, nlc) else NccFont.size(NccFont.Style.Body, nlc),
                if (bold) FontWeight.Bold else FontWeight.Medium,
                BkColor.ink,
                mono = true
            )
        )
    }
}

/* ---------- Block 3 — Details (numbered legs) ---------- */

@Composable
private fun DetailsBlock(pkg: DispatchPackage) {
    // A package shows one card per leg, numbered from 1. A single request shows only its lead
    // card, with no number.
    if (pkg.isPackage) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            pkg.legs.forEachIndexed { index, card ->
                LegCard(index = index + 1, card = card)
            }
        }
    } else {
        LegCard(index = null, card = pkg.lead)
    }
}

@Composable
private fun LegCard(index: Int?, card: DispatchCard) {
    NccCard(padding = 14.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            // The pill row is composed only when it would hold a leg number or the child-seat
            // pill. This avoids an empty row and its extra spacing.
            if (index != null || card.childSeat) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    if (index != null) {
                        NccPill("TRATTA $index", BkChipTone.Azure)
                    }
                    if (card.childSeat) {
                        NccChildSeatPill()
                    }
                }
            }
            // When, route, passengers and vehicle always appear. Luggage and flight appear only
            // when non-null and non-empty, the stop summary whenever it is non-null, and the night
            // row only when the surcharge flag is set.
            NccDividedColumn {
                item { NccDetailRow(NccIcons.calendar, BkColor.azure, "Quando", DispatchFormat.pickupLabel(card.pickupAtValue)) }
                item { NccDetailRow(NccIcons.mappin, BkColor.azure, "Tratta", "${card.fromName} → ${card.destinationName}") }
                item { NccDetailRow(Icons.Outlined.People, BkColor.azure, "Passeggeri", card.pax.toString()) }
                card.luggage?.takeIf { it.isNotEmpty() }?.let {
                    item { NccDetailRow(Icons.Outlined.Luggage, BkColor.amber, "Bagagli", it) }
                }
                card.stopSummary?.let {
                    item { NccDetailRow(Icons.Outlined.AccountBalance, BkColor.amber, "Sosta", it, valueColor = NccColor.amberText) }
                }
                item { NccDetailRow(Icons.Filled.DirectionsCar, BkColor.ok, "Veicolo", DispatchFormat.vehicleLabel(card.vehicleType)) }
                card.flightNumber?.takeIf { it.isNotEmpty() }?.let {
                    item { NccDetailRow(NccIcons.airplane, BkColor.azure, "Volo", it) }
                }
                if (card.nightSurcharge) {
                    item { NccDetailRow(NccIcons.clock, BkColor.amber, "Notturno", "Supplemento notturno") }
                }
            }
        }
    }
}

/* ---------- Actions ---------- */

@Composable
private fun DetailActions(
    pkg: DispatchPackage,
    isBusy: Boolean,
    onPropose: () -> Unit,
    onOffer: () -> Unit,
    onDecline: () -> Unit
) {
    val nlc = nccLayout()
    // Quoting and "Altro prezzo" need both an idle screen and pkg.canQuote. Decline depends only
    // on the busy flag, so a request that cannot be quoted can still be declined.
    val canQuote = !isBusy && pkg.canQuote
    // When a quote is required there is no price to accept, so the main button opens the offer
    // sheet. Otherwise it opens the vehicle sheet to accept the listed driverNet. Only this button
    // shows the loading state.
    val quote: @Composable (Modifier) -> Unit = { modifier ->
        if (pkg.isQuoteRequired) {
            NccButton(
                title = if (pkg.isPackage) "Quota il pacchetto" else "Quota il prezzo",
                onClick = onOffer,
                style = NccButtonStyle.Azure,
                modifier = modifier,
                icon = NccIcons.eurosign,
                isLoading = isBusy,
                enabled = canQuote
            )
        } else {
            NccButton(
                title = "Mi propongo a ${DispatchFormat.currency(pkg.driverNet)}",
                onClick = onPropose,
                style = NccButtonStyle.Navy,
                modifier = modifier,
                icon = Icons.Filled.DirectionsCar,
                isLoading = isBusy,
                enabled = canQuote
            )
        }
    }
    val offer: @Composable (Modifier) -> Unit = { modifier ->
        NccButton(
            title = "Altro prezzo",
            onClick = onOffer,
            style = NccButtonStyle.Outline,
            modifier = modifier,
            icon = NccIcons.plus,
            enabled = canQuote
        )
    }
    val decline: @Composable (Modifier) -> Unit = { modifier ->
        NccButton(
            title = "Non disponibile",
            onClick = onDecline,
            style = NccButtonStyle.DestructiveOutline,
            modifier = modifier,
            icon = NccIcons.xmark,
            enabled = !isBusy
        )
    }

    Column(
        modifier = Modifier.padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Wide: one row with equal-width buttons. "Altro prezzo" is left out when a quote is
        // required, because the main button already opens the offer sheet. Narrow: the main button
        // sits on top at its natural width, with offer and decline split below, or decline alone.
        if (nlc.isRegularOrWider) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                quote(Modifier.weight(1f))
                if (!pkg.isQuoteRequired) offer(Modifier.weight(1f))
                decline(Modifier.weight(1f))
            }
        } else {
            if (pkg.isQuoteRequired) {
                quote(Modifier)
                decline(Modifier)
            } else {
                quote(Modifier)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    offer(Modifier.weight(1f))
                    decline(Modifier.weight(1f))
                }
            }
        }
        // Repeats the package's all-or-nothing note under the buttons, so it is visible at the
        // moment of choosing.
        pkg.allOrNothingNote?.let {
            NccText(
                text = it,
                style = nccTextStyle(
                    NccFont.size(NccFont.Style.Caption, nlc) - 0.5f,
                    color = BkColor.muted
                )
            )
        }
    }
}

/* ---------- Sheets, dialog and clock ---------- */

internal fun declineConfirmTitle(pkg: DispatchPackage): String =
    if (pkg.isPackage) "Non disponibile per tutte e ${pkg.legCount} le tratte?" else "Non sei disponibile per questa corsa?"

/** Pill al posto del countdown quando la richiesta non ha una finestra di risposta. */
@Composable
private fun QuotesSentPill() {
    NccPill("Nessuna scadenza per rispondere", BkChipTone.Azure, icon = NccIcons.clock)
}

/** Ora corrente che avanza ogni secondo; riparte quando cambia [key]. */
@Composable
private fun rememberNowMs(key: Long): Long {
    // Keying remember on the deadline resets now to the current time as soon as the deadline
    // changes. Without it, the first frame would use the stale time. LaunchedEffect with the same
    // key cancels the old loop and starts a new one. Because it ticks every 1000 ms, the shown
    // time can trail the real clock by up to a second.
    var now by remember(key) { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(key) {
        while (true) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }
    return now
}

/**
 * Both a dismiss request and "Annulla" call onDismiss. The confirm label uses the danger colour
 * when destructive and azure otherwise.
 */
@Composable
internal fun DispatchConfirmDialog(
    title: String,
    confirmLabel: String,
    destructive: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                NccText(confirmLabel, style = nccTextStyle(15f, FontWeight.SemiBold, if (destructive) BkColor.danger else BkColor.azure))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { NccText("Annulla") } },
        title = { NccText(title, style = nccTextStyle(17f, FontWeight.SemiBold, BkColor.ink)) },
        containerColor = BkColor.card,
    )
}

/** L'esito del caricamento dei veicoli della flotta; durante il caricamento null. */
@Composable
private fun rememberOfferVehicles(api: NccApi): Result<List<VehicleCard>>? =
    produceState<Result<List<VehicleCard>>?>(null, api) {
        // runCatching turns any thrown error into a failed Result, so the picker can show an error
        // instead of the exception escaping. produceState starts with null while loading and
        // reloads if api changes. Every sheet opening starts a fresh load.
        value = runCatching { api.vehicles().vehicles }
    }.value

@Composable
private fun VehiclePicker(loaded: Result<List<VehicleCard>>?, selected: VehicleCard?, onSelect: (VehicleCard) -> Unit) {
    // The checks run in order: failure first, then a null list, which can only mean still loading,
    // then an empty fleet, then one chip per vehicle. The selected chip is matched by id, not by
    // object identity.
    val vehicles = loaded?.getOrNull()
    when {
        loaded?.isFailure == true -> NccText("Impossibile caricare i veicoli: chiudi e riprova.", style = nccFont(NccFont.Style.Meta, BkColor.danger))
        vehicles == null -> NccText("Caricamento veicoli…", style = nccFont(NccFont.Style.Meta, BkColor.muted))
        vehicles.isEmpty() -> NccText("Nessun veicolo disponibile: aggiungine uno dal profilo.", style = nccFont(NccFont.Style.Meta, BkColor.danger))
        else -> NccFlowRow(horizontalSpacing = 8.dp) {
            vehicles.forEach { v ->
                NccFilterChip(
                    label = "${v.name} · ${DispatchFormat.vehicleLabel(v.vehicleType)}",
                    selected = v.id == selected?.id,
                    onClick = { onSelect(v) },
                )
            }
        }
    }
}

/** Il veicolo proposto di default: il primo del tipo richiesto, altrimenti il primo. */
private fun defaultVehicle(vehicles: List<VehicleCard>?, pkg: DispatchPackage): VehicleCard? =
    vehicles?.firstOrNull { it.vehicleType == pkg.lead.vehicleType } ?: vehicles?.firstOrNull()

/**
 * The sheet confirms acceptance at the listed driverNet. The only choice left to the driver is the
 * vehicle.
 */
@Composable
internal fun ProposeVehicleSheet(
    api: NccApi,
    pkg: DispatchPackage,
    onClose: () -> Unit,
    onConfirm: (VehicleCard) -> Unit,
) {
    val vehicles = rememberOfferVehicles(api)
    var picked by remember { mutableStateOf<VehicleCard?>(null) }
    // A vehicle the driver picked wins. Otherwise the default is recomputed on each composition,
    // so it appears by itself once the list arrives. It stays null while loading, on failure or
    // with an empty fleet, and that disables confirm.
    val vehicle = picked ?: defaultVehicle(vehicles?.getOrNull(), pkg)
    NccSheetScaffold(
        title = "Con quale veicolo?",
        onDismiss = onClose,
        primary = {
            NccButton(
                title = "Mi propongo a ${DispatchFormat.currency(pkg.driverNet)}",
                onClick = { vehicle?.let(onConfirm) },
                style = NccButtonStyle.Navy,
                icon = Icons.Filled.DirectionsCar,
                enabled = vehicle != null,
                testTag = "propose-confirm",
            )
        },
    ) {
        NccText(pkg.compactLabel, style = nccFont(NccFont.Style.Body, BkColor.muted))
        VehiclePicker(vehicles, vehicle) { picked = it }
    }
}

@Composable
internal fun RequestOfferSheet(
    api: NccApi,
    pkg: DispatchPackage,
    onClose: () -> Unit,
    onConfirm: (Double, VehicleCard) -> Unit,
) {
    val vehicles = rememberOfferVehicles(api)
    var picked by remember { mutableStateOf<VehicleCard?>(null) }
    var text by remember { mutableStateOf("") }
    val vehicle = picked ?: defaultVehicle(vehicles?.getOrNull(), pkg)
    // Spaces are trimmed and a comma becomes a dot, so "85,50" parses to 85.5. A
    // thousands-separated "1.234,5" becomes "1.234.5", which fails to parse, so net is null. Empty
    // or non-numeric text also gives null.
    val net = text.trim().replace(',', '.').toDoubleOrNull()
    // Confirm needs a parsed amount inside the package's net range from isNetInRange, plus a
    // vehicle.
    val inRange = net != null && pkg.isNetInRange(net)
    NccSheetScaffold(
        title = if (pkg.isPackage) "Quota il pacchetto" else "La tua quota",
        onDismiss = onClose,
        primary = {
            NccButton(
                title = if (net != null) "Proponi ${DispatchFormat.currency(net)}" else "Proponi",
                onClick = { if (net != null && vehicle != null) onConfirm(net, vehicle) },
                style = NccButtonStyle.Azure,
                icon = NccIcons.eurosign,
                enabled = inRange && vehicle != null,
                testTag = "offer-confirm",
            )
        },
    ) {
        NccTextField(
            label = "Netto a te (€)",
            value = text,
            onValueChange = { text = it },
            placeholder = DispatchFormat.euroInline(pkg.netMin),
            icon = NccIcons.eurosign,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            testTag = "offer-net",
        )
        // The hint turns into a danger-coloured error only when a parsed amount is outside the
        // range. Empty or unparseable input keeps the neutral hint.
        NccText(
            if (net != null && !inRange) "Il netto deve essere ${pkg.netRangeLabel}." else "Proponi un netto ${pkg.netRangeLabel}.",
            style = nccFont(NccFont.Style.Meta, if (net != null && !inRange) BkColor.danger else BkColor.muted),
        )
        pkg.allOrNothingNote?.let { NccText(it, style = nccFont(NccFont.Style.Meta, BkColor.muted)) }
        VehiclePicker(vehicles, vehicle) { picked = it }
    }
}
