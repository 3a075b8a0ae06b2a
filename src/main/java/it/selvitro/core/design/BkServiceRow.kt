/*
 * Renders one booking service as a Compose timeline row. The row puts a narrow gutter (slot time,
 * accent dot and a fading line) beside a card that stacks the supplier badge, route, guest, meta
 * items, a divider, and a foot with the driver and the balance chip. BkServiceTimelineRow derives
 * the accent from the row data and passes it only to the gutter, while the card reads the same
 * BkServiceRowData directly. RouteHeadline, BkSupplierBadge and BkGuestLine are public and take
 * size parameters, so they can also be used outside this row.
 */
package it.selvitro.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CardTravel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Train
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import it.selvitro.core.design.v2.NccAvatar
import it.selvitro.core.design.v2.NccPill
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Service row: a coloured time gutter next to one timeline card holding the
 * supplier, route, guest, meta line (pax, luggage, flight/train, vehicle),
 * assigned driver and balance status. The accent is danger when no driver is
 * assigned, ok when the balance is collected, azure otherwise.
 */
@Composable
fun BkServiceTimelineRow(service: BkServiceRowData, modifier: Modifier = Modifier) {
    // Branch order matters: a missing driver outranks everything, so a service whose balance is
    // collected but that has no driver still gets the danger accent. An empty driver name counts
    // as missing, the same test DriverBadge uses.
    val accent =
        when {
            service.assignedDriverName.isNullOrEmpty() -> BkColor.danger
            service.isBalanceCollected -> BkColor.ok
            else -> BkColor.azure
        }
    // IntrinsicSize.Min sizes the row to its children's minimum intrinsic height, giving the
    // gutter's fillMaxHeight a bounded height so its line stretches to the card's height.
    Row(
        modifier = modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TimelineGutter(time = service.slotTime, accent = accent)
        // TimelineCard is a RowScope extension so it can take weight(1f), which gives it the width
        // left after the 46dp gutter and the 12dp gap.
        TimelineCard(service = service)
    }
}

/**
 * Fixed-width gutter; a null time shows a dash. The 14dp top padding equals the card's inner
 * padding, so the time starts level with the card's first content.
 */
@Composable
private fun TimelineGutter(time: String?, accent: Color) {
    Column(
        modifier = Modifier.width(46.dp).fillMaxHeight().padding(top = 14.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = time ?: "—",
            style = BkType.numberStyle(14.sp, FontWeight.Black).copy(color = BkColor.ink),
        )
        Column(
            modifier = Modifier.padding(start = 3.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The shadow comes before the clip so the accent-tinted glow is drawn around the 7dp
            // dot instead of being cut to its circle.
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .shadow(elevation = 5.dp, shape = CircleShape, ambientColor = accent.copy(alpha = 0.55f), spotColor = accent.copy(alpha = 0.55f))
                    .clip(CircleShape)
                    .background(accent),
            )
            // weight(1f) inside the inner column gives this 2dp line all height left below the
            // dot, and the gradient fades the accent from 0.45 to 0.03 alpha.
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .weight(1f)
                    .background(Brush.verticalGradient(listOf(accent.copy(alpha = 0.45f), accent.copy(alpha = 0.03f)))),
            )
        }
    }
}

@Composable
private fun RowScope.TimelineCard(service: BkServiceRowData) {
    // The same shape is used for both the clip and the border, so the background and the outline
    // share rounded corners.
    val shape = RoundedCornerShape(BkRadius.card)
    Column(
        modifier = Modifier
            .weight(1f)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(BkColor.card2.copy(alpha = 0.85f), BkColor.card)))
            .border(1.dp, BkColor.line2, shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Head: supplier badge and route.
        service.supplier?.takeIf { it.isNotEmpty() }?.let { BkSupplierBadge(it) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The headline takes the remaining width, so a long route ellipsizes while the spacer
            // and chevron stay pinned at the right edge.
            RouteHeadline(
                route = service.routeLabel,
                from = service.fromLabel,
                to = service.toLabel,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(14.dp), BkColor.faint)
        }
        // Guest line.
        BkGuestLine(service)
        // Meta line.
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // Pax is always shown, even when it is 0. Luggage is shown only when it is non-empty.
            MetaItem(icon = Icons.Filled.People, text = "${service.pax} pax")
            service.luggage?.takeIf { it.isNotEmpty() }?.let { MetaItem(icon = Icons.Filled.CardTravel, text = it) }
            when {
                // A flight wins over a train: when both numbers are set, only the flight item and
                // its status badge appear. When neither is set, this slot renders nothing.
                !service.flightNumber.isNullOrEmpty() -> {
                    MetaItem(icon = Icons.Filled.Flight, text = service.flightNumber)
                    FlightStatusBadge(service.flightStatus, service.flightDelayMinutes)
                }
                !service.trainNumber.isNullOrEmpty() -> {
                    MetaItem(icon = Icons.Filled.Train, text = service.trainNumber)
                    TrainStatusBadge(service.trainStatus, service.trainDelayMinutes)
                }
            }
            // Only the first character is uppercased, so "sedan" shows as "Sedan". An empty
            // vehicleType still renders the car icon with no text.
            MetaItem(icon = Icons.Filled.DirectionsCar, text = service.vehicleType.replaceFirstChar { it.uppercase() })
        }
        // A 1dp full-width box serves as the divider between the meta line and the foot.
        Box(Modifier.fillMaxWidth().height(1.dp).background(BkColor.line))
        // Foot: assignee left, balance status right.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            DriverBadge(service.assignedDriverName)
            // The weighted spacer absorbs all free width, pushing the status chip to the right
            // edge whatever the driver badge's width.
            Spacer(Modifier.weight(1f))
            StatusChip(service)
        }
    }
}

