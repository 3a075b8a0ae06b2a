package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccServiceRow
import it.selvitro.ncc.design.NccServiceRules
import it.selvitro.ncc.design.NccTimelineRow
import it.selvitro.ncc.design.nccLayout
import java.time.LocalDate

// Error item of a day page; retrying reloads the services of that day.
@Composable
private fun LazyItemScope.dayErrorItem(
    error: String,
    onRetry: suspend (LocalDate, Boolean) -> Unit,
    date: LocalDate
) {
    // Keyed on onRetry and date so the retry lambda keeps its identity until either changes; the
    // second argument is always true here.
    val retry: suspend () -> Unit = remember(onRetry, date) { suspend { onRetry(date, true) } }
    NccErrorState(
        title = "Impossibile caricare i servizi",
        detail = error,
        retry = retry,
        modifier = Modifier.padding(top = 40.dp)
    )
}

/**
 * Adds the items of one day page: the next-ride hero (today only), then either the empty state
 * or a single timeline item holding every service of the day.
 */
private fun LazyListScope.dayContent(
    services: List<ServiceCard>,
    date: LocalDate,
    today: LocalDate,
    hero: ServiceCard?,
    heroCover: String,
    nowMs: Long,
    onOpenRide: ((ServiceCard) -> Unit)?
) {
    // The hero card shows only on today's page, and only when rides can be opened.
    if (date == today && hero != null && onOpenRide != null) {
        item(key = "hero") {
            val carrier = dayChipLabel(hero.date, today)
            val label = heroCountdown(hero, nowMs)
            val onClick = remember(onOpenRide, hero) { { onOpenRide(hero) } }
            ServicesNextRideHero(hero, heroCover, carrier, label, onClick)
        }
    }

    if (services.isEmpty()) {
        item(key = "empty") { dayEmptyItem() }
        // Returning here keeps the timeline item from being added after the empty state.
        return
    }

    val ordered = timelineOrder(services)
    // Keys "hero", "empty" and "timeline" must stay distinct within one list.
    item(key = "timeline") {
        // One LazyColumn item holding all timeline rows; services are pre-ordered by [timelineOrder].
        val layout = nccLayout()
        Column {
            ordered.forEachIndexed { index, item ->
                val isFirst = index == 0
                val isLast = index == ordered.lastIndex
                // A service without a slot time shows a dash on the rail.
                val railTime = item.slotTime ?: "—"
                val stop = NccServiceRules.accent(item)
                // Past services are drawn at 0.85 alpha, not hidden.
                val past = isPast(item, nowMs)
                // The last row gets no trailing gap; a single service is both first and last.
                val rowGap = if (isLast) 0.dp else layout.pick(phone = 12.dp, tablet = 14.dp, wide = 16.dp)
                NccTimelineRow(
                    railTime = railTime,
                    stop = stop,
                    modifier = Modifier.alpha(if (past) 0.85f else 1f),
                    isFirst = isFirst,
                    isLast = isLast,
                    rowGap = rowGap
                ) {
                    val supplierShort = supplierLabel(item)
                    // Stays null when rides can't be opened; remember keys on the item so each row
                    // keeps a stable click lambda across recompositions.
                    val openRide = onOpenRide?.let { open -> remember(open, item) { { open(item) } } }
                    NccServiceRow(
                        service = item,
                        supplierShort = supplierShort,
                        onOpenRide = openRide,
                        testTag = "service-row",
                        driverLateMinutes = item.driverLateMinutes,
                        live = item.live
                    )
                }
            }
        }
    }
}
