/*
 * Builds the home tab from the readmodel in NccHomeStore: a header with a greeting or plain title,
 * a bell with an unread badge and an avatar, then a spinner, an error state or the content list.
 * The content shows three counters, an optional next-ride hero, upcoming rides grouped by day
 * through upcomingDayGroups, and a two-column grid built from homeTiles. Pull-to-refresh reloads
 * the store with showSkeleton = false, while the error retry passes true. HomeScreen holds no
 * state of its own and reads everything from homeStore on each composition. Taps leave only
 * through the callbacks, so navigation stays with the caller.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.EventNote
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.Tour
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.HomeData
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccAvatar
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccCounterTile
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIconTile
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPageWidth
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccRootHeader
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccServiceDensity
import it.selvitro.ncc.design.NccServiceRow
import it.selvitro.ncc.design.NccServiceRules
import it.selvitro.ncc.design.NccSquareIconButton
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.shell.NccHomeStore
import java.time.LocalDate

// Home (tab Oggi): the /home readmodel of [NccHomeStore] — KPIs, next ride, upcoming rides —
// and one tile per section of the app.

/** One tile per [HomeTileKind]; the market tile carries the board count as its badge. */
internal fun homeTiles(home: HomeData?): List<HomeTile> = HomeTileKind.entries.map { kind ->
    val title = when (kind) {
        // The when is an expression over the enum, so it must be exhaustive: a new HomeTileKind
        // entry will not compile until it gets a title here and an icon in HomeTileCard.
        HomeTileKind.AddService -> "Nuovo servizio"
        HomeTileKind.FullDashboard -> "Dashboard"
        HomeTileKind.Insights -> "Andamento gare"
        HomeTileKind.Bookings -> "Prenotazioni"
        HomeTileKind.Planning -> "Planning"
        HomeTileKind.Tours -> "Tour"
        HomeTileKind.FleetMap -> "Mappa flotta"
        HomeTileKind.PricesRoutes -> "Prezzi e tratte"
        HomeTileKind.Accounting -> "Contabilità"
        HomeTileKind.Market -> "Mercato"
    }
    // Only the market tile reads a count, and a null home gives 0. Example: a board count of 3
    // gives badge 3 and subtitle "3 in bacheca", while 0 gives no subtitle and no pill.
    val board = if (kind == HomeTileKind.Market) home?.marketBoardCount ?: 0 else 0
    // The test tag is built from the enum name, for example home-tile-Market, so renaming an entry
    // changes the tag that tests look for.
    HomeTile(kind, title, if (board > 0) "$board in bacheca" else null, "home-tile-${kind.name}", board)
}

/** Upcoming rides grouped by day, in list order, titled like the Oggi header. */
internal fun upcomingDayGroups(services: List<ServiceCard>, today: LocalDate): List<UpcomingDayGroup> =
    services.groupBy { it.date.orEmpty() }.map { (day, list) ->
        val date = runCatching { LocalDate.parse(day) }.getOrNull()
        // groupBy keeps first-seen order for days and for rides within a day, so days come out in
        // date order only if the input list is already sorted. A null or empty date becomes key ""
        // and then group id "no-date". A string that LocalDate.parse rejects keeps its raw text as
        // the id, and both cases are titled "Senza data".
        UpcomingDayGroup(day.ifEmpty { "no-date" }, date?.let { headerDateLabel(it, today) } ?: "Senza data", list)
    }

/**
 * Stateless over homeStore. showGreeting only takes effect once home has loaded; before that the
 * title stays "Oggi".
 */
