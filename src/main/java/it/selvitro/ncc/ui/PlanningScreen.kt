/*
 * Renders a day's vehicle planning as a timeline. A fixed left column holds the lane headers, and
 * beside it a horizontally scrolling grid of 48 half-hour slots holds one draggable block per
 * service. PlanningScreen owns a PlanningStore, starts its first load and chooses between a
 * spinner, the grid and an empty state; the header changes or picks the day and refreshes through
 * the same store. In the grid, each lane writes its vertical bounds in root pixels into a shared
 * map, and a dropped block's centre is tested against those bounds to choose the lane passed to
 * store.move. Tapping a block opens a detail sheet that assigns through the same move call, while
 * a locked block only raises a notice.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.PlanningDayResponse
import it.selvitro.ncc.data.PlanningItem
import it.selvitro.ncc.data.PlanningLane
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccSquareIconButton
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.LocalNccPageGutter
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.MutableState
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccDates
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccSheetScaffold
import it.selvitro.ncc.design.nccDatePickerColors
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.Dp
import it.selvitro.ncc.design.NccLayoutClass
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.Icon
import it.selvitro.ncc.design.NccSeparator
import androidx.compose.material.icons.filled.AirportShuttle
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Lock
import androidx.compose.ui.draw.alpha
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Tag
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccChildSeatPill
import it.selvitro.ncc.design.NccDetailRow
import it.selvitro.ncc.design.NccDividedColumn
import it.selvitro.ncc.design.NccFlowRow
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccSectionTitle
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccEmptyState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.mutableStateMapOf

/**
 * Same text that the tap handler in PlanningTimelineGrid puts into store.notice when a locked
 * block is tapped.
 */
const val PLANNING_VEHICLE_LOCKED_MESSAGE = "Vettura vinta in gara: è quella promessa al cliente, non si sposta."

/**
 * EEEE and MMMM give the full weekday and month names in Italian, which the locale writes in
 * lowercase; that is why planningDayTitle capitalises the first letter.
 */
private val PLANNING_DAY_TITLE: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN)
/**
 * 24-hour clock for the red now label; the zone is applied by nowLabel, not by this formatter.
 */
private val NOW_LABEL_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * HourRuler draws 24 hours of two slots each, and LaneRow sizes its width as slotWidth times this
 * value, so both must describe 48 slots for the ruler and the lanes to line up.
 */
private const val TOTAL_SLOTS = 48 // 48 slot da 30 minuti coprono la giornata

/** Titolo del giorno (es. «Lunedì 3 marzo»), con l'iniziale maiuscola. */
fun planningDayTitle(date: LocalDate): String = capitalizeFirst(date.format(PLANNING_DAY_TITLE))

fun planningServicesCount(count: Int): String = if (count == 1) "1 servizio" else "$count servizi"

fun planningUnassignedLabel(count: Int): String = "$count da assegnare"

/** Quante righe ha ciascuna corsia (veicolo o "unassigned"), almeno una. */
fun planningRowsPerLane(items: List<PlanningItem>): Map<String, Int> {
    // Only lanes that own at least one item get an entry; laneHeight falls back to one row for the
    // others.
    val rows = HashMap<String, Int>()
    for (item in items) {
        // Items without a vehicle share the "unassigned" key, the same key PlanningTimelineGrid
        // uses when grouping items.
        val key = item.vehicleId ?: "unassigned"
        // row is zero-based, so a lane whose highest row index is 2 needs 3 rows; starting the
        // comparison from 1 keeps every lane at least one row tall.
        rows[key] = maxOf(rows[key] ?: 1, item.row + 1)
    }
    return rows
}

/**
 * Corsie in ordine: "Non assegnata" in cima se qualche servizio non ha veicolo, poi le corsie
 * del giorno nell'ordine ricevuto.
 */
fun planningOrderedLanes(day: PlanningDayResponse): List<PlanningLane> {
    // The ghost lane is added only when at least one item has no vehicleId; otherwise the
    // response's lanes are returned unchanged.
    val hasUnassigned = day.items.any { it.vehicleId == null }
    return if (hasUnassigned) listOf(PlanningLane(null, "Non assegnata")) + day.lanes else day.lanes
}

/** Ora di fine (HH:mm), calcolata da slot di inizio e durata (slot da 30 minuti). */
fun planningEndTime(item: PlanningItem): String {
    // End slot is start plus duration: startSlot 17 (08:30) with 3 slots ends at slot 20, which is
    // 10:00.
    val end = item.startSlot + item.durationSlots
    // % 24 wraps services that end at or after midnight: end slot 48 gives 00:00, and end slot 50
    // gives hour 25 % 24 = 1, so 01:00.
    val hours = (end / 2) % 24
    // Odd slot numbers are half hours, so end % 2 is 1 for them and gives 30 minutes.
    val minutes = (end % 2) * 30
    return "%02d:%02d".format(hours, minutes)
}

/** Orario del blocco: inizio–fine dai 3 slot in su, altrimenti solo l'inizio. */
fun planningBlockTime(item: PlanningItem): String =
    when {
        // Blocks of 3 or more slots (90 minutes or longer) show start–end. Only the end is
        // computed here; the start comes from slotTime, and a missing slotTime shows as a dash.
        item.durationSlots >= 3 -> "${item.slotTime ?: "—"}–${planningEndTime(item)}"
        else -> item.slotTime ?: "—"
    }

