/*
 * Shows a server-loaded notification list on a pull-to-refresh page, built from pure helpers and
 * composables. The helpers map a row's `type` and `refCode` to a tier, icon, glyph shape, tap
 * target and relative time. NotificationsScreen keeps four remembered state holders. A
 * LaunchedEffect keyed on `reloadToken` and the page's refresh callback both fill them through
 * `load`. The page body picks the loading, error, empty-plus-explainer or feed branch from that
 * state. Each FeedRow resolves its tap target and hands the row's fields to NotificationRow, which
 * draws a NotificationGlyph, the text and an UnreadDot; the internal lambda values at the end wrap
 * these pieces as ready-made slot content.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Euro
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.NccDataRefresh
import it.selvitro.ncc.data.NotificationCard
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccCardTint
import it.selvitro.ncc.design.NccChevron
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

import java.util.Locale

import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.ui.draw.clip
import it.selvitro.ncc.design.NccDividedColumn

/**
 * Server-backed notification feed: loads the notifications, clears the
 * unread marker once they have been shown, and routes each row's tap to
 * the pricing search, the booking or the plain detail.
 */

/** Maps the backend's `type` value to its visual tier. */
fun notificationTier(type: String): NotificationTier = when (type) {
    "payment" -> NotificationTier.Payment
    "dispatch" -> NotificationTier.Dispatch
    "document" -> NotificationTier.Document
    "service" -> NotificationTier.Service
    else -> NotificationTier.Other
}

/**
 * All four state holders are created with `remember`, so they survive recomposition but start over
 * if the screen leaves composition. Every navigation callback defaults to a no-op, so a caller
 * that omits one gets taps that do nothing.
 */