@Composable
fun HomeScreen(
    api: NccApi,
    homeStore: NccHomeStore,
    padding: PaddingValues,
    onShowNotifications: () -> Unit,
    onShowProfile: () -> Unit,
    onShowRide: (ServiceCard) -> Unit,
    onShowTile: (HomeTileKind) -> Unit,
    showGreeting: Boolean,
) {
    // Copied to a local val so that the when below can smart-cast it to non-null in its else
    // branch, where home is used without safe calls.
    val home = homeStore.home
    // Today is taken in NCC_ROME_ZONE rather than the device default zone, so day headers and the
    // day chip do not depend on the phone's zone setting.
    val today = LocalDate.now(NCC_ROME_ZONE)
    // Pull-to-refresh passes showSkeleton = false, unlike the error retry further down, which
    // passes true.
    NccPage(
        width = NccPageWidth.Page,
        onRefresh = { homeStore.load(api, showSkeleton = false) },
        contentPadding = padding,
        header = {
            NccRootHeader(
                title = if (showGreeting && home != null) "Ciao, ${home.operatorName}" else "Oggi",
                trailing = {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The Box lets the unread pill overlap the bell's top-end corner instead
                        // of sitting beside it.
                        Box {
                            NccSquareIconButton(NccIcons.bell, onShowNotifications, "Notifiche", testTag = "home-bell")
                            // A null home counts as zero unread, so no badge shows before the
                            // first load.
                            val unread = home?.notificationsUnread ?: 0
                            if (unread > 0) {
                                NccPill("$unread", BkChipTone.Danger, Modifier.align(Alignment.TopEnd).testTag("home-bell-badge"))
                            }
                        }
                        // Before home loads, the avatar gets an empty name; tapping it still opens
                        // the profile.
                        NccAvatar(
                            home?.operatorName.orEmpty(),
                            Modifier.clickable(onClickLabel = "Profilo", role = Role.Button, onClick = onShowProfile)
                                .testTag("home-profile"),
                        )
                    }
                },
            )
        },
    ) {
        // Branch order matters. A null home shows the spinner only while the store is loading and
        // the error state otherwise. Any loaded home shows the content, even while a reload runs.
        when {
            home == null && homeStore.isLoading -> item(key = "loading") {
                Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), color = BkColor.azure)
                }
            }
            // Reached when loading has stopped and no home exists; the retry reloads with
            // showSkeleton = true.
            home == null -> item(key = "error") {
                NccErrorState(
                    title = "Impossibile caricare la home",
                    message = homeStore.errorMessage,
                    onRetry = { homeStore.load(api, showSkeleton = true) },
                )
            }
            else -> {
                // Three equal-weight columns. The middle one stacks the open-requests counter with
                // a red pill that appears only when urgent requests exist.
                item(key = "kpi") {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        NccCounterTile("Servizi oggi", "${home.todayCount}", Modifier.weight(1f).testTag("home-today-count"))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // This counter reads the store's openRequestsBadge, not the home
                            // readmodel, unlike the other two counters.
                            NccCounterTile("Richieste aperte", "${homeStore.openRequestsBadge}", Modifier.testTag("home-open-requests"))
                            if (home.urgentOpenCount > 0) NccPill("${home.urgentOpenCount} urgenti", BkChipTone.Danger)
                        }
                        NccCounterTile(
                            "Incasso settimana",
                            NccServiceRules.currency(home.weekRevenue),
                            Modifier.weight(1f).testTag("home-week-revenue"),
                        )
                    }
                }
                // The hero appears only when the readmodel has a next ride. The countdown gets the
                // wall clock sampled at the moment this item composes.
                home.nextService?.let { next ->
                    item(key = "next") {
                        ServicesNextRideHero(
                            next,
                            homeStore.coverUrl(next.assignedVehicleId),
                            dayChipLabel(next.date, today),
                            heroCountdown(next, System.currentTimeMillis()),
                        ) { onShowRide(next) }
                    }
                }
                // Each day adds a header item and then one item per ride. Lazy keys must be
                // unique, so each ride id may appear only once in upcoming.
                for (group in upcomingDayGroups(home.upcoming.orEmpty(), today)) {
                    item(key = "day-${group.id}") { NccSectionTitle(group.title, Modifier.padding(top = 8.dp)) }
                    for (service in group.services) {
                        item(key = "up-${service.id}") {
                            NccServiceRow(
                                service,
                                supplier = service.agencyLabel,
                                density = NccServiceDensity.Compact,
                                onClick = { onShowRide(service) },
                                testTag = "home-upcoming-row",
                                lateMinutes = service.driverLateMinutes,
                                live = service.live,
                            )
                        }
                    }
                }
                // All tiles sit in one lazy item, laid out as rows of two.
                item(key = "tiles") {
                    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // chunked(2) pairs the tiles. With the ten kinds the exhaustive when
                        // allows, every row is full; an odd count would leave one tile in the last
                        // row.
                        for (row in homeTiles(home).chunked(2)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                for (tile in row) HomeTileCard(tile, Modifier.weight(1f)) { onShowTile(tile.kind) }
                                // The spacer fills the empty half of a short row, so a lone tile
                                // keeps half the width instead of stretching.
                                if (row.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One tile as a single button-role card: the icon is chosen by kind, the pill appears only for a
 * positive badge, and the title and optional subtitle are each clipped to one line.
 */
@Composable
private fun HomeTileCard(tile: HomeTile, modifier: Modifier, onClick: () -> Unit) {
    // Exhaustive like the title mapping in homeTiles. AddService uses the app's own plus icon; the
    // rest use Material outlined icons.
    val icon = when (tile.kind) {
        HomeTileKind.AddService -> NccIcons.plus
        HomeTileKind.FullDashboard -> Icons.Outlined.Dashboard
        HomeTileKind.Insights -> Icons.Outlined.Insights
        HomeTileKind.Bookings -> Icons.Outlined.EventNote
        HomeTileKind.Planning -> Icons.Outlined.CalendarMonth
        HomeTileKind.Tours -> Icons.Outlined.Tour
        HomeTileKind.FleetMap -> Icons.Outlined.Map
        HomeTileKind.PricesRoutes -> Icons.Outlined.Route
        HomeTileKind.Accounting -> Icons.Outlined.AccountBalance
        HomeTileKind.Market -> Icons.Outlined.Storefront
    }
    NccCard(modifier.clickable(role = Role.Button, onClick = onClick).testTag(tile.testTag)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            NccIconTile(icon, BkColor.azure, 40.dp)
            Spacer(Modifier.weight(1f))
            // The pill shows the same count as the subtitle, so both appear only on the market
            // tile when its board is non-empty.
            if (tile.badge > 0) NccPill("${tile.badge}", BkChipTone.Azure)
        }
        NccText(tile.title, Modifier.padding(top = 10.dp), maxLines = 1, style = nccFont(NccFont.Style.RowTitle, BkColor.ink))
        tile.subtitle?.let { NccText(it, maxLines = 1, style = nccFont(NccFont.Style.Caption, BkColor.muted)) }
    }
}