/** La fonte del servizio: «SelviTro» per i servizi interni, altrimenti l'agenzia o «Servizio tuo». */
fun planningSourceLabel(item: PlanningItem): String =
    if (item.isExternal) item.agency ?: "Servizio tuo" else "SelviTro"

/**
 * Converts to NCC_ROME_ZONE so the label shows the same clock time that positions the now line in
 * the grid.
 */
private fun nowLabel(now: Instant): String = NOW_LABEL_FORMAT.format(now.atZone(NCC_ROME_ZONE))

// Header of the planning screen: day stepper, "today" shortcut, the day's
// service count with the unassigned chip, and the date picker sheet.
@Composable
private fun PlanningHeader(store: PlanningStore, onBack: () -> Unit) {
    val nlc = nccLayout()
    val gutter = NccDims.gutter(nlc)
    val scope = rememberCoroutineScope()
    // Local to the header. The date picker sheet below is composed only while this is true, and
    // both its dismiss and pick callbacks set it back to false.
    var showDatePicker by remember { mutableStateOf(false) }

    // Vertical spacing depends on the layout class through the three-way nlc.pick.
    Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(nlc.pick(10.dp, 12.dp, 14.dp))) {
        // The push header reads its horizontal inset from LocalNccPageGutter, so it gets the same
        // gutter as the rows below it.
        CompositionLocalProvider(LocalNccPageGutter provides gutter) {
            PlanningHeaderContent(store, onBack = onBack, scope = scope)
        }
        Column(Modifier.padding(horizontal = gutter), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Row 1: [‹] date_title [›] [Oggi]
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Steps one day back by handing store.goTo the previous date; the title below
                // rereads store.date on the next composition.
                NccSquareIconButton(NccIcons.chevronLeftThin, { store.goTo(store.date.minusDays(1)) }, "Giorno precedente")
                // The title doubles as the date picker trigger. weight with fill = false lets it
                // shrink and ellipsize instead of pushing the chevrons and the Oggi shortcut out
                // of the row.
                NccText(
                    planningDayTitle(store.date),
                    style = NccFont.of(NccFont.Style.CardTitle, nlc, BkColor.ink),
                    modifier = Modifier.weight(1f, fill = false).clickable(onClickLabel = "Scegli il giorno", role = Role.Button) { showDatePicker = true }.testTag("planning-date-stepper"),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                NccSquareIconButton(NccIcons.chevronRightThin, { store.goTo(store.date.plusDays(1)) }, "Giorno successivo")
                // The Oggi shortcut appears only when the shown date differs from today in the
                // Rome zone, so it never targets the day already on screen.
                if (store.date != LocalDate.now(NCC_ROME_ZONE)) {
                    NccText("Oggi", modifier = Modifier
                        .clip(CircleShape).background(Color.White, CircleShape).border(1.dp, BkColor.azure, CircleShape)
                        .clickable(role = Role.Button) { store.goTo(LocalDate.now(NCC_ROME_ZONE)) }.padding(horizontal = 12.dp, vertical = 8.dp).testTag("planning-today-shortcut"),
                        style = nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc), FontWeight.Bold, BkColor.azure))
                }
            }
            // Row 2: meta · unassigned pill
            val day = store.day
            // The count row waits for a loaded day; before the first load only the stepper row is
            // shown.
            if (day != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Counts all items of the day: 1 gives «1 servizio», 5 gives «5 servizi».
                    NccText(planningServicesCount(day.items.size), style = NccFont.of(NccFont.Style.Meta, nlc, BkColor.muted))
                    // unassignedCount is read from the response, not counted from the items here;
                    // the dot and the amber pill are skipped when it is zero.
                    if (day.unassignedCount > 0) {
                        NccText("·", style = NccFont.of(NccFont.Style.Meta, nlc, BkColor.faint))
                        NccPill(planningUnassignedLabel(day.unassignedCount), BkChipTone.Amber, Modifier.testTag("planning-unassigned-chip"), icon = Icons.Filled.Warning)
                    }
                }
            }
        }
    }

    // A pick first calls store.goTo with the new date and then hides the sheet; dismissing only
    // hides it.
    if (showDatePicker) {
        PlanningDatePickerSheet(
            store.date,
            { showDatePicker = false },
            { newDate ->
                store.goTo(newDate)
                showDatePicker = false
            },
        )
    }
}

/**
 * Forwards to PlanningHeaderActions with the arguments reordered. It is called inside the
 * CompositionLocalProvider, so the push header sees the page gutter.
 */
@Composable
private fun PlanningHeaderContent(store: PlanningStore, onBack: () -> Unit, scope: kotlinx.coroutines.CoroutineScope) =
    PlanningHeaderActions(onBack, scope, store)

// --- Header: selettore data + refresh ---------------------------------------------------

@Composable
private fun PlanningHeaderActions(
    onBack: () -> Unit,
    scope: CoroutineScope,
    store: PlanningStore,
) {
    // The refresh button launches in the header's rememberCoroutineScope, so a reload still
    // running is cancelled if the header leaves composition.
    NccPushHeader(
        title = "Planning",
        onBack = onBack,
        subtitle = "Servizi",
        trailing = {
            NccSquareIconButton(NccIcons.arrowClockwise, { planningRefresh(scope, store) }, "Aggiorna", testTag = "planning-refresh")
        },
    )
}

private fun planningRefresh(
    scope: CoroutineScope,
    store: PlanningStore,
) {
    // Click handlers are not suspend functions, so the suspend store.load is started in a
    // coroutine; refreshPlanning only delegates to it.
    scope.launch { refreshPlanning(store) }
}

