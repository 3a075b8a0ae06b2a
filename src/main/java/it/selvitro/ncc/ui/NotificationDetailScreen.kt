/*
 * Shows one notification in full and provides the label, tone and timestamp helpers it uses. The
 * screen turns the card's refCode into a tap target once. That target then decides two things:
 * whether the header pill reads as an opportunity, and which call-to-action button appears under
 * the optional message body. The label and tone helpers map the type's tier to Italian text and a
 * chip tone, and an opportunity overrides the tier in both. Timestamps are formatted in Italian,
 * and a dash is shown when the value is missing or cannot be formatted.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.NotificationCard
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPageWidth
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccSeparator
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A tapped notification, in full: the header card, the message body when
 * there is one, and a call to action leading to the relevant detail when the
 * refCode points to one (booking → that booking; opportunity → pricing).
 */
@Composable
fun NotificationDetailScreen(
    item: NotificationCard,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onOpenBooking: (String) -> Unit = {},
    onOpenPricing: (String) -> Unit = {},
) {
    StatusBarIcons(dark = false)
    // The target is computed once so that the opportunity pill in the header and the Pricing
    // button below can never disagree; opportunity is true only for a Pricing target.
    val tap = notificationTapTarget(item.refCode)
    val opportunity = tap is NotificationTap.Pricing

    NccPage(
        width = NccPageWidth.Reading,
        contentPadding = contentPadding,
        header = {
            NccPushHeader(
                title = "Notifica",
                onBack = onBack,
                kicker = "Gestione",
            )
        },
    ) {
        // The whole detail is one lazy item under a fixed key, and the layout class is read inside
        // it so every size below follows the current layout.
        item(key = "detail") {
            val nlc = nccLayout()
            Column(
                modifier = Modifier.testTag("notification-detail"),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                HeaderCard(item, opportunity, nlc)
                // A null body and an empty body are treated alike, and in both cases no message
                // card is shown.
                item.body?.takeIf { it.isNotEmpty() }?.let { BodyCard(it, nlc) }
                // This when covers every NotificationTap case, so it shows at most one button.
                // That is why both buttons can share one test tag. A Booking target forwards its
                // refCode and a Pricing target forwards its search value.
                when (tap) {
                    is NotificationTap.Booking -> NccButton(
                        title = "Apri prenotazione",
                        onClick = { onOpenBooking(tap.refCode) },
                        style = NccButtonStyle.Navy,
                        icon = Icons.Filled.DirectionsCar,
                        testTag = "notification-detail-cta",
                    )
                    is NotificationTap.Pricing -> NccButton(
                        title = "Apri listino",
                        onClick = { onOpenPricing(tap.search) },
                        style = NccButtonStyle.Navy,
                        icon = NccIcons.eurosign,
                        testTag = "notification-detail-cta",
                    )
                    // No refCode → no sheet to open; the push detail IS
                    // the destination.
                    NotificationTap.Detail -> Unit
                }
            }
        }
    }
}

@Composable
private fun HeaderCard(item: NotificationCard, opportunity: Boolean, nlc: NccLayoutClass) {
    // The Meta size drives the clock icon and both stamp texts together. With a size of 12, for
    // example, the icon is 15 dp, because the icon is always three units larger than the text.
    val size = NccFont.size(NccFont.Style.Meta, nlc)
    NccCard(padding = NccDims.cardPadding(nlc)) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(nlc.pick(14.dp, 16.dp, 18.dp)),
                verticalAlignment = Alignment.Top,
            ) {
                NotificationGlyph(
                    type = item.type,
                    isOpportunity = opportunity,
                    circle = nlc.pick(48.dp, 52.dp, 56.dp),
                )
                // The weight lets the title and pill column take all the width the glyph leaves
                // free.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    NccText(
                        text = item.title,
                        style = NccFont.of(NccFont.Style.CardTitle, nlc, BkColor.ink),
                    )
                    // Both the text and the tone receive the opportunity flag, so an opportunity
                    // shows the same label and tone whatever its type.
                    NccPill(
                        text = notificationTypeLabel(item.type, opportunity),
                        tone = notificationChipTone(item.type, opportunity),
                    )
                }
            }
            NccSeparator()
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = NccIcons.clock,
                    contentDescription = null,
                    tint = BkColor.muted,
                    modifier = Modifier.size((size + 3).dp),
                )
                // Giving the absolute stamp the weight pushes the relative time to the end of the
                // row.
                NccText(
                    text = notificationTimestampLabel(item.createdAtValue),
                    style = nccTextStyle(size, FontWeight.SemiBold, BkColor.muted),
                    modifier = Modifier.weight(1f),
                )
                NccText(
                    text = relativeTime(item.createdAtValue),
                    style = nccTextStyle(size, color = BkColor.muted).copy(fontStyle = FontStyle.Italic),
                )
            }
        }
    }
}

