/*
 * Shows the reviews page: a summary card, two role filter chips and a list of review cards, with a
 * toast overlaid on top. Reviews, summary, loading flag and error text live in remembered state
 * holders that are handed to load once on first composition and again on each pull-to-refresh. A
 * single when chooses, in order, among loading text, error card, empty card and the full content.
 * The role filter is local UI state that only exists while the full content branch is shown.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.ReviewCard
import it.selvitro.ncc.data.ReviewsSummary
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPushHeader

/**
 * Composable entry point; the caller supplies the API, the back action and insets that are applied
 * to the page and to the toast's bottom offset.
 */
@Composable
fun ReviewsScreen(
    api: NccApi,
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(),
) {
    StatusBarIcons(dark = false)
    // Each state is kept both as a MutableState val and as a delegated var, so the UI reads plain
    // values while load receives the holders themselves, not snapshots of their values.
    val reviewsState = remember { mutableStateOf<List<ReviewCard>>(emptyList()) }
    var reviews by reviewsState
    val summaryState = remember { mutableStateOf<ReviewsSummary?>(null) }
    var summary by summaryState
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    var toast by remember { mutableStateOf<BkToastData?>(null) }

    // Keyed on Unit, so the initial load runs once when the screen enters composition and is not
    // restarted by recompositions.
    LaunchedEffect(Unit) { load(reviewsState, isLoadingState, errorMessageState, api, summaryState) }

    // Box wrapper per far vivere la toast sopra la pagina.
    Box(modifier = Modifier.fillMaxSize()) {
        // Pull-to-refresh calls load with the same holders, so refreshed data lands in the same
        // state the first load used.
        NccPage(
            onRefresh = { load(reviewsState, isLoadingState, errorMessageState, api, summaryState) },
            contentPadding = contentPadding,
            header = {
                NccPushHeader(
                    title = "Recensioni",
                    onBack = onBack,
                    statusLabel = "Profilo pubblico",
                )
            },
        ) {
            item {
                Column(modifier = Modifier.fillMaxWidth()) {
                    when {
                        // Loading text appears only while nothing is shown yet; during a refresh
                        // that already has reviews, the current content stays visible instead.
                        isLoading && reviews.isEmpty() -> {
                            Text(
                                text = "Caricamento…",
                                modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
                                color = Mute,
                                fontSize = 12.sp,
                            )
                        }
                        // Checked after loading, so an error with stale reviews still replaces the
                        // list with the warning card.
                        errorMessage != null -> {
                            // Errore: niente testo grezzo dal server -> mappato a messaggio utente
                            BkStateCard(
                                title = "Recensioni non disponibili",
                                subtitle = errorMessage.toUserMessage(),
                                tone = BkStateTone.Warning,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                            )
                        }
                        // Reached only when loading is over or reviews exist, and no error is set;
                        // with an empty list, that means loading has finished.
                        reviews.isEmpty() -> {
                            BkStateCard(
                                title = "Nessuna recensione ricevuta",
                                subtitle = "Quando ospiti o PM lasceranno la loro esperienza qui,\ncomparirà la media aperta a tutti.",
                                tone = BkStateTone.Empty,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                            )
                        }
                        else -> {
                            // Summary card
                            if (summary != null && summary!!.total > 0) {
                                // Shown only for a non-null summary with a positive total; a
                                // zero-total summary is skipped but the list still renders.
                                SummaryCard(
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                                    summary = summary!!,
                                )
                            }
                            // Filter chips: solo per ruolo.
                            var selected by remember { mutableStateOf<ReviewFilter>(ReviewFilter.All) }
                            // Recomputed when reviews or the selection change; because selected is
                            // remembered inside this branch, the filter resets to All whenever the
                            // branch leaves composition, e.g. after an error.
                            val filtered = remember(reviews, selected) {
                                when (selected) {
                                    ReviewFilter.All -> reviews
                                    // Matching is exact on the role string, so reviews with any
                                    // other roleGroup value appear only under All.
                                    ReviewFilter.Guest -> reviews.filter { it.roleGroup == "guest" }
                                    ReviewFilter.PropertyManager -> reviews.filter { it.roleGroup == "property_manager" }
                                }
                            }
                            // Identifica i filtri che restituiscono dati
                            val countsByGroup = remember(reviews) {
                                // Counts only the two known groups: with 3 guest, 1
                                // property_manager and 1 other review, the chips show 3 and 1
                                // while All lists 5.
                                mapOf(
                                    "guest" to reviews.count { it.roleGroup == "guest" },
                                    "property_manager" to reviews.count { it.roleGroup == "property_manager" },
                                )
                            }
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // Tapping the active chip returns to All, tapping the other
                                // switches to it; a chip is disabled when its count is 0.
                                FilterChip(
                                    label = "Ospiti",
                                    count = countsByGroup["guest"] ?: 0,
                                    enabled = (countsByGroup["guest"] ?: 0) > 0,
                                    active = selected == ReviewFilter.Guest,
                                    icon = { tint -> BkIcon(BkIconName.User, size = 12.dp, tint = tint) },
                                    onClick = { selected = if (selected == ReviewFilter.Guest) ReviewFilter.All else ReviewFilter.Guest },
                                )
                                FilterChip(
                                    label = "Property Manager",
                                    count = countsByGroup["property_manager"] ?: 0,
                                    enabled = (countsByGroup["property_manager"] ?: 0) > 0,
                                    active = selected == ReviewFilter.PropertyManager,
                                    icon = { tint -> BkIcon(BkIconName.Briefcase, size = 12.dp, tint = tint) },
                                    onClick = { selected = if (selected == ReviewFilter.PropertyManager) ReviewFilter.All else ReviewFilter.PropertyManager },
                                )
                            }
                            // Lista reviews.
                            Column(
                                modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // Can happen after a refresh removes every review of the selected
                                // role: the chip stays active, its count becomes 0, and this
                                // message replaces the list.
                                if (filtered.isEmpty()) {
                                    Text(
                                        text = "Nessuna recensione in questa categoria.",
                                        color = Mute,
                                        fontSize = 11.sp,
                                    )
                                } else {
                                    // Renders filtered in list order, one card per review.
                                    filtered.forEach { r ->
                                        ReviewCard(
                                            review = r,
                                            modifier = Modifier.clickable { },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Drawn after NccPage inside the Box so it sits above the page; with a 56dp bottom inset
        // it floats 68dp above the bottom edge.
        BkToast(
            data = toast,
            onDismiss = { toast = null },
            modifier = Modifier.align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding() + 12.dp),
        )
    }
}