private suspend fun refreshPlanning(store: PlanningStore) = store.load()

// Closes the date picker and moves the planning to the picked day.
private fun planningHeaderPick(
    store: PlanningStore,
    state: MutableState<Boolean>,
    date: LocalDate,
) {
    // Receives the picker flag as a MutableState, so the flag can be cleared from outside the
    // composable that holds it.
    state.value = false
    store.goTo(date)
}

// --- Date picker bottom sheet -----------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlanningDatePickerSheet(
    date: LocalDate,
    onDismiss: () -> Unit,
    onPick: (LocalDate) -> Unit,
) {
    // DatePickerState works on UTC epoch milliseconds, so the day is converted at UTC midnight;
    // converting in the device zone could shift the selection by one day. The state is remembered
    // without a key, so the initial date is read once each time the sheet enters composition.
    val state = remember {
        DatePickerState(
            locale = NccDates.locale,
            initialSelectedDateMillis = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
    }
    NccSheetScaffold(
        title = "",
        onDismiss = onDismiss,
        primary = {
            val confirmDate = {
                val millis = state.selectedDateMillis
                if (millis != null) {
                    // Reads the millis back with the same UTC offset, which recovers exactly the
                    // calendar day shown as selected.
                    val picked =
                        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                    onPick(picked)
                } else {
                    // With no day selected, Conferma acts like a dismissal and the planning date
                    // stays unchanged.
                    onDismiss()
                }
            }
            NccButton(
                title = "Conferma",
                onClick = confirmDate,
                style = NccButtonStyle.Navy,
            )
        },
    ) {
        // Title, headline and mode toggle are switched off, so only the calendar is shown in the
        // sheet body.
        DatePicker(
            state = state,
            colors = nccDatePickerColors(),
            title = null,
            headline = null,
            showModeToggle = false,
        )
    }
}

// A lane is as tall as its largest overlap count, at least one row.
private fun laneHeight(rowHeight: Dp, maxOverlaps: Map<String, Int>, lane: PlanningLane): Dp =
    rowHeight * (maxOverlaps[lane.id] ?: 1)

// One label per hour, each spanning two slots; night hours are drawn fainter.
@Composable
private fun HourRuler(slotWidth: Dp, height: Dp, nlc: NccLayoutClass) {
    // 24 boxes, each two slots wide, span the same 48 slots as a lane row, so each label sits at
    // the left edge of its hour column.
    Row(modifier = Modifier.height(height)) {
        (0 until 24).forEach { h ->
            Box(
                modifier = Modifier.width(slotWidth * 2).fillMaxHeight(),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Label size follows the layout class through the three-way pick.
                val tn = nlc.pick(12f, 12f, 13f)
                // Hours are always two digits, so 7 becomes "07". isNotturna dims the hours before
                // 06 and from 22 onwards.
                NccText(
                    String.format("%02d", h),
                    style = nccTextStyle(tn, FontWeight.SemiBold,
                        if (isNotturna(h)) BkColor.faint.copy(alpha = 0.7f)
                        else BkColor.muted,
                        true),
                )
            }
        }
    }
}

/** One lane's header cell — laneThumb + lane name + plate + maintenance icon. */
@Composable
private fun LaneHeader(lane: PlanningLane, height: Dp, compact: Boolean, nlc: NccLayoutClass) {
    // The height passed in must equal the matching LaneRow height, or the header column and the
    // grid drift apart vertically.
    Box(Modifier.fillMaxWidth().height(height)) {
        Row(
            Modifier.fillMaxSize().padding(start = 10.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Accent bar coloured by laneAccent, 22dp shorter than the cell: a 70dp single-row
            // lane gets a 48dp bar.
            Box(Modifier.width(3.dp).height(height - 22.dp).clip(RoundedCornerShape(2.dp)).background(laneAccent(lane)))
            // Compact layouts drop the thumbnail to leave more width for the name.
            if (!compact) LaneThumb(lane)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                // The ghost lane (no vehicleId) is drawn muted and kept to one line; vehicle names
                // may wrap to two lines.
                NccText(
                    lane.name,
                    style = nccTextStyle(nlc.pick(13f, 14f, 14f), FontWeight.SemiBold, if (lane.vehicleId == null) BkColor.muted else BkColor.ink),
                    maxLines = if (lane.vehicleId == null) 1 else 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Plate pill and maintenance wrench share one row; either can be absent, which
                // leaves the row empty.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    lane.plate?.let { plate ->
                        NccText(
                            plate,
                            style = nccTextStyle(11f, FontWeight.SemiBold, BkColor.muted),
                            modifier = Modifier.background(BkColor.fieldBg, CircleShape).padding(horizontal = 6.dp, vertical = 2.dp),
                            maxLines = 1,
                        )
                    }
                    // Status is compared with the literal "maintenance", the same value
                    // laneAccent, laneIcon and the detail sheet test.
                    if (lane.status == "maintenance") {
                        Icon(Icons.Filled.Build, null, Modifier.size(11.dp), tint = BkColor.amber)
                    }
                }
            }
        }
        // Separator aligned to the bottom edge, drawn over the row content.
        NccSeparator(Modifier.align(Alignment.BottomStart))
    }
}