@Composable
private fun BodyCard(body: String, nlc: NccLayoutClass) {
    val size = NccFont.size(NccFont.Style.Body, nlc)
    NccCard(padding = NccDims.cardPadding(nlc)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NccSectionTitle("Messaggio")
            // The selection container lets the reader select and copy the message text.
            SelectionContainer {
                // The line height grows with the font size. At a body size of 15, for example, 1.2
                // × 15 + 3 gives 21 sp.
                NccText(
                    text = body,
                    modifier = Modifier.fillMaxWidth(),
                    style = nccTextStyle(size, color = BkColor.ink).copy(
                        lineHeight = (1.2f * size + 3f).sp,
                    ),
                )
            }
        }
    }
}

/**
 * The pattern gives the full weekday, day, full month, year and 24-hour time, with Italian names.
 * The Italian weekday comes out in lower case, which is why the label code capitalises the first
 * character.
 */
private val NOTIFICATION_STAMP_FORMAT =
    DateTimeFormatter.ofPattern("EEEE d MMMM yyyy, HH:mm", Locale.ITALIAN)

/** The detail screen's absolute stamp, first letter capitalised; "—" when missing or unformattable. */
fun notificationTimestampLabel(createdAtMillis: Long?): String {
    // When no creation time is known, the function returns a dash without trying to format
    // anything.
    if (createdAtMillis == null) return "—"
    // Any exception thrown by the zone conversion or the formatting is caught here, and the label
    // falls back to the same dash.
    return runCatching {
        Instant.ofEpochMilli(createdAtMillis)
            .atZone(NCC_ROME_ZONE)
            .format(NOTIFICATION_STAMP_FORMAT)
            .replaceFirstChar { it.uppercase() }
    }.getOrDefault("—")
}

/** The translated type a pill shows — opaque keys never reach the user. */
fun notificationTypeLabel(type: String, isOpportunity: Boolean): String {
    // The opportunity flag is checked before the tier and overrides it entirely.
    if (isOpportunity) return "Opportunità"
    return when (notificationTier(type)) {
        NotificationTier.Dispatch -> "Gara"
        NotificationTier.Service -> "Servizio"
        NotificationTier.Payment -> "Pagamento"
        NotificationTier.Document -> "Documento"
        NotificationTier.Other -> "Avviso"
    }
}

/**
 * Tones mirror the labels from the function above, but they are not unique: opportunities and
 * payments both get Ok, and dispatch and document both get Amber. Only the pill's text tells these
 * pairs apart.
 */
fun notificationChipTone(type: String, isOpportunity: Boolean): BkChipTone {
    if (isOpportunity) return BkChipTone.Ok
    return when (notificationTier(type)) {
        NotificationTier.Dispatch -> BkChipTone.Amber
        NotificationTier.Service -> BkChipTone.Azure
        NotificationTier.Payment -> BkChipTone.Ok
        NotificationTier.Document -> BkChipTone.Amber
        NotificationTier.Other -> BkChipTone.Neutral
    }
}
