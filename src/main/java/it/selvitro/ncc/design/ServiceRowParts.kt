/*
 * Renders a single ServiceCard as one of three card layouts: Full, Wide or Compact. All three are
 * built from the same values and small composable pieces. The constructor works out some values
 * once: which pills show, the title and address text, the driver name and the font sizes. Passing
 * a live pill sets both late and status to null, so every later check of those two fields drops
 * them without further logic. Each layout combines the kicker, pills, title, address, guest, trip
 * and flight/train lines, the driver view and a balance view in its own arrangement. Sizes come
 * from `layout`. Fields such as titleText, status and driverName are computed at construction, so
 * they reflect the service as it was when the instance was built.
 */
package it.selvitro.ncc.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.FlightStatusBadge
import it.selvitro.core.design.TrainStatusBadge
import it.selvitro.core.model.ServiceCard

/** Shared private helpers for the service-card variants. */
@OptIn(ExperimentalLayoutApi::class)
internal class ServiceRowParts(
    val service: ServiceCard,
    val supplier: String?,
    /** Optional line shown above the pills. */
    val kicker: String?,
    val layout: NccLayoutClass,
    val widthDp: Float?,
    /** The late pill; dropped when a live pill is present. */
    lateValue: NccPillSpec?,
    /** Live pill; when present it replaces the static status and late pills. */
    val live: NccPillSpec? = null,
) {
    // A live pill replaces the static late and status pills.
    val late: NccPillSpec? = if (live != null) null else lateValue
    /**
     * True only when routeLabel is non-null and contains a non-whitespace character. When it is
     * false, titleText already is the address, so the layouts use this flag to avoid showing the
     * address a second time.
     */
    val hasRouteLabel: Boolean = !service.routeLabel.isNullOrBlank()
    /**
     * Only an empty string counts as no driver; a name made only of spaces is kept and shown as a
     * name. Null here makes both driver views show "DA ASSEGNARE".
     */
    val driverName: String? = service.assignedDriverName?.takeIf { it.isNotEmpty() }
    /**
     * The status comes from NccServiceRules.status only when there is no live pill. The result may
     * still be null, and then no status pill is drawn.
     */
    val status: NccPillSpec? = if (live != null) null else NccServiceRules.status(service)
    val seat: Boolean = NccServiceRules.showsChildSeat(service)
    /**
     * Other sizes are derived from meta and caption by adding points. For example, if caption were
     * 11, IconLine's glyph would be 14 dp and the flight/train icon 13 dp.
     */
    val meta: Float = NccFont.size(NccFont.Style.Meta, layout)
    val caption: Float = NccFont.size(NccFont.Style.Caption, layout)

    // MARK: text pieces

    val addressText: AnnotatedString = buildAnnotatedString {
        // A missing endpoint shows as a dash. For example, a null fromLabel and a toLabel of
        // "Roma" give "—  →  Roma", with only the arrow in azure.
        append(service.fromLabel ?: "—")
        withStyle(SpanStyle(color = BkColor.azure)) { append("  →  ") }
        append(service.toLabel ?: "—")
    }

    /**
     * The `!!` runs only after isNullOrBlank has returned false, so routeLabel is non-null there.
     * A route label becomes plain unstyled text. Without one, the styled address, arrow colour
     * included, is the title.
     */
    val titleText: AnnotatedString =
        if (service.routeLabel.isNullOrBlank()) addressText
        else AnnotatedString(service.routeLabel!!)

    // MARK: small views

    @Composable
    fun KickerView() {
        // A null kicker emits nothing, so the parent column adds no spacing for it. An empty
        // kicker still emits an empty text.
        val k = kicker ?: return
        NccText(k.uppercase(), style = nccTextStyle(meta, FontWeight.ExtraBold, BkColor.azure))
    }

    @Composable
    fun Chevron() { NccChevron() }

    /**
     * The row is top-aligned so a two-line text hangs from its first line. The 1 dp top padding
     * lines the glyph up with that first line. `lines` caps the text and ends it with an ellipsis.
     */
    @Composable
    fun IconLine(icon: ImageVector, text: AnnotatedString, lines: Int = 1) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            NccGlyph(icon, color = BkColor.faint, size = (caption + 3f).dp,
                frame = 14.dp, modifier = Modifier.padding(top = 1.dp))
            NccText(text = text, style = nccTextStyle(meta, color = BkColor.muted),
                maxLines = lines, overflow = TextOverflow.Ellipsis)
        }
    }

    @Composable
    fun GuestLine() {
        // Emits nothing when the guest name is null or empty.
        val name = service.guestName?.takeIf { it.isNotEmpty() } ?: return
        IconLine(NccIcons.person, AnnotatedString(name))
    }

    @Composable
    fun FlightOrTrain() {
        val flight = service.flightNumber?.takeIf { it.isNotEmpty() }
        val train = service.trainNumber?.takeIf { it.isNotEmpty() }
        // With neither number present, no row is emitted at all, so the calling column reserves no
        // space for it.
        if (flight == null && train == null) return
        NccFlowRow(
            horizontalSpacing = 5.dp,
            verticalSpacing = 4.dp,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When both numbers are present, the flight wins: the airplane icon, the flight
                // number and FlightStatusBadge are used, and the train is ignored.
                val icon = if (flight != null) NccIcons.airplane else NccIcons.tram
                Icon(icon, contentDescription = null,
                    modifier = Modifier.size((caption + 2f).dp), tint = BkColor.faint)
                // `train!!` is reached only when flight is null, and the early return above
                // ensures train is non-null in that case.
                NccText(flight ?: train!!, style = nccTextStyle(meta, color = BkColor.muted), maxLines = 1)
            }
            if (flight != null) FlightStatusBadge(service.flightStatus, service.flightDelayMinutes)
            else TrainStatusBadge(service.trainStatus, service.trainDelayMinutes)
        }
    }

    @Composable
    fun TripMeta(lines: Int = 2) {
        // The text comes from NccServiceRules.tripMeta. It is capped at `lines`, two by default,
        // and ends with an ellipsis.
        NccText(NccServiceRules.tripMeta(service), style = nccTextStyle(meta, color = BkColor.muted),
            maxLines = lines, overflow = TextOverflow.Ellipsis)
    }

    @Composable
    fun BalanceStack() {
        // The collected check runs first, so a collected balance shows "Incassata" even if
        // balanceAmountToShow returns an amount. When it is not collected and the amount is null,
        // nothing is emitted.
        val balance = NccServiceRules.balanceAmountToShow(service)
        when {
            NccServiceRules.isBalanceCollected(service) -> Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NccText("Incassata", style = nccTextStyle(meta, FontWeight.SemiBold, NccColor.okInk))
                Icon(NccIcons.checkmark, contentDescription = null,
                    modifier = Modifier.size((meta + 2f).dp), tint = NccColor.okInk)
            }
            balance != null -> Column(
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // A small caption label sits over the amount. The amount uses the AmountM style
                // with the colour from balanceColor and stays on one line. The column's End
                // alignment right-aligns both.
                NccText("Saldo", style = nccTextStyle(caption, color = BkColor.muted))
                NccText(
                    NccServiceRules.currency(balance),
                    style = NccFont.of(NccFont.Style.AmountM, layout,
                        NccServiceRules.balanceColor(service)),
                    maxLines = 1,
                )
            }
        }
    }

    @Composable
    fun DriverBlock(avatar: Dp) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Copied into a local so the null check below applies to `name`.
            val name = driverName
            if (name != null) {
                NccAvatar(name, size = avatar)
                NccText(name, style = nccTextStyle(meta + 1f, FontWeight.SemiBold, BkColor.ink),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            } else {
                // The unassigned case passes the literal text to NccAvatar with the Danger style,
                // and repeats it as bold danger-coloured text.
                NccAvatar("DA ASSEGNARE", size = avatar, style = NccAvatarStyle.Danger)
                NccText("DA ASSEGNARE",
                    style = nccTextStyle(meta, FontWeight.Bold, BkColor.danger),
                    maxLines = 1)
            }
        }
    }

    @Composable
    fun Title(style: NccFont.Style) {
        // Titles are capped at two lines whichever style the caller passes: CardTitle in Full and
        // Wide, RowTitle in Compact.
        NccText(titleText, style = NccFont.of(style, layout, BkColor.ink),
            maxLines = 2, overflow = TextOverflow.Ellipsis)
    }

    @Composable
    fun LivePillsRow(pill: NccPillSpec) {
        // With no supplier and no seat, the live pill alone is pushed to the right edge of a
        // full-width Row.
        if (supplier == null && !seat) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                // The "ncc-live-pill" tag is used on the live pill in every layout.
                NccPill(pill, Modifier.testTag("ncc-live-pill"))
            }
        } else {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(4.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                NccFlowRow(horizontalSpacing = 8.dp, verticalSpacing = 4.dp) {
                    if (supplier != null) NccSupplierPill(supplier)
                    if (seat) NccChildSeatPill()
                }
                NccPill(pill, Modifier.testTag("ncc-live-pill"))
            }
        }
    }

    // MARK: - Full layout

    @Composable
    fun Full(clickable: Modifier) {
        // Full uses the layout's standard card padding minus 2 dp.
        NccCard(
            padding = NccDims.cardPadding(layout) - 2.dp,
            modifier = clickable,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                KickerView()
                // Supplier, seat and late pills wrap together; the status pill trails.
                // A live pill gets its own row instead.
                val live = live
                // The local copy lets the null check apply to `live`. A live pill and the static
                // pill row are mutually exclusive. Because late and status are already null when
                // live is set, the static row here only ever holds constructor-decided pills.
                if (live != null) {
                    LivePillsRow(live)
                } else if (supplier != null || status != null || seat || late != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // `weight(1f)` gives the supplier/seat/late group the width left over
                        // after the status pill. The group wraps inside that width while the
                        // status pill stays at the row's end.
                        NccFlowRow(
                            modifier = Modifier.weight(1f),
                            horizontalSpacing = 8.dp,
                            verticalSpacing = 4.dp,
                        ) {
                            if (supplier != null) NccSupplierPill(supplier)
                            if (seat) NccChildSeatPill()
                            late?.let { NccPill(it, Modifier.testTag("ncc-late-pill")) }
                        }
                        status?.let { NccPill(it) }
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The text column takes the remaining width, so the balance and the chevron
                    // keep their own width at the trailing edge.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        Title(NccFont.Style.CardTitle)
                        if (hasRouteLabel) IconLine(NccIcons.mappin, addressText, 2)
                        GuestLine()
                        TripMeta()
                        FlightOrTrain()
                    }
                    BalanceStack()
                    Chevron()
                }
                NccSeparator()
                // The avatar size is picked from `layout` and passed through to DriverBlock.
                DriverBlock(layout.pick(28.dp, 30.dp, 32.dp))
            }
        }
    }

    // MARK: - Wide layout

    @Composable
    fun Wide(clickable: Modifier) {
        NccCard(padding = NccDims.cardPadding(layout), modifier = clickable) {
            // The airplane glyph is used whenever hasFlightOrTrain is true; otherwise the map pin
            // is used.
            val tripIcon =
                if (NccServiceRules.hasFlightOrTrain(service)) NccIcons.airplane else NccIcons.mappin
            // Fixed column widths come from `layout`. The trip and driver columns use the same
            // four values.
            val tripW = layout.pick(170.dp, 170.dp, 200.dp, 230.dp)
            val driverW = layout.pick(170.dp, 170.dp, 200.dp, 230.dp)
            val balanceW = layout.pick(140.dp, 140.dp, 160.dp, 180.dp)
            // There are six columns in order: a wrap-sized trip icon, a weighted main column, the
            // fixed trip, driver and balance columns, and a wrap-sized chevron.
            NccColumnsRow(
                columns = listOf(
                    NccColumn(NccColumnWidth.Wrap) {
                        NccGlyph(tripIcon, color = BkColor.azure,
                            size = layout.pick(24.dp, 25.dp, 27.dp), frame = 26.dp)
                    },
                    NccColumn(NccColumnWidth.Weight(1f)) {
                        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            KickerView()
                            // Unlike Full, Wide puts every pill, the live one included, into a
                            // single flow row. With a live pill, late and status are null, so it
                            // sits alongside only the supplier and seat pills.
                            if (supplier != null || status != null || seat || late != null || live != null) {
                                NccFlowRow(horizontalSpacing = 8.dp,
                                    verticalSpacing = 4.dp) {
                                    if (supplier != null) NccSupplierPill(supplier)
                                    if (seat) NccChildSeatPill()
                                    late?.let { NccPill(it, Modifier.testTag("ncc-late-pill")) }
                                    status?.let { NccPill(it) }
                                    live?.let { NccPill(it, Modifier.testTag("ncc-live-pill")) }
                                }
                            }
                            Title(NccFont.Style.CardTitle)
                            if (hasRouteLabel) IconLine(NccIcons.mappin, addressText, 2)
                            GuestLine()
                        }
                    },
                    NccColumn(NccColumnWidth.Fixed(tripW)) {
                        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            TripMeta()
                            FlightOrTrain()
                        }
                    },
                    NccColumn(NccColumnWidth.Fixed(driverW), true) {
                        // In Wide the avatar uses the icon-tile size rather than a per-layout
                        // pick.
                        DriverBlock(NccSize.iconTile(layout))
                    },
                    NccColumn(NccColumnWidth.Fixed(balanceW), true) {
                        // The full-width Box with CenterEnd right-aligns the balance inside its
                        // fixed-width column.
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.CenterEnd,
                        ) {
                            WideBalance()
                        }
                    },
                    NccColumn(NccColumnWidth.Wrap) { Chevron() },
                ),
                modifier = Modifier.fillMaxWidth(),
                spacing = layout.pick(16.dp, 18.dp, 22.dp),
                verticalAlignment = Alignment.CenterVertically,
            )
        }
    }

    @Composable
    fun WideBalance() {
        // Uses the same precedence as BalanceStack: collected first, then amount, else nothing. It
        // is sized from the Body style and laid out on one line.
        val body = NccFont.size(NccFont.Style.Body, layout)
        val balance = NccServiceRules.balanceAmountToShow(service)
        when {
            NccServiceRules.isBalanceCollected(service) -> Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NccText("Incassata", style = nccTextStyle(body, FontWeight.SemiBold, NccColor.okInk))
                Icon(NccIcons.checkmarkCircle, contentDescription = null,
                    modifier = Modifier.size((body + 3f).dp), tint = NccColor.okInk)
            }
            balance != null -> {
                val col = NccServiceRules.balanceColor(service)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Label and amount form one string, and uppercase() applies to the formatted
                    // currency text as well.
                    NccText(
                        "Saldo ${NccServiceRules.currency(balance)}".uppercase(),
                        style = nccTextStyle(body, FontWeight.SemiBold, col),
                        maxLines = 1,
                        textAlign = TextAlign.End,
                    )
                    Icon(NccIcons.clock, contentDescription = null,
                        modifier = Modifier.size((body + 3f).dp), tint = col)
                }
            }
        }
    }

    // MARK: - Compact layout

    @Composable
    fun Compact(clickable: Modifier) {
        // `stacks` is decided from the layout and the optional widthDp. When true, the driver and
        // balance go below the text and the row aligns to the top; otherwise they form a trailing
        // column.
        val tile = NccSize.iconTile(layout)
        val stacks = NccServiceRules.compactStacksTrailing(layout, widthDp)
        NccCard(
            padding = layout.pick(12.dp, 14.dp, 14.dp),
            modifier = clickable,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(layout.pick(10.dp, 12.dp, 14.dp)),
                verticalAlignment = if (stacks) Alignment.Top else Alignment.CenterVertically,
            ) {
                NccIconTile(
                    icon = if (NccServiceRules.hasFlightOrTrain(service)) NccIcons.airplane
                    else NccIcons.mappin,
                    color = BkColor.azure,
                    side = tile,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    KickerView()
                    // The pill row uses the same condition and order as in Wide, with tighter 6 dp
                    // spacing and 2 dp of extra space below.
                    if (supplier != null || status != null || seat || late != null || live != null) {
                        NccFlowRow(
                            modifier = Modifier.padding(bottom = 2.dp),
                            horizontalSpacing = 6.dp,
                            verticalSpacing = 4.dp,
                        ) {
                            if (supplier != null) NccSupplierPill(supplier)
                            if (seat) NccChildSeatPill()
                            late?.let { NccPill(it, Modifier.testTag("ncc-late-pill")) }
                            status?.let { NccPill(it) }
                            live?.let { NccPill(it, Modifier.testTag("ncc-live-pill")) }
                        }
                    }
                    Title(NccFont.Style.RowTitle)
                    // Compact shows the address as plain caption text without a glyph, still only
                    // when a route label took the title.
                    if (hasRouteLabel) {
                        NccText(
                            addressText,
                            style = nccTextStyle(caption, color = BkColor.muted),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // compactSubline takes the place of the guest line and TripMeta that Full and
                    // Wide show.
                    NccText(
                        NccServiceRules.compactSubline(service),
                        style = nccTextStyle(meta, color = BkColor.muted),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    FlightOrTrain()
                    if (stacks) CompactDriverAndBalance()
                }
                if (!stacks) {
                    // The trailing column's width is capped, so a long driver name wraps to its
                    // two lines instead of squeezing the weighted text column.
                    Column(
                        modifier = Modifier.widthIn(max = layout.pick(180.dp, 180.dp, 200.dp, 220.dp)),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.End,
                    ) {
                        CompactDriver()
                        // balanceChip may return null, and then the column holds only the driver.
                        NccServiceRules.balanceChip(service)?.let { NccPill(it) }
                    }
                }
                Chevron()
            }
        }
    }

    @Composable
    fun CompactDriverAndBalance() {
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(6.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            CompactDriver()
            NccServiceRules.balanceChip(service)?.let { NccPill(it) }
        }
    }

    @Composable
    fun CompactDriver() {
        val name = driverName
        if (name != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NccAvatar(name, size = layout.pick(26.dp, 30.dp, 32.dp))
                NccText(name, style = nccTextStyle(meta, FontWeight.SemiBold, BkColor.ink),
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        } else {
            // When no driver is assigned, Compact shows a danger-tone pill instead of an avatar
            // and name.
            NccPill("DA ASSEGNARE", BkChipTone.Danger)
        }
    }
}