@Composable
private fun LaneThumb(lane: PlanningLane) {
    // Coil carica l'immagine della corsia. In caso di errore → icona fallback.
    val thumbShape = RoundedCornerShape(6.dp)
    // Keyed on imageUrl, so a lane whose URL changes tries to load again instead of keeping an
    // earlier failure.
    var failed by remember(lane.imageUrl) { mutableStateOf(false) }
    Box(
        Modifier
            .size(40.dp, 28.dp)
            .clip(thumbShape)
            .background(BkColor.fieldBg, thumbShape),
        contentAlignment = Alignment.Center
    ) {
        // Falls back to the lane icon both when there is no URL and after Coil reports an error
        // through onError.
        if (lane.imageUrl != null && !failed) {
            AsyncImage(
                model = lane.imageUrl,
                contentDescription = null,
                onError = { failed = true },
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Icon(laneIcon(lane), null, Modifier.size(15.dp), tint = BkColor.faint)
        }
    }
}

/**
 * Order matters: the ghost lane is checked first, so it never gets the maintenance amber; other
 * vehicles are azure.
 */
private fun laneAccent(lane: PlanningLane): Color = when {
    lane.vehicleId == null  -> BkColor.faint.copy(alpha = 0.5f)   // ghost
    lane.status == "maintenance" -> BkColor.amber                  // maint
    else -> BkColor.azure
}

/**
 * Same order of checks as laneAccent, then vehicleType picks the icon; any other type, or none,
 * shows a car.
 */
private fun laneIcon(lane: PlanningLane): ImageVector = when {
    lane.vehicleId == null       -> Icons.Outlined.Inbox
    lane.status == "maintenance" -> Icons.Filled.Build
    lane.vehicleType == "minivan"  -> Icons.Filled.AirportShuttle
    lane.vehicleType == "minibus"  -> Icons.Filled.DirectionsBus
    else -> Icons.Filled.DirectionsCar
}

// One lane: its background, hour slot grid, draggable planning blocks and bottom line.
@Composable
private fun LaneRow(
    items: List<PlanningItem>,
    slotWidthPx: Float,
    slotWidth: Dp,
    laneHeight: Dp,
    rowHeight: Dp,
    blockHeight: Dp,
    zebra: Boolean,
    onBoundsChanged: (ClosedFloatingPointRange<Float>) -> Unit,
    onDrop: (PlanningItem, Float) -> Unit,
    onTap: (PlanningItem) -> Unit,
) {
    // Full-day width: with 48dp slots a lane is 48 × 48 = 2304dp wide.
    val widthDp = slotWidth * TOTAL_SLOTS
    Box(
        modifier = Modifier
            .width(widthDp)
            .height(laneHeight)
            .background(if (zebra) BkColor.card2.copy(alpha = 0.45f) else BkColor.card.copy(alpha = 0.6f))
            .onGloballyPositioned { coords ->
                // Vertical bounds of the lane in root coordinates
                val start = coords.positionInRoot().y
                // Reports the lane's band from its top to its bottom edge in root pixels.
                // PlanningTimelineGrid stores the band under the lane id and later tests dropped
                // block centres against it. The callback runs again when the lane moves, for
                // example after scrolling, so the band follows the current position.
                onBoundsChanged(start..start + coords.size.height)
            },
    ) {
        // Background grid: one column per hour, each two slots wide.
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            for (h in 0 until 24) {
                Row(
                    modifier = Modifier
                        .width(slotWidth * 2)
                        .fillMaxHeight()
                        .background(if (isNotturna(h)) BkColor.bg2.copy(alpha = 0.5f) else Color.Transparent),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The first line marks the start of the hour. The second, placed between two
                    // equal-weight spacers, falls exactly at the half hour and uses a different
                    // line colour.
                    Box(Modifier.width(1.dp).fillMaxHeight().background(BkColor.line2.copy(alpha = BkColor.line2.alpha * 0.55f)))
                    Spacer(Modifier.weight(1f))
                    Box(Modifier.width(1.dp).fillMaxHeight().background(BkColor.line.copy(alpha = BkColor.line.alpha * 0.45f)))
                    Spacer(Modifier.weight(1f))
                }
            }
        }
        // Blocks are added after the grid, so they paint over the slot lines.
        items.forEach { item ->
            val top = rowHeight * item.row + (rowHeight - blockHeight) / 2
            // Vertical placement is row × rowHeight plus half the gap between row and block: with
            // rowHeight 74dp and blockHeight 58dp, row 1 starts at 74 + 8 = 82dp.
            DraggableBlock(item, slotWidthPx, top, blockHeight, onDrop, onTap)
        }
        // Bottom line drawn last, so it stays visible over any block that reaches the lane's lower
        // edge.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(1.dp)
                .background(BkColor.line),
        )
    }
}

// --------------------------- Draggable block ---------------------------