@Composable
fun NotificationsScreen(
    api: NccApi,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onOpenPricing: (String) -> Unit = {},
    onOpenBooking: (String) -> Unit = {},
    onOpenDetail: (NotificationCard) -> Unit = {},
    /** Changing this value reloads the feed. */
    reloadToken: Int = 0,
) {
    StatusBarIcons(dark = false)

    val notifications = remember { mutableStateOf<List<NotificationCard>>(emptyList()) }
    // Snapshot of the ids that were unread when the list arrived. It is kept separate from the
    // cards because `load` marks everything read straight after the fetch, and the dots must still
    // show on this visit.
    val unreadAtLoad = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Starts true so the first frame shows the skeleton rows. Only `load` writes it, and only to
    // false, so a later reload or refresh keeps the current list on screen instead of swapping
    // back to the skeleton.
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Runs once on first composition and again whenever `reloadToken` changes. Each restart
    // cancels a load that is still in flight before it starts the new one.
    LaunchedEffect(reloadToken) {
        load(api, notifications, unreadAtLoad, errorMessage, isLoading)
    }

    // Pull-to-refresh reloads the feed through the same path.
    val onRefresh: suspend () -> Unit = {
        load(api, notifications, unreadAtLoad, errorMessage, isLoading)
    }

    NccPage(
        header = {
            NccPushHeader(
                title = "Notifiche",
                onBack = onBack,
                kicker = "Gestione",
            )
        },
        contentPadding = contentPadding,
        onRefresh = onRefresh,
    ) {
        // Branch order matters. Loading wins over everything else. An error is only stored while
        // the list is empty, so the error branch and the feed branch never compete.
        if (isLoading.value) {
            item(key = "loading") { LoadingRows() }
        } else if (errorMessage.value != null) {
            item(key = "error") {
                NccEmptyState(
                    icon = NccIcons.wifiSlash,
                    title = "Impossibile caricare",
                    modifier = Modifier.padding(top = 8.dp),
                    message = errorMessage.value,
                )
            }
        } else if (notifications.value.isEmpty()) {
            item(key = "empty") {
                NccEmptyState(
                    icon = Icons.Filled.Notifications,
                    title = "Nessuna notifica",
                    modifier = Modifier.padding(top = 8.dp),
                    message = "Aggiorna: tira verso il basso la pagina.",
                )
            }
            // The explainer is a separate keyed item below the empty state, so it only appears
            // when a load succeeded and returned no rows.
            item(key = "explainer") { ExplainerCard() }
        } else {
            item(key = "feed") {
                NccGroup {
                    // The dot comes from the load-time snapshot, not from `card.isUnread`, so it
                    // matches what was unread when the feed arrived. Rows turn read only after a
                    // later reload.
                    for (card in notifications.value) {
                        item {
                            FeedRow(
                                item = card,
                                isUnread = card.id in unreadAtLoad.value,
                                onOpenPricing = onOpenPricing,
                                onOpenBooking = onOpenBooking,
                                onOpenDetail = onOpenDetail,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Fetches the feed; when it contains unread rows, marks them read
 * best-effort and bumps [NccDataRefresh] on success. A failed load only
 * shows an error when there is nothing on screen yet. */
private suspend fun load(
    api: NccApi,
    notifications: MutableState<List<NotificationCard>>,
    unreadAtLoad: MutableState<Set<String>>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    try {
        // A thrown exception skips all four assignments below, so the previous list, snapshot and
        // error stay as they were.
        val response = api.notifications()
        notifications.value = response.notifications
        // The snapshot is taken from the fresh list before the mark-read call, so it reflects the
        // state before clearing.
        unreadAtLoad.value = unreadIdsAtLoad(response.notifications)
        errorMessage.value = null
        // The mark-read request is sent only when at least one row was unread, so an already-read
        // feed costs a single request.
        if (unreadAtLoad.value.isNotEmpty()) {
            // A failing mark-read is swallowed by `runCatching` and never reaches the error path.
            // The list stays visible, and the shared refresh signal is bumped only when the call
            // succeeded.
            val cleared = runCatching { api.markNotificationsRead() }.isSuccess
            if (cleared) NccDataRefresh.bump()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // When a reload fails while rows are already shown, the stale rows are kept and no error
        // replaces them. The message falls back to a fixed text when the exception has none.
        if (notifications.value.isEmpty()) {
            errorMessage.value = e.message ?: "Errore di rete."
        }
    }
    // Reached after both success and failure, so a failed first load leaves the skeleton and shows
    // the error state.
    isLoading.value = false
}

/** Ids of the rows that were unread when the feed was loaded; these keep
 * their unread dot even after the feed is marked read. */
fun unreadIdsAtLoad(notifications: List<NotificationCard>): Set<String> =
    notifications.filter { it.isUnread }.map { it.id }.toSet()

/** The search text carried by a `pricing:` ref code, with dashes turned
 * into spaces; null for any other ref code or an empty slug. */
fun pricingSearch(refCode: String?): String? =
    when {
        // The prefix check is case-sensitive and untrimmed. So " pricing:x" is not a pricing ref
        // here, and it also fails `bookingRefCode` after trimming, which ends in the detail
        // target.
        refCode == null || !refCode.startsWith("pricing:") -> null
        // "pricing:" with nothing after it is rejected here. Because `bookingRefCode` also rejects
        // it, the row falls through to the detail target. Example: "pricing:roma-centro" yields
        // "roma centro".
        refCode.removePrefix("pricing:").isEmpty() -> null
        else -> refCode.removePrefix("pricing:").replace("-", " ")
    }

/** The trimmed booking ref code, or null when it is blank or a
 * `pricing:` ref code. */
fun bookingRefCode(refCode: String?): String? {
    // A null ref is treated as blank. Example: "  AB12 " becomes "AB12", and "   " becomes null.
    val trimmed = refCode?.trim() ?: ""
    return if (trimmed.isEmpty() || trimmed.startsWith("pricing:")) null else trimmed
}

/** Decide the tap target from the persisted ref_code. */
fun notificationTapTarget(refCode: String?): NotificationTap =
    when (val search = pricingSearch(refCode)) {
        // Precedence is pricing, then booking, then detail. Example: null yields Detail, "AB12"
        // yields Booking("AB12"), and "pricing:a-b" yields Pricing("a b").
        null -> when (val booking = bookingRefCode(refCode)) {
            null -> NotificationTap.Detail
            else -> NotificationTap.Booking(booking)
        }
        else -> NotificationTap.Pricing(search)
    }

/** Opportunities get a ring, payments a filled disc, everything else the
 * plain icon. */
fun notificationGlyphShape(type: String, isOpportunity: Boolean): NotificationGlyphShape = when {
    // The opportunity check comes first, so a payment-type row whose ref is a pricing search gets
    // the ring, not the filled disc.
    isOpportunity -> NotificationGlyphShape.Ring
    notificationTier(type) == NotificationTier.Payment -> NotificationGlyphShape.FilledDisc
    else -> NotificationGlyphShape.Plain
}

@Composable
private fun FeedRow(
    item: NotificationCard,
    isUnread: Boolean,
    onOpenPricing: (String) -> Unit,
    onOpenBooking: (String) -> Unit,
    onOpenDetail: (NotificationCard) -> Unit,
) {
    // The target is recomputed on each recomposition from `refCode`. The row's opportunity styling
    // comes from the same decision, so a row styled as an opportunity always opens pricing when
    // tapped.
    val tap = notificationTapTarget(item.refCode)
    NotificationRow(
        type = item.type,
        isOpportunity = tap is NotificationTap.Pricing,
        title = item.title,
        preview = item.body,
        time = relativeTime(item.createdAtValue),
        isUnread = isUnread,
        modifier = Modifier
            .testTag("notification-row")
            .clickable(role = Role.Button) {
                // The Detail case passes the whole card rather than a string, because it has no
                // ref to carry.
                when (tap) {
                    is NotificationTap.Pricing -> onOpenPricing(tap.search)
                    is NotificationTap.Booking -> onOpenBooking(tap.refCode)
                    NotificationTap.Detail -> onOpenDetail(item)
                }
            },
    )
}

@Composable
private fun NotificationRow(
    type: String,
    isOpportunity: Boolean,
    title: String,
    preview: String?,
    time: String?,
    isUnread: Boolean,
    modifier: Modifier = Modifier,
    showsChevron: Boolean = true,
    iconOnWhite: Boolean = false,
    icon: ImageVector? = null,
    tint: Color? = null,
) {
    val nlc = nccLayout()
    // Wide layouts use a 72dp minimum height and centered rows. The time sits in a fixed 80dp
    // column with the dot and chevron inline. Compact layouts align to the top and stack the time
    // above the dot and chevron.
    val wide = nlc.isRegularOrWider
    val circle = nlc.pick(48.dp, 52.dp, 56.dp)
    val metaSize = NccFont.size(NccFont.Style.Meta, nlc)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (wide) 72.dp else 0.dp)
            .padding(horizontal = NccDims.cardPadding(nlc), vertical = nlc.pick(14.dp, 14.dp, 16.dp)),
        horizontalArrangement = Arrangement.spacedBy(nlc.pick(14.dp, 16.dp, 20.dp)),
        verticalAlignment = if (wide) Alignment.CenterVertically else Alignment.Top,
    ) {
        NotificationGlyph(type, isOpportunity, circle, iconOnWhite, icon, tint)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            NccText(
                title,
                style = nccTextStyle(NccFont.size(NccFont.Style.RowTitle, nlc) + 1, FontWeight.SemiBold, BkColor.Ink),
            )
            // A null or empty preview adds no text at all, so it leaves no blank line and no extra
            // 4dp gap.
            preview?.takeIf { it.isNotEmpty() }?.let {
                NccText(
                    it,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    style = nccTextStyle(metaSize + 1, color = BkColor.Muted),
                )
            }
        }
        if (wide) {
            if (time != null) {
                NccText(
                    time,
                    Modifier.width(80.dp),
                    textAlign = TextAlign.End,
                    style = nccTextStyle(metaSize, color = BkColor.Muted, tabular = true),
                )
            }
            // In the wide layout the dot is drawn only together with the chevron, so rows built
            // with `showsChevron = false` show neither. The compact layout below still draws the
            // dot whenever a time or a chevron is present.
            if (showsChevron) {
                // The fixed 10dp box keeps the chevron in the same place whether the 8dp dot is
                // painted or transparent.
                Box(Modifier.width(10.dp), contentAlignment = Alignment.Center) {
                    UnreadDot(isUnread)
                }
                NccChevron()
            }
        } else if (time != null || showsChevron) {
            // Compact layout: time above the unread dot and chevron.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.End,
            ) {
                if (time != null) {
                    NccText(time, style = nccTextStyle(metaSize, color = BkColor.Muted, tabular = true))
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UnreadDot(isUnread)
                    if (showsChevron) {
                        NccChevron()
                    }
                }
            }
        }
    }
}

@Composable
private fun UnreadDot(isUnread: Boolean) {
    // A read row paints the dot transparent instead of leaving it out, so read and unread rows
    // keep the same width and the chevrons line up.
    Box(
        Modifier
            .size(8.dp)
            .background(if (isUnread) BkColor.Azure else Color.Transparent, CircleShape),
    )
}

@Composable
fun NotificationGlyph(
    type: String,
    isOpportunity: Boolean,
    circle: Dp,
    onWhite: Boolean = false,
    icon: ImageVector? = null,
    tint: Color? = null,
) {
    // The type supplies defaults. An explicit tint overrides both the opportunity green and the
    // type tint.
    val (defaultIcon, defaultTint) = notificationVisual(type)
    val color = tint ?: if (isOpportunity) BkColor.Ok else defaultTint
    // An explicit icon forces the plain shape, so custom-icon rows such as the explainer rows
    // never turn into a euro disc or ring.
    val shape = if (icon != null) NotificationGlyphShape.Plain
        else notificationGlyphShape(type, isOpportunity)
    Box(
        modifier = Modifier
            .size(circle)
            .background(if (onWhite) Color.White else color.copy(alpha = 0.12f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The inner disc or ring is 42% of the circle. Example: a 48dp circle gives about 20.2dp,
        // with the euro at 62% (about 12.5dp) in the disc or 58% (about 11.7dp) in the ring. A
        // plain icon takes 48% of the circle, about 23dp.
        val glyph = circle * 0.42f
        when (shape) {
            NotificationGlyphShape.Plain -> Icon(
                icon ?: defaultIcon,
                null,
                Modifier.size(circle * 0.48f),
                color,
            )
            NotificationGlyphShape.FilledDisc -> Box(
                modifier = Modifier
                    .size(glyph)
                    .background(color, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Euro,
                    null,
                    Modifier.size(glyph * 0.62f),
                    Color.White,
                )
            }
            NotificationGlyphShape.Ring -> Box(
                modifier = Modifier
                    .size(glyph)
                    .border(2.dp, color, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Euro, null, Modifier.size(glyph * 0.58f), color)
            }
        }
    }
}

@Composable
private fun LoadingRows() {
    // Four fixed placeholder rows at 60% opacity, each with a 48dp disc and two bars.
    NccGroup(modifier = Modifier.alpha(0.6f)) {
        repeat(4) {
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(48.dp).background(BkColor.Muted.copy(alpha = 0.12f), CircleShape))
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Box(
                            Modifier
                                .width(180.dp)
                                .height(14.dp)
                                .background(BkColor.Muted.copy(alpha = 0.12f), RoundedCornerShape(4.dp)),
                        )
                        Box(
                            Modifier
                                .width(120.dp)
                                .height(10.dp)
                                .background(BkColor.Muted.copy(alpha = 0.12f), RoundedCornerShape(4.dp)),
                        )
                    }
                }
            }
        }
    }
}

/** Shown under the empty state: explains which kinds of notification
 * arrive here. */
@Composable
private fun ExplainerCard() {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        NccSectionTitle("Cosa arriverà qui")
        // Padding is zero because each NotificationRow applies its own horizontal and vertical
        // padding.
        NccCard(padding = 0.dp, tint = NccCardTint.Azure) {
            ExplainerRow(Icons.Filled.Bolt, BkColor.Amber, "Corse", "Quando arriva una nuova richiesta di servizio.")
            ExplainerRow(Icons.Filled.Euro, BkColor.Ok, "Pagamenti", "Quando un pagamento viene registrato.")
            ExplainerRow(Icons.Filled.Description, BkColor.Amber, "Documenti", "Quando un documento viene aggiornato.")
            ExplainerRow(Icons.Filled.DirectionsCar, BkColor.Azure, "Servizi", "Quando cambia lo stato di un servizio.")
        }
    }
}

@Composable
private fun ExplainerRow(icon: ImageVector, tint: Color, title: String, detail: String) {
    // The empty type maps to the Other tier, but the explicit icon and tint replace that tier's
    // visuals. With no time, no chevron and the dot off, the row is display-only and has no click
    // handler.
    NotificationRow(
        type = "",
        isOpportunity = false,
        title = title,
        preview = detail,
        time = null,
        isUnread = false,
        showsChevron = false,
        iconOnWhite = true,
        icon = icon,
        tint = tint,
    )
}

/** Icon and tint for a notification type. */
fun notificationVisual(type: String): Pair<ImageVector, Color> =
    when (notificationTier(type)) {
        // Dispatch and Document share the amber tint and are told apart only by their icons. Any
        // unknown type, including an empty string, gets the muted bell.
        NotificationTier.Dispatch -> Icons.Filled.Bolt to BkColor.Amber
        NotificationTier.Service -> Icons.Filled.DirectionsCar to BkColor.Azure
        NotificationTier.Payment -> Icons.Filled.Euro to BkColor.Ok
        NotificationTier.Document -> Icons.Filled.Description to BkColor.Amber
        NotificationTier.Other -> Icons.Filled.Notifications to BkColor.Muted
    }

/** Short Italian relative time ("ora", "5 min fa", "tra 2 gg"); empty
 * when the timestamp is unknown. */
fun relativeTime(createdAtMillis: Long?, nowMs: Long = System.currentTimeMillis()): String {
    if (createdAtMillis == null) return ""
    // A positive delta means the timestamp is in the past. A future timestamp gives a negative
    // delta and the "tra …" form.
    val delta = nowMs - createdAtMillis
    val past = delta >= 0L
    // The absolute value lets both directions share the same thresholds. Integer division
    // truncates, so 119 seconds gives 1 min.
    val seconds = abs(delta) / 1000L
    // Anything under a minute in either direction reads "ora".
    if (seconds < 60L) return "ora"
    val value: Long
    val unit: String
    if (seconds < 3600L) {
        value = seconds / 60L
        unit = "min"
    } else if (seconds < 86400L) {
        value = seconds / 3600L
        unit = "h"
    } else if (seconds < 604800L) {
        value = seconds / 86400L
        unit = "gg"
    } else if (seconds < 2592000L) {
        value = seconds / 604800L
        unit = "sett"
    } else if (seconds < 31536000L) {
        value = seconds / 2592000L
        unit = if (value == 1L) "mese" else "mesi"
    } else {
        value = seconds / 31536000L
        unit = if (value == 1L) "anno" else "anni"
    }
    // Plain `%d` adds no digit grouping, so large counts print as bare digits.
    val number = String.format(Locale.ITALIAN, "%d", value)
    return if (past) "$number $unit fa" else "tra $number $unit"
}

/**
 * Slot-content lambdas with a LazyItemScope receiver, so each can be passed directly as the body
 * of a lazy list item.
 */
internal val loadingRows: @Composable (LazyItemScope.() -> Unit) = {
    LoadingRows()
};

/**
 * Unlike the inline empty state in NotificationsScreen, this one uses the outlined
 * notifications-off icon and a different message.
 */
internal val emptyState: @Composable (LazyItemScope.() -> Unit) = {
    NccEmptyState(
        Icons.Outlined.NotificationsOff,
        "Nessuna notifica",
        Modifier.padding(top = 8.dp),
        "Le novità appariranno qui.",
    )
};

internal val explainerCard: @Composable (LazyItemScope.() -> Unit) = {
    ExplainerCard()
};

// Placeholder row shown while notifications are loading.
internal val skeletonRow: @Composable (() -> Unit) = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This placeholder uses a 44dp disc, one width step smaller than the 48dp disc in
        // LoadingRows, with bars clipped to rounded corners.
        Box(Modifier.size(44.dp).background(BkColor.Card2, CircleShape))
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Box(
                Modifier
                    .width(170.dp)
                    .height(11.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(BkColor.Card2)
            )
            Box(
                Modifier
                    .width(230.dp)
                    .height(9.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(BkColor.Card2)
            )
        }
        // The weighted spacer fills the rest of the row, so the placeholder spans the full width
        // like a real row.
        Spacer(Modifier.weight(1f))
    }
};

/**
 * The three priority rows reuse the explainer row styling: a custom icon on white, no time, no dot
 * and no chevron.
 */
internal val highPriorityRow: @Composable (() -> Unit) = {
    ExplainerRow(
        Icons.Filled.Bolt,
        BkColor.Amber,
        "Alta priorità",
        "Urgenze e annullamenti, con suono dedicato.",
    )
};

internal val normalRow: @Composable (() -> Unit) = {
    ExplainerRow(
        Icons.Filled.Inbox,
        BkColor.Azure,
        "Normali",
        "Nuove proposte e modifiche d'orario.",
    )
};

internal val silentRow: @Composable (() -> Unit) = {
    ExplainerRow(
        Icons.Filled.Verified,
        BkColor.Ok,
        "Silenziose",
        "Conferme, acconti ricevuti e recensioni.",
    )
};

/**
 * Places the three priority rows, in high, normal and silent order, as items of an
 * NccDividedColumn.
 */
internal val cardContent: @Composable (ColumnScope.() -> Unit) = {
    NccDividedColumn {
        item(highPriorityRow)
        item(normalRow)
        item(silentRow)
    }
};