/**
 * Route headline, optionally with a muted from→to sub-line when a [route]
 * label exists (else the from→to is the headline).
 */
@Composable
fun RouteHeadline(route: String?, from: String?, to: String?, modifier: Modifier = Modifier, headlineSize: TextUnit = 14.sp, sublineSize: TextUnit = 12.sp) {
    // Missing endpoints become dashes. For example, from "Roma" with a null to gives "Roma  →  —",
    // with only the arrow in azure.
    val line = buildAnnotatedString {
        append(from ?: "—")
        withStyle(SpanStyle(color = BkColor.azure)) { append("  →  ") }
        append(to ?: "—")
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        // With a route label, the label becomes the bold headline and from→to drops to a muted
        // smaller sub-line. Without one, from→to takes the headline style itself.
        if (!route.isNullOrEmpty()) {
            Text(route, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, style = TextStyle(color = BkColor.ink, fontSize = headlineSize, fontWeight = FontWeight.Bold))
            Text(line, maxLines = 2, overflow = TextOverflow.Ellipsis, softWrap = false, style = TextStyle(color = BkColor.muted, fontSize = sublineSize, fontWeight = FontWeight.Medium))
        } else {
            Text(line, maxLines = 2, overflow = TextOverflow.Ellipsis, softWrap = false, style = TextStyle(color = BkColor.ink, fontSize = headlineSize, fontWeight = FontWeight.Bold))
        }
    }
}

@Composable
private fun MetaItem(icon: ImageVector, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.5.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(10.dp), BkColor.faint)
        Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, style = TextStyle(color = BkColor.muted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold))
    }
}

@Composable
private fun DriverBadge(name: String?) {
    // A null or empty name shows the danger-toned "DA ASSEGNARE" pill, matching the danger accent
    // chosen for the gutter.
    if (!name.isNullOrEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            NccAvatar(name = name, size = 22.dp)
            Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, style = TextStyle(color = BkColor.ink, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold))
        }
    } else {
        NccPill(text = "DA ASSEGNARE", tone = BkChipTone.Danger)
    }
}

/** Outstanding balance / collected state as a chip. */
@Composable
private fun StatusChip(service: BkServiceRowData) {
    // A collected balance wins over any amount. Otherwise only a positive balance gets an amber
    // chip; a null, zero or negative balance renders no chip at all.
    when {
        service.isBalanceCollected -> NccPill(text = "Incassata", tone = BkChipTone.Ok, icon = Icons.Filled.Check)
        (service.balanceAmount ?: 0.0) > 0.0 ->
            NccPill(text = "Saldo " + formatEurCurrency(service.balanceAmount ?: 0.0), tone = BkChipTone.Amber)
    }
}

/** Formats [value] in euros (Italian locale), dropping decimals for whole amounts. */
private fun formatEurCurrency(value: Double): String =
    NumberFormat.getCurrencyInstance(Locale.ITALY).apply {
        currency = Currency.getInstance("EUR")
        // Whole amounts drop the decimals: 150.0 % 1.0 is 0.0, so 0 fraction digits are used,
        // while 150.5 leaves a remainder and keeps 2 digits.
        maximumFractionDigits = if (value % 1.0 == 0.0) 0 else 2
    }.format(value)

/** B2B sender badge: an azure pill with a business icon and the sender name. */
@Composable
fun BkSupplierBadge(name: String, modifier: Modifier = Modifier) {
    // The same azure tints the pill background at 10% alpha and draws the icon and text at full
    // strength.
    val v = BkColor.azure
    Row(
        modifier =
            modifier
                .clip(RoundedCornerShape(50))
                .background(v.copy(alpha = 0.10f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Business, null, Modifier.size(11.dp), v)
        // The name is one line with no wrapping, so a long supplier name ellipsizes within the
        // width the parent allows.
        Text(
            name,
            style = TextStyle(color = v, fontSize = 10.5.sp, fontWeight = FontWeight.Black, letterSpacing = 0.3.sp),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Guest line (person icon + guest name); renders nothing when the name is empty. */
@Composable
fun BkGuestLine(service: BkServiceRowData, modifier: Modifier = Modifier, size: Dp = 13.dp) {
    val guest = service.guestName
    // Returning early emits no layout node, so the card's 9dp spacedBy adds no extra gap for a
    // missing guest.
    if (guest.isNullOrEmpty()) return
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        // The circle and icon are derived from size. At the default 13dp, the circle is 21dp and
        // the icon 9dp.
        Box(
            modifier = Modifier.size(size + 8.dp).clip(CircleShape).background(BkColor.azure.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Person, null, Modifier.size(size - 4.dp), BkColor.azure)
        }
        Text(
            guest,
            style = TextStyle(color = BkColor.ink, fontSize = size.value.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
