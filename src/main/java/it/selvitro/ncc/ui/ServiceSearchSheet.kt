/*
 * Provides the booking search sheet: a text field sends each edit to a shared state holder, and an
 * effect keyed on the query waits a debounce interval before calling the API. Around the request,
 * the effect reports start, then either cancellation or finish, to the state in that order, while
 * a local flag records a failed request. The body shows a spinner, a failure message, a no-results
 * message or compact result rows, judged from the state's flags and whether results are empty.
 * Small helpers format a row's kicker and trim and length-check raw queries.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccBareTextField
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccRadius
import it.selvitro.ncc.design.NccServiceDensity
import it.selvitro.ncc.design.NccServiceRow
import it.selvitro.ncc.design.NccSheetScaffold
import it.selvitro.ncc.design.nccTextStyle

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

/**
 * Because the effect restarts on every query change, typing faster than this interval cancels the
 * pending wait each time, so only the settled query reaches the API.
 */
internal const val SEARCH_DEBOUNCE_MS = 350L

/**
 * Missing parts get placeholders: no date and slot 09:30 gives "— · 09:30", and both missing gives
 * "— · --:--".
 */
internal fun searchResultKicker(card: ServiceCard): String =
    "${card.date ?: "—"} · ${card.slotTime ?: "--:--"}"

@Composable
internal fun ServiceSearchSheet(
    api: NccApi,
    state: ServiceSearchState,
    onOpenRide: (ServiceCard) -> Unit,
) {
    // Kept in local composition state rather than in the state holder, so it is lost when the
    // sheet leaves composition.
    var searchFailed by remember { mutableStateOf(false) }
    // Debounced search; restarts whenever the query changes.
    LaunchedEffect(state.query) {
        // Cleared on every query change, so an earlier failure message disappears as soon as the
        // user edits the text.
        searchFailed = false
        // A null pending query ends the run before the delay, so no start or finish callback fires
        // for it.
        val query = state.pendingQuery() ?: return@LaunchedEffect
        // A query change cancels the coroutine here, before onSearchStarted, so abandoned queries
        // trigger no callbacks.
        delay(SEARCH_DEBOUNCE_MS)
        state.onSearchStarted()
        val services = try {
            api.searchServices(query).services
        } catch (e: CancellationException) {
            state.onSearchCancelled()
            throw e
        } catch (_: Exception) {
            // Other failures become an empty list, so onSearchFinished still runs and the failure
            // view can show.
            searchFailed = true
            emptyList()
        }
        // Passes the query that was actually sent, together with its results.
        state.onSearchFinished(query, services)
    }

    NccSheetScaffold(
        title = "Cerca prenotazione",
        onDismiss = state::dismiss,
    ) {
        SearchField(
            value = state.query,
            onChange = state::onQueryChange,
            onClear = state::clear,
        )
        val results = state.results
        // Branch order matters. Results that are still on screen stay visible during a new search,
        // because the spinner needs an empty list. A failure is checked before hasSearched, so a
        // failed request shows the connection message, not "no results".
        when {
            state.isSearching && results.isEmpty() -> {
                Box(Modifier.fillMaxWidth().padding(top = 30.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), color = BkColor.azure)
                }
            }
            searchFailed && results.isEmpty() -> {
                NccEmptyState(
                    NccIcons.magnifyingglass,
                    "Ricerca non riuscita",
                    message = "Controlla la connessione e riprova.",
                )
            }
            state.hasSearched && results.isEmpty() -> {
                NccEmptyState(
                    NccIcons.magnifyingglass,
                    "Nessuna prenotazione trovata",
                    message = "Prova con nome cliente, località, volo o data (2026-07-20).",
                )
            }
            else -> {
                // Also reached before any search has run. With no results, this draws an empty
                // column.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    results.forEach { ride ->
                        NccServiceRow(
                            service = ride,
                            supplier = ride.agencyLabel,
                            density = NccServiceDensity.Compact,
                            kicker = searchResultKicker(ride),
                            onClick = { state.onOpenResult(); onOpenRide(ride) },
                            testTag = "service-search-result",
                            lateMinutes = ride.driverLateMinutes,
                            live = ride.live,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SearchField(value: String, onChange: (String) -> Unit, onClear: () -> Unit) {
    val focusRequester = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(NccRadius.tile)

    // Focus is requested after a short delay. runCatching stops a failed focus request from
    // crashing the sheet.
    LaunchedEffect(Unit) {
        delay(150)
        runCatching { focusRequester.requestFocus() }
    }

    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .background(Color.White, shape)
            .border(
                if (focused) 1.5.dp else 1.dp,
                if (focused) BkColor.azure else BkColor.line2,
                shape,
            )
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = NccIcons.magnifyingglass,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = BkColor.azure,
        )
        NccBareTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester)
                .onFocusChanged { focused = it.isFocused }
                .testTag("service-search-field"),
            placeholder = "Cliente, località, volo, data…",
            style = nccTextStyle(16f, FontWeight.SemiBold, BkColor.ink),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
            ),
        )
        // The clear button exists only while there is text to clear.
        if (value.isNotEmpty()) {
            Box(
                Modifier
                    .size(32.dp)
                    .clickable(onClickLabel = "Svuota", role = Role.Button, onClick = onClear),
                contentAlignment = Alignment.Center,
            ) {
                Icon(NccIcons.xmarkCircleFill, contentDescription = "Svuota", modifier = Modifier.size(18.dp), tint = BkColor.faint)
            }
        }
    }
}

/**
 * Leading and trailing blanks do not count: " a " gives null and " ab " gives "ab".
 */
internal fun String.normalizedSearchQuery(): String? = trim().takeIf { it.length >= 2 }