@Composable
private fun DraggableBlock(
    item: PlanningItem,
    slotWidthPx: Float,
    top: Dp,
    blockHeight: Dp,
    onDrop: (PlanningItem, Float) -> Unit,
    onTap: (PlanningItem) -> Unit
) {
    val density = LocalDensity.current
    // Pixels are converted back to dp and the block is inset 3dp on each side. With 48dp slots,
    // startSlot 16 and 3 slots, left is 768 + 3 = 771dp and width is 144 − 6 = 138dp.
    val leftDp = with(density) { (item.startSlot * slotWidthPx).toDp() + 3.dp }
    val widthDp = with(density) { (item.durationSlots * slotWidthPx).toDp() - 6.dp }

    // Only the vertical drag distance is stored, so a block can change lane but never time.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // Drives the semi-transparent look that PlanningBlock uses while a drag runs.
    val dragging = remember { mutableStateOf(false) }
    // Y assoluta del centro del blocco (position in root + metà altezza)
    val centerRootY = remember { mutableFloatStateOf(0f) }

    // The outer box keeps the resting position and records its centre on every layout. The drag
    // offset moves only the inner box, so during a drag the recorded centre is still the resting
    // one.
    Box(
        modifier = Modifier
            .padding(start = leftDp, top = top)
            .width(widthDp)
            .height(blockHeight)
            .onGloballyPositioned { coords ->
                setBlockCenter(centerRootY, coords.positionInRoot().y + coords.size.height / 2f)
            }
            .pointerInput(item.id, item.source) {
                // Taps are detected on the outer box, so locked blocks, which get no drag
                // detector, still respond to taps. The keys item.id and item.source restart the
                // detector when the box is reused for a different item.
                detectTapGestures { onTap(item) }
            }
    ) {
        Box(
            modifier = Modifier
                .offset { IntOffset(0, readOffset(dragOffset).roundToInt()) }
                .then(
                    if (item.locked) Modifier else Modifier.pointerInput(item.id, item.source) {
                        // Drags exist only for unlocked items. On end, the resting centre plus the
                        // accumulated offset gives the root y where the block's centre was
                        // released. Both end and cancel reset the offset to zero, so the block
                        // returns to its place until new data moves it. Each move's change is
                        // consumed as it is handled.
                        detectDragGestures(
                            onDragStart = {
                                dragging.setDragging(true)
                                dragOffset.floatValue = 0f
                            },
                            onDrag = { change, drag ->
                                change.consume()
                                dragOffset.floatValue += drag.y
                            },
                            onDragEnd = {
                                onDrop(item, readCenterY(centerRootY) + readOffset(dragOffset))
                                dragging.setDragging(false)
                                dragOffset.floatValue = 0f
                            },
                            onDragCancel = {
                                dragging.setDragging(false)
                                dragOffset.floatValue = 0f
                            }
                        )
                    }
                )
        ) {
            // elevated follows the dragging flag, so the block turns semi-transparent while it is
            // being dragged.
            PlanningBlock(item, blockHeight, readDragging(dragging))
        }
    }
}

/**
 * Called inside the offset lambda, so the offset is read at placement time rather than during
 * composition.
 */
private fun readOffset(dragOffset: MutableFloatState): Float = dragOffset.floatValue

private fun readDragging(dragging: MutableState<Boolean>): Boolean = dragging.value

private fun MutableState<Boolean>.setDragging(dragging: Boolean) {
    this.value = dragging
}

/**
 * Root y of the block's resting centre, as last measured by onGloballyPositioned.
 */
private fun readCenterY(centerRootY: MutableFloatState): Float = centerRootY.floatValue

private fun setBlockCenter(centerRootY: MutableFloatState, y: Float) {
    centerRootY.floatValue = y
}

@Composable
private fun PlanningBlock(
    item: PlanningItem,
    height: Dp,
    elevated: Boolean = false,
) {
    val external = item.isExternal
    // External services use the muted colour for the side bar, the tint and the border; internal
    // services use azure.
    val accent = if (external) BkColor.muted else BkColor.azure
    val shape = RoundedCornerShape(10.dp)
    // White is painted first and the 12% accent tint over it, so the block is opaque above the
    // grid lines.
    Box(
        modifier = Modifier
            .alpha(if (elevated) 0.85f else 1f) // semitrasparente quando sollevato
            .fillMaxWidth()
            .heightIn(min = height)
            .clip(shape)
            .background(Color.White)
            .background(accent.copy(alpha = 0.12f))
            .border(
                width = if (item.conflict) 2.dp else 1.dp,
                color = if (item.conflict) BkColor.amber else accent.copy(alpha = 0.35f),
                shape = shape,
            )
            .testTag("planning-block-${item.id}"),
    ) {
        // Coloured bar on the left edge, drawn before the text column so the text overlaps it.
        Box(Modifier.width(3.dp).fillMaxHeight().background(accent)) // bordo colorato a sinistra
        Column(
            modifier = Modifier.padding(start = 10.dp, top = 5.dp, end = 6.dp, bottom = 5.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // ora + indicatori (lock/pax/seggiolino/conflitto)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Long blocks (3 or more slots) show the time range at 12sp; shorter ones show
                // only the start at 10.5sp. The weight lets the text ellipsize before the icons
                // are squeezed.
                NccText(
                    text = planningBlockTime(item),
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = nccTextStyle(
                        if (item.durationSlots >= 3) 12f else 10.5f,
                        FontWeight.Bold,
                        if (external) BkColor.muted else BkColor.azure2,
                        true,
                    ),
                )
                // Lock icon for items whose vehicle was won in the tender; the same flag disables
                // dragging.
                if (item.locked) { // vettura vincolata dalla gara
                    Icon(
                        Icons.Filled.Lock,
                        contentDescription = "Vettura vincolata dalla gara",
                        modifier = Modifier.size(10.dp),
                        tint = BkColor.muted,
                    )
                }
                // Passenger badge only when pax > 0; the child seat icon sits inside it, so a
                // child seat with zero pax shows no icon on the block.
                if (item.pax > 0) {
                    Row(
                        modifier = Modifier
                            .background(Color.White.copy(alpha = 0.85f), CircleShape)
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Icon(
                            Icons.Filled.Groups,
                            contentDescription = null,
                            modifier = Modifier.size(11.dp),
                            tint = BkColor.muted,
                        )
                        NccText(
                            text = item.pax.toString(),
                            maxLines = 1,
                            style = nccTextStyle(11f, FontWeight.Bold, BkColor.muted),
                        )
                        if (item.childSeat) {
                            Icon(
                                Icons.Filled.ChildCare,
                                contentDescription = "Seggiolino",
                                modifier = Modifier.size(12.dp),
                                tint = BkColor.amber,
                            )
                        }
                    }
                }
                // Conflict is also shown by the 2dp amber border set above.
                if (item.conflict) {
                    Icon(
                        Icons.Filled.Warning,
                        contentDescription = "Si accavalla",
                        modifier = Modifier.size(11.dp),
                        tint = BkColor.amber,
                    )
                }
            }
            // Title is always one line, ellipsized.
            NccText(
                text = item.title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = nccTextStyle(12f, FontWeight.SemiBold, BkColor.ink),
            )
            item.agency?.let { agency ->
                if (item.durationSlots >= 3) { // sui blocchi lunghi anche l'agenzia
                    NccText(
                        text = agency,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = nccTextStyle(10.5f, FontWeight.Medium, BkColor.muted),
                    )
                }
            }
        }
    }
}

