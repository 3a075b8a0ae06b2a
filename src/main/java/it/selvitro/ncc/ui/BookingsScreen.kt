/*
 * Shows a driver's bookings a page at a time. BookingsScreen keeps the list, the cursor, the
 * loading flags, both error messages and a generation counter in remembered state, and hands those
 * same holders to loadFirstPage and loadMore, which write their results back into them. The first
 * page loads once when the screen enters composition; later pages are appended by cursor and
 * deduplicated by id. The generation counter ties each next-page request to the list it was
 * started for, so a first-page reload makes the results of older requests be ignored. Rows are
 * grouped by day with bookingDayGroups, and BookingRow draws a single booking card.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Luggage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.bookings
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccContactButton
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPageWidth
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Paginated bookings list, grouped by day; the last row of a page loads the next one.

/** Bookings grouped by their day in list order; the title is the day label ("Oggi · …"). */
internal fun bookingDayGroups(bookings: List<ServiceCard>, today: LocalDate): List<BookingDayGroup> =
    bookings.groupBy { it.date.orEmpty() }.map { (day, list) ->
        val date = runCatching { LocalDate.parse(day) }.getOrNull()
        // Bookings with a null or empty date share the key "" and end up in one group whose id
        // becomes "no-date". A date string that LocalDate.parse rejects keeps its own id but gets
        // the title "Senza data". groupBy keeps the order of first appearance: for example, A(day
        // X), B(day Y), C(day X) gives the groups X:[A, C] and Y:[B].
        BookingDayGroup(day.ifEmpty { "no-date" }, date?.let { headerDateLabel(it, today) } ?: "Senza data", list)
    }

/** The row's meta items that are present: luggage, flight, train. */
internal fun bookingMeta(card: ServiceCard): List<Pair<BookingMetaIcon, String>> = listOfNotNull(
    card.luggage?.takeIf { it.isNotEmpty() }?.let { BookingMetaIcon.Luggage to it },
    card.flightNumber?.takeIf { it.isNotEmpty() }?.let { BookingMetaIcon.Flight to it },
    card.trainNumber?.takeIf { it.isNotEmpty() }?.let { BookingMetaIcon.Train to it },
)

/** Loads the first page; a refresh keeps the list on screen instead of the spinner. */
suspend fun loadFirstPage(
    api: NccApi,
    isLoading: MutableState<Boolean>,
    moreErrorMessage: MutableState<String?>,
    generation: MutableState<Int>,
    bookings: MutableState<List<ServiceCard>>,
    nextCursor: MutableState<String?>,
    errorMessage: MutableState<String?>,
    isRefresh: Boolean,
) {
    // With isRefresh true the spinner flag is left alone, so the rows already shown stay on screen
    // while the request runs.
    if (!isRefresh) isLoading.value = true
    try {
        // If this throws, none of the state below changes: the old list, cursor and generation
        // stay as they were, and only errorMessage is set.
        val page = api.bookings()
        // A new generation drops pages still loading for the old list and re-arms the anchor.
        generation.value++
        bookings.value = page.bookings
        // A null cursor means there is no further page; it also removes the anchor in
        // BookingsScreen and makes loadMore return at once.
        nextCursor.value = page.nextCursor
        // Both error states are cleared only after a successful load.
        errorMessage.value = null
        moreErrorMessage.value = null
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it propagates instead of being shown as a load error.
        throw e
    } catch (e: Exception) {
        // Any other failure keeps the previous list and cursor. The message falls back to a
        // generic text when the exception has none.
        errorMessage.value = e.message ?: "Errore di caricamento."
    }
    // Runs after both a success and a handled failure.
    isLoading.value = false
}

