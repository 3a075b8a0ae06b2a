package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.PlanningDayResponse
import it.selvitro.ncc.data.PlanningItem
import it.selvitro.ncc.data.PlanningLane
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Asse orario continuo: 30 minuti = 1 colonna. */
@Composable
private fun PlanningTimelineGrid(
    store: PlanningStore,
    response: PlanningDayResponse,
    nlc: NccLayoutClass,
    bottomPadding: Dp,
    modifier: Modifier = Modifier,
) {
    val halfPx = nlc.pick(48.dp, 40.dp, 44.dp, 50.dp)
    val vehicleCellW = nlc.pick(74.dp, 70.dp, 76.dp, 82.dp)
    val rangeMinW = nlc.pick(150.dp, 180.dp, 200.dp, 220.dp)
    val rowed = remember(response) { planningRowsPerLane(response.items) }
    val lanes = remember(response) { planningOrderedLanes(response) }
    // Items with no vehicle are grouped under "unassigned", the same id used for lane bands and
    // when moving items.
    val itemsByVeh = remember(response) { response.items.groupBy { it.vehicleId ?: "unassigned" } }
    val gutterW = vehicleCellW - 16.dp
    val compact = nlc == NccLayoutClass.Compact
    val hs = rememberScrollState() // verticale (tutte le corsie)
    val hs2 = rememberScrollState() // orizzontale (griglia + ruler + ancoraggio "ora")
    val density = androidx.compose.ui.platform.LocalDensity.current
    val slotPx = with(density) { halfPx.toPx() }
    // Intervallo occupato da ogni corsia, per individuare la corsia di rilascio.
    val laneBands = remember { mutableStateMapOf<String, ClosedFloatingPointRange<Float>>() }
    var selected by remember { mutableStateOf<PlanningItem?>(null) }
    var now by remember { mutableStateOf(Instant.now()) }
    // This loop refreshes "now" every minute so the line and its label move. It is cancelled when
    // the grid leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            kotlinx.coroutines.delay(60_000)
            now = Instant.now()
        }
    }
    // Linea "adesso": solo se il giorno mostrato e' OGGI.
    val todayStr =
        remember(response.date) {
            // The current date in Rome is formatted as ISO yyyy-MM-dd so it can be compared as
            // text with response.date.
            LocalDate.now(NCC_ROME_ZONE).format(DateTimeFormatter.ISO_LOCAL_DATE) == response.date
        }
    val nowPx =
        if (todayStr) {
            val nt = now.atZone(NCC_ROME_ZONE)
            val minutes = nt.hour * 60 + nt.minute
            // Each column is 30 minutes: 14:45 gives 885 minutes, which is 29.5 columns, or 2950
            // px when slotPx = 100 px.
            minutes / 30f * slotPx
        } else {
            null
        }
    // Apre posizionata ~1h prima di "adesso" (misura effettiva di colonna),
    // cosi' l'occhio si posa subito sull'ora corrente (o su un'ora utile fuori giornata).
    LaunchedEffect(slotPx, todayStr, response.date) {
        // The target is one hour before the current hour, floored at 0, or 06:00 on any other day.
        // Each hour is two columns, so with slotPx = 100 px and 10:20 Rome time the grid scrolls
        // to 9 * 200 = 1800 px.
        val targetHour = if (todayStr) maxOf(0, now.atZone(NCC_ROME_ZONE).hour - 1) else 6
        hs2.scrollTo((slotPx * 2 * targetHour).toInt())
    }
    Row(
        modifier =
            modifier
                .verticalScroll(hs)
                .padding(bottom = bottomPadding + 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Colonna 1: header etichette MEZZI (pannello fisso a sinistra).
        Column(Modifier.width(rangeMinW).background(BkColor.card)) {
            // This spacer matches the 38 dp HourRuler, so each vehicle header lines up with its
            // lane.
            Spacer(Modifier.height(38.dp))
            lanes.forEach { v ->
                LaneHeader(v, laneHeight(vehicleCellW, rowed, v), compact, nlc)
            }
        }
        // Griglia oraria con la barra ore SOPRA le corsie (l'asse segue lo scroll).
        Box(modifier = Modifier.horizontalScroll(hs2)) {
            Column {
                HourRuler(halfPx, 38.dp, nlc)
                lanes.forEachIndexed { idx, v ->
                    val vItems = itemsByVeh[v.id].orEmpty()
                    val alt = idx % 2 == 0
                    // This uses the same laneHeight call as the header column, so both columns
                    // keep equal row heights.
                    val laneDp = laneHeight(vehicleCellW, rowed, v)
                    LaneRow(
                        items = vItems,
                        slotPx = slotPx,
                        slotWidth = halfPx,
                        laneHeight = laneDp,
                        headerWidth = vehicleCellW,
                        gutter = gutterW,
                        alternate = alt,
                        onRange = { laneBands[v.id] = it },
                        onDrop = { item, pos ->
                            val target = laneBands.entries.firstOrNull { it.value.contains(pos) }
                            if (target != null) {
                                // The "unassigned" key is turned back into a null vehicle,
                                // mirroring the grouping of vehicle-less items.
                                store.move(item, if (target.key != "unassigned") target.key else null)
                            }
                        },
                        onItemClick = { item ->
                            if (item.locked) {
                                store.setNotice("Vettura vinta in gara: è quella promessa al cliente, non si sposta.")
                            } else {
                                selected = item
                            }
                        },
                    )
                }
            }
            // Linea "adesso" — stessa ancora dell'asse ore (barra+corsie), dentro l'horizontalScroll.
            if (nowPx != null) {
                val nowDp = with(density) { nowPx.toDp() }
                // The line spans every lane plus the 38 dp ruler.
                val gridH = lanes.fold(0.dp) { acc, lane -> acc + laneHeight(vehicleCellW, rowed, lane) } + 38.dp
                Column(
                    modifier =
                        Modifier
                            .offset(x = nowDp - 1.dp)
                            .height(gridH),
                    horizontalAlignment = Alignment.Start,
                ) {
                    val labelNow = nowLabel(now)
                    NccText(
                        labelNow,
                        Modifier
                            .offset(x = (-18).dp)
                            .background(BkColor.danger, CircleShape)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        style = nccTextStyle(9.5f, FontWeight.Black, Color.White, tnum = true),
                    )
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
            store.move(item, if (v.id != "unassigned") v.id else null)
            // The sheet closes after a lane is picked.
            selected = null
        })
    }
}