// Detail sheet of a planning item: source and state pills, detail rows, the list of
// lanes it can be assigned to and the button that removes it from its vehicle.
// onAssign receives the chosen lane, or null to unassign.
@Composable
private fun PlanningDetailSheet(
    item: PlanningItem,
    lanes: List<PlanningLane>,
    onDismiss: () -> Unit,
    onAssign: (PlanningLane?) -> Unit,
) {
    // Sheet body: hero pills and title, detail card, lane list, then the remove button.
    NccSheetScaffold(title = "", onDismiss = onDismiss) {
        // hero
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Source pill is always shown; the child seat and conflict pills are added only when
            // their flags are set.
            NccFlowRow(horizontalSpacing = 8.dp, verticalSpacing = 6.dp) {
                NccPill(
                    text = planningSourceLabel(item),
                    tone = if (item.isExternal) BkChipTone.Neutral else BkChipTone.Azure,
                )
                if (item.childSeat) NccChildSeatPill()
                if (item.conflict) NccPill(
                    text = "Si accavalla", tone = BkChipTone.Amber, icon = Icons.Filled.Warning,
                )
            }
            NccText(item.title, style = NccFont.of(NccFont.Style.CardTitle, nccLayout(), BkColor.ink))
        }

        // details
        NccCard(padding = 14.dp) {
            // Inside this builder, item { … } adds a divided row, while item.slotTime and the like
            // still read the PlanningItem parameter.
            NccDividedColumn {
                item {
                    NccDetailRow(
                        icon = NccIcons.clock, iconColor = BkColor.azure,
                        label = "Orario", value = item.slotTime ?: "—")
                }
                // Optional rows: passengers only when pax > 0; guest, flight and reference only
                // when non-null.
                if (item.pax > 0) {
                    item {
                        NccDetailRow(
                            icon = Icons.Outlined.People, iconColor = BkColor.azure,
                            label = "Passeggeri", value = item.pax.toString())
                    }
                }
                // let combined with item { } adds the row only when guestName is present.
                item.guestName?.let { guest -> item {
                    NccDetailRow(icon = Icons.Outlined.Badge, value = guest,
                        iconColor = BkColor.azure, label = "Cliente")
                } }
                item.flightNumber?.let { flight -> item {
                    NccDetailRow(icon = NccIcons.airplane, iconColor = BkColor.azure,
                        label = "Volo", value = flight)
                } }
                item.refCode?.let { ref -> item {
                    NccDetailRow(icon = Icons.Outlined.Tag, iconColor = BkColor.muted,
                        label = "Riferimento", value = ref)
                } }
            }
        }

        // assign to vehicle
        NccSectionTitle("Assegna a", modifier = Modifier.padding(top = 4.dp))
        // One row per lane passed in; tapping any row, even the current or a maintenance lane,
        // calls onAssign with it.
        NccGroup {
            lanes.forEach { lane ->
                item {
                    NccListRow(
                        leading = NccLeading.Photo(
                            url = lane.imageUrl,
                            fallbackIcon = if (lane.status == "maintenance") Icons.Filled.Build
                                else Icons.Filled.DirectionsCar,
                        ),
                        title = lane.name,
                        subtitle = lane.plate,
                        modifier = Modifier.testTag("planning-assign-${lane.id}"),
                        onClick = { onAssign(lane) },
                    ) {
                        // The checkmark marks the lane whose vehicleId equals the item's current
                        // one; failing that, maintenance lanes show a wrench. The checkmark takes
                        // precedence.
                        when {
                            lane.vehicleId == item.vehicleId -> Icon(
                                NccIcons.checkmarkCircleFill, "Assegnata qui",
                                modifier = Modifier.size(20.dp), tint = BkColor.ok)
                            lane.status == "maintenance" -> Icon(
                                Icons.Filled.Build, null,
                                modifier = Modifier.size(18.dp), tint = BkColor.amber)
                        }
                    }
                }
            }
        }

        // remove from vehicle
        if (item.vehicleId != null) {
            // Shown only for assigned items; onAssign(null) is the unassign path.
            NccButton(title = "Togli dalla vettura",
                onClick = { onAssign(null) },
                style = NccButtonStyle.DestructiveOutline)
        }
    }
}