/** Appends the page after [nextCursor], once at a time; a result for an older generation is dropped. */
fun loadMore(
    scope: CoroutineScope,
    nextCursor: MutableState<String?>,
    isLoadingMore: MutableState<Boolean>,
    moreErrorMessage: MutableState<String?>,
    generation: MutableState<Int>,
    api: NccApi,
    bookings: MutableState<List<ServiceCard>>,
) {
    // With no cursor the last page is already loaded, so nothing happens.
    val cursor = nextCursor.value ?: return
    // While a request is in flight, repeated calls return here, so at most one next page loads at
    // a time.
    if (isLoadingMore.value) return
    // The generation is captured before the request. If loadFirstPage bumps it in the meantime,
    // for example from 3 to 4, the check after the response no longer matches and the page is
    // discarded.
    val gen = generation.value
    // Set before the coroutine is launched, so a call made right after this one already sees the
    // flag and returns.
    isLoadingMore.value = true
    moreErrorMessage.value = null
    scope.launch {
        try {
            val page = api.bookings(cursor = cursor)
            if (gen == generation.value) {
                // distinctBy keeps the first occurrence of each id, so a booking repeated across a
                // page boundary stays where it first appeared: [a, b] + [b, c] gives [a, b, c].
                bookings.value = (bookings.value + page.bookings).distinctBy { it.id }
                nextCursor.value = page.nextCursor
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors for a stale generation are dropped, so they don't show under a list that has
            // since been replaced.
            if (gen == generation.value) moreErrorMessage.value = e.message ?: "Errore di caricamento."
        } finally {
            // Cleared in finally, also on cancellation and for a stale result, so the next
            // loadMore is not blocked.
            isLoadingMore.value = false
        }
    }
}

@Composable
fun BookingsScreen(
    api: NccApi,
    onBack: () -> Unit,
    onShowRide: (ServiceCard) -> Unit,
    padding: PaddingValues,
) {
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val bookings = remember { mutableStateOf<List<ServiceCard>>(emptyList()) }
    val nextCursor = remember { mutableStateOf<String?>(null) }
    // Starts true, so the first frame shows the spinner before the LaunchedEffect runs.
    val isLoading = remember { mutableStateOf(true) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val moreErrorMessage = remember { mutableStateOf<String?>(null) }
    // Shared by loadFirstPage, which increments it, and loadMore, which only compares it for
    // equality.
    val generation = remember { mutableStateOf(0) }
    val refreshing = remember { mutableStateOf(false) }

    // Keyed on Unit, so the first page loads once per entry into composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        loadFirstPage(api, isLoading, moreErrorMessage, generation, bookings, nextCursor, errorMessage, false)
    }

    val list = bookings.value
    // The last loaded row asks for the next page while there is one.
    val anchorId = if (nextCursor.value != null) list.lastOrNull()?.id else null

    NccPage(
        width = NccPageWidth.Page,
        onRefresh = {
            bookingsPageRefresh(
                { reloadFirstPage(api, isLoading, moreErrorMessage, generation, bookings, nextCursor, errorMessage) },
                refreshing,
            )
        },
        contentPadding = padding,
        header = { NccPushHeader(title = "Prenotazioni", onBack = onBack) },
    ) {
        // The branch order matters. The spinner, error and empty states replace the content only
        // while the list is empty; once rows exist, an error from a reload is not shown here and
        // the rows stay visible.
        when {
            isLoading.value && list.isEmpty() -> item(key = "loading") { BookingsSpinner() }
            errorMessage.value != null && list.isEmpty() -> item(key = "error") {
                NccErrorState(
                    title = "Impossibile caricare le prenotazioni",
                    message = errorMessage.value,
                    onRetry = { loadFirstPage(api, isLoading, moreErrorMessage, generation, bookings, nextCursor, errorMessage, false) },
                )
            }
            // Reached when loading has finished with no error and no rows.
            list.isEmpty() -> item(key = "empty") { NccEmptyState(NccIcons.calendar, "Nessuna prenotazione") }
            else -> {
                // Today is read again each time this content is built, so the day labels follow
                // the current date in that zone.
                for (group in bookingDayGroups(list, LocalDate.now(NCC_ROME_ZONE))) {
                    // The "day-" prefix keeps a header key from matching fixed keys such as "more"
                    // or "empty".
                    item(key = "day-${group.id}") { NccSectionTitle(group.title, Modifier.padding(top = 8.dp)) }
                    // Built once per group and reused for every index of that group's rows.
                    val content = BookingsItemContent(
                        group.bookings, anchorId, scope, api, onShowRide, generation,
                        nextCursor, isLoadingMore, moreErrorMessage, bookings, uriHandler,
                    )
                    items(
                        group.bookings.size,
                        key = BookingsItemKey({ it.id }, group.bookings),
                        contentType = BookingsItemContentType({ "booking" }, group.bookings),
                    ) { index -> content(this, index) }
                }
                // Shown below all the groups while a next page is in flight.
                if (isLoadingMore.value) item(key = "more") { BookingsSpinner() }
                // A next-page error sits under the loaded rows instead of replacing them.
                moreErrorMessage.value?.let { message ->
                    item(key = "more-error") {
                        NccErrorState(
                            title = "Impossibile caricare altre prenotazioni",
                            message = message,
                            onRetry = { loadMoreBookings(scope, nextCursor, isLoadingMore, moreErrorMessage, generation, api, bookings) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Centered progress indicator of fixed size, used both for the first load and for the next-page
 * row.
 */
@Composable
private fun BookingsSpinner() {
    Box(Modifier.fillMaxWidth().padding(vertical = 20.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp), color = BkColor.azure)
    }
}

/** One booking: time and route, guest, meta line; tap opens the ride, the button the guest's WhatsApp. */
@Composable
fun BookingRow(card: ServiceCard, onOpen: () -> Unit, onWhatsApp: (() -> Unit)?) {
    // The whole card is the tap target and carries the test tag "booking-row".
    NccCard(Modifier.clickable(role = Role.Button, onClick = onOpen).testTag("booking-row")) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A missing slot time shows as a dash, so the route still reads after the separator.
            NccText(
                "${card.slotTime ?: "—"} · ${heroRoute(card)}",
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = nccFont(NccFont.Style.RowTitle, BkColor.ink),
            )
            // A null or empty guest name adds no line.
            card.guestName?.takeIf { it.isNotEmpty() }?.let {
                NccText(it, maxLines = 1, style = nccFont(NccFont.Style.Meta, BkColor.muted))
            }
            val meta = bookingMeta(card)
            // The meta row is left out entirely when none of the three values is present.
            if (meta.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    for ((kind, text) in meta) {
                        // A when used as a value must cover every BookingMetaIcon case, so adding
                        // a kind needs an icon here.
                        val icon = when (kind) {
                            BookingMetaIcon.Luggage -> Icons.Outlined.Luggage
                            BookingMetaIcon.Flight -> NccIcons.airplane
                            BookingMetaIcon.Train -> NccIcons.tram
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The icon has no content description; the text next to it carries the
                            // meaning.
                            Icon(icon, null, Modifier.size(16.dp), tint = BkColor.muted)
                            NccText(text, maxLines = 1, style = nccFont(NccFont.Style.Caption, BkColor.muted))
                        }
                    }
                }
            }
            // A null callback hides the button, so the caller decides when a WhatsApp contact is
            // offered.
            if (onWhatsApp != null) {
                NccContactButton("WhatsApp", NccIcons.bubbleLeft, BkColor.ok, onWhatsApp, testTag = "booking-whatsapp")
            }
        }
    }
}
