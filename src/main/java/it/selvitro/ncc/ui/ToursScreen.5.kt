package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.TourCatalogEntry
import it.selvitro.ncc.data.TourDeparture
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccSectionTitle

// Il catalogo tour dell'operatore, raggruppato per regione. Ogni tour si espande
// sulle sue partenze, da cui si sceglie quella da prezzare. Le modifiche al prezzo
// vanno subito sul sito.
@Composable
private fun ToursContent(
    tours: List<TourCatalogEntry>,
    operatorRegion: String,
    expandedTours: Set<String>,
    onToggleExpand: ((String) -> Unit)?,
    onSelectDeparture: ((TourCatalogEntry, TourDeparture) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(18.dp)) {
        NccSectionTitle("I tuoi tour")
        // An empty catalogue shows only the empty state, without the pricing notice.
        if (tours.isEmpty()) {
            NccEmptyState(
                icon = Icons.AutoMirrored.Filled.DirectionsWalk,
                title = "Nessun tour a catalogo",
                message = "Quando un tour con partenze dichiarate entra a catalogo, comparirà qui pronto da prezzare.",
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
                for (section in groupToursByRegion(tours, operatorRegion)) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        RegionSectionHeader(section)
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // A null onSelectDeparture reaches TourCard as null, not as a lambda
                            // that does nothing. onToggle is always a lambda, and it does nothing
                            // when onToggleExpand is null. Expansion is keyed by experienceId, so
                            // tours sharing an id expand together.
                            for (entry in section.tours) TourCard(
                                entry = entry,
                                expanded = entry.experienceId in expandedTours,
                                onToggle = { onToggleExpand?.invoke(entry.experienceId) },
                                onSelectDeparture = onSelectDeparture?.let { { departure -> it(entry, departure) } },
                            )
                        }
                    }
                }
            }
            // This notice appears only when the catalogue has tours. For example, a net price of
            // 100 gives a customer price of 120.
            NccNotice(
                tone = NccNoticeTone.Info,
                glyph = Icons.Outlined.Info,
                text = "Il prezzo cliente = netto × 1,2. Le modifiche vanno subito sul sito.",
            )
        }
    }
}