// Planning screen: loads the day's planning and shows its header and timeline, an empty
// state when nothing could be loaded, a toast for notices and a dialog for later errors.
@Composable
fun PlanningScreen(api: NccApi, contentPadding: PaddingValues, onBack: () -> Unit) {
    // Requests light status bar icons for this screen.
    StatusBarIcons(dark = false)
    val scope = rememberCoroutineScope()
    // Created once while the screen stays in composition, with the api and the screen's coroutine
    // scope captured at that moment.
    val store = remember { PlanningStore(api, scope) }
    // Keyed on Unit, so the initial load runs once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { store.load() }

    val lc = nccLayout()
    Box(
        modifier = Modifier.fillMaxSize().background(BkColor.screen),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(top = contentPadding.calculateTopPadding()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header and separator stay above the timeline and do not scroll with it.
            PlanningHeader(store, onBack)
            NccSeparator()

            val day = store.day
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                when {
                    // Spinner only for the first load: once a day exists, a reload keeps showing
                    // the previous grid.
                    store.loading && day == null ->
                        Box(
                            Modifier.fillMaxSize().padding(bottom = contentPadding.calculateBottomPadding()),
                            contentAlignment = Alignment.Center,
                        ) { CircularProgressIndicator(color = BkColor.azure) }
                    // The grid receives the bottom inset so that its last lane can scroll clear of
                    // it.
                    day != null ->
                        PlanningTimelineGrid(
                            store,
                            day,
                            lc,
                            contentPadding.calculateBottomPadding(),
                            Modifier.fillMaxSize(),
                        )
                    else ->
                        Box(
                            Modifier.fillMaxSize().padding(bottom = contentPadding.calculateBottomPadding()),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Reached when nothing is loading and no day is loaded; the store's
                            // error text, if any, becomes the message.
                            NccEmptyState(NccIcons.calendar, "Impossibile caricare il planning", message = store.error)
                        }
                }
            }
        }

        // A non-null notice becomes an amber toast, and dismissing it clears store.notice; this is
        // how the locked-block message reaches the user.
        BkToast(
            data = store.notice?.let { BkToastData(it, BkChipTone.Amber) },
            onDismiss = { store.notice = null },
            modifier = Modifier.align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding() + 18.dp),
        )
    }

    // Errors while no day is loaded are shown by the empty state instead of this dialog.
    store.error.takeIf { store.day != null }?.let { msg ->
        AlertDialog(
            onDismissRequest = { store.error = null },
            confirmButton = { TextButton(onClick = { store.error = null }) { NccText("OK") } },
            title = { NccText("Errore") },
            text = { NccText(msg) },
        )
    }
}

/** Asse orario continuo: 30 minuti = 1 colonna. */
@Composable
private fun PlanningTimelineGrid(
    store: PlanningStore,
    response: PlanningDayResponse,
    nlc: NccLayoutClass,
    bottomPadding: Dp,
    modifier: Modifier = Modifier,
) {
    // Grid metrics follow the layout class; every lane height is a multiple of rowHeight.
    val slotWidth = nlc.pick(48.dp, 40.dp, 44.dp, 50.dp)
    val rowHeight = nlc.pick(74.dp, 70.dp, 76.dp, 82.dp)
    val vehicleColumnWidth = nlc.pick(150.dp, 180.dp, 200.dp, 220.dp)
    // These three values derive from response and are recomputed only when a new response arrives.
    val rowed = remember(response) { planningRowsPerLane(response.items) }
    val lanes = remember(response) { planningOrderedLanes(response) }
    // Grouped under the same vehicleId-or-"unassigned" key as planningRowsPerLane; lanes look up
    // their items by lane.id.
    val itemsByVeh = remember(response) { response.items.groupBy { it.vehicleId ?: "unassigned" } }
    // Leaves 16dp per row, which LaneRow splits into 8dp above and 8dp below each block.
    val blockHeight = rowHeight - 16.dp
    val compact = nlc == NccLayoutClass.Compact
    val verticalScrollState = rememberScrollState() // verticale (tutte le corsie)
    val horizontalScrollState = rememberScrollState() // orizzontale (griglia + ruler + ancoraggio "ora")
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Slot width in pixels, used to place blocks, the now line and the initial scroll.
    val slotPx = with(density) { slotWidth.toPx() }
    // Intervallo occupato da ogni corsia, per individuare la corsia di rilascio.
    val laneBands = remember { mutableStateMapOf<String, ClosedFloatingPointRange<Float>>() }
    // Item whose detail sheet is open; null means no sheet.
    var selected by remember { mutableStateOf<PlanningItem?>(null) }
    var now by remember { mutableStateOf(Instant.now()) }
    // Refreshes now every minute to move the now line and its label; the loop stops when the grid
    // leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            kotlinx.coroutines.delay(60_000)
            now = Instant.now()
        }
    }
    // Linea "adesso": solo se il giorno mostrato e' OGGI.
    val isToday =
        remember(response.date) {
            // Compares today's ISO date (yyyy-MM-dd) in Rome with the response's date string; the
            // result is remembered per response.date.
            LocalDate.now(NCC_ROME_ZONE).format(DateTimeFormatter.ISO_LOCAL_DATE) == response.date
        }
    val nowPx =
        if (isToday) {
            val romeNow = now.atZone(NCC_ROME_ZONE)
            val minutes = romeNow.hour * 60 + romeNow.minute
            // Minutes since midnight divided by 30 give fractional slots: 14:45 is 885 / 30 = 29.5
            // slots, times slotPx.
            minutes / 30f * slotPx
        } else {
            null
        }
    // Apre posizionata ~1h prima di "adesso" (misura effettiva di colonna),
    // cosi' l'occhio si posa subito sull'ora corrente (o su un'ora utile fuori giornata).
    LaunchedEffect(slotPx, isToday, response.date) {
        // Today scrolls to one hour before now, clamped at 0 so that before 01:00 it stays at
        // midnight; other days open at 06:00. At 09:20 the target is hour 8.
        val targetHour = if (isToday) maxOf(0, now.atZone(NCC_ROME_ZONE).hour - 1) else 6
        // Two slots per hour, so hour 8 scrolls by 16 slots. The effect re-runs when slotPx
        // changes, so the position follows a new column width.
        horizontalScrollState.scrollTo((slotPx * 2 * targetHour).toInt())
    }
    // The vertical scroll wraps both columns, so lane headers and lane rows scroll together; only
    // the grid scrolls horizontally.
    Row(
        modifier =
            modifier
                .verticalScroll(verticalScrollState)
                .padding(bottom = bottomPadding + 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Colonna 1: header etichette MEZZI (pannello fisso a sinistra).
        Column(Modifier.width(vehicleColumnWidth).background(BkColor.card)) {
            // 38dp matches the HourRuler height, so each header cell lines up with its lane row.
            Spacer(Modifier.height(38.dp))
            // Header heights come from the same laneHeight call as the rows in the grid.
            lanes.forEach { v ->
                LaneHeader(v, laneHeight(rowHeight, rowed, v), compact, nlc)
            }
        }
        // Griglia oraria con la barra ore SOPRA le corsie (l'asse segue lo scroll).
        Box(modifier = Modifier.horizontalScroll(horizontalScrollState)) {
            Column {
                // Ruler inside the horizontal scroll, so the hour labels move with the lanes.
                HourRuler(slotWidth, 38.dp, nlc)
                lanes.forEachIndexed { idx, v ->
                    val vItems = itemsByVeh[v.id].orEmpty()
                    // Even indices get the zebra background, starting with the first lane.
                    val alt = idx % 2 == 0
                    val laneDp = laneHeight(rowHeight, rowed, v)
                    LaneRow(
                        items = vItems,
                        slotWidthPx = slotPx,
                        slotWidth = slotWidth,
                        laneHeight = laneDp,
                        rowHeight = rowHeight,
                        blockHeight = blockHeight,
                        zebra = alt,
                        onBoundsChanged = { laneBands[v.id] = it },
                        onDrop = { item, pos ->
                            val target = laneBands.entries.firstOrNull { e -> lanes.any { it.id == e.key } && e.value.contains(pos) }
                            if (target != null) {
                                // Only bands of lanes still shown are considered; the first band
                                // containing the drop point wins, and "unassigned" maps to a null
                                // vehicle. A drop outside every band does nothing, and the block
                                // returns to its place.
                                store.move(item, if (target.key != "unassigned") target.key else null)
                            }
                        },
                        onTap = { item ->
                            if (item.locked) {
                                // Locked items never open the sheet; they only show the notice
                                // toast.
                                store.notice = "Vettura vinta in gara: è quella promessa al cliente, non si sposta."
                            } else {
                                // Any other tap opens the detail sheet for the item.
                                selected = item
                            }
                        },
                    )
                }
            }
            // Linea "adesso" — stessa ancora dell'asse ore (barra+corsie), dentro l'horizontalScroll.
            if (nowPx != null) {
                // Converts the pixel position back to dp for the offset modifier.
                val nowDp = with(density) { nowPx.toDp() }
                // The line spans the ruler plus every lane: three single-row lanes at 74dp give
                // 222 + 38 = 260dp.
                val gridH = lanes.fold(0.dp) { acc, lane -> acc + laneHeight(rowHeight, rowed, lane) } + 38.dp
                // Shifted 1dp left so the 2dp line is centred on the current minute.
                Column(
                    modifier =
                        Modifier
                            .offset(x = nowDp - 1.dp)
                            .height(gridH),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Label text and line position both derive from the same now value, so they
                    // update together each minute.
                    val labelNow = nowLabel(now)
                    // The label is pulled 18dp left of the line so that it sits roughly centred
                    // over it.
                    NccText(
                        labelNow,
                        Modifier
                            .offset(x = (-18).dp)
                            .background(BkColor.danger, CircleShape)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        style = nccTextStyle(9.5f, FontWeight.Black, Color.White, tabular = true),
                    )
                    // The vertical red line fills the column height computed as gridH.
                    androidx.compose.foundation.layout.Box(
                        modifier =
                            Modifier
                                .width(2.dp)
                                .fillMaxHeight()
                                .background(BkColor.danger),
                    )
                }
            }
        }
    }

    // === Dettaglio breve (tap su un blocco) ===
    selected?.let { item ->
        PlanningDetailSheet(item, response.lanes, { selected = null }, { v ->
            store.move(item, if (v?.id != "unassigned") v?.id else null)
            // Clearing the selection closes the sheet after the move. The sheet receives
            // response.lanes, without the ghost lane from planningOrderedLanes, so removal comes
            // from the button's null; a lane id of "unassigned" is mapped to null as well.
            selected = null
        })
    }
}

// Night hours: before 06:00 or from 22:00 on.
private fun isNotturna(hour: Int): Boolean = hour < 6 || hour >= 22
