package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccSectionTitle

/**
 * Reports the group's key to the caller, not a display label.
 */
private fun regionClick(onRegionClick: (String) -> Unit, group: PricingRegionGroup) {
    onRegionClick(group.key)
}

@Composable
private fun PricesContentLocalita(
    group: PricingRegionGroup,
    query: String,
    selectedNames: Set<String>,
    expandedNames: Set<String>,
    onLocalitaClick: (String) -> Unit,
    onRouteClick: (RouteRow) -> Unit,
    onRouteAction: (RouteRow) -> Unit,
) {
    for (localita in group.localita) {
        // While a search query is non-empty, every località counts as selected, whatever
        // selectedNames holds, so matches are never hidden behind a collapsed section.
        val selected = query.isNotEmpty() || localita.name in selectedNames
        // Keyed on the callback and the località, so the same lambda instance is reused across
        // recompositions and rebuilt only when either changes.
        val onToggle = remember(onLocalitaClick, localita) {
            { onLocalitaClick(localita.name) }
        }
        LocalitaSection(
            group = localita,
            selected = selected,
            expandedNames = expandedNames,
            onToggle = onToggle,
            onRouteClick = onRouteClick,
            onRouteAction = onRouteAction,
        )
    }
}

// ============================================================================
// Small building blocks
// ============================================================================

@Composable
private fun FooterNote() {
    // The text states the rule shown to users: a net price of 50 is shown to clients as 60.
    NccNotice(
        tone = NccNoticeTone.Info,
        trailing = Icons.Outlined.Info,
        text = "Il prezzo cliente = netto × 1,2. Le modifiche vanno subito sul sito.",
    )
}

@Composable
private fun HeaderRow(
    twoPane: Boolean,
    onAdd: (() -> Unit)?,
) {
    val layout = nccLayout()
    // A null onAdd still shows the button, but tapping it does nothing.
    val clickAdd = onAdd ?: {}
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        NccSectionTitle(title = "Le tue tratte")
        // twoPane wins over the layout class. All three branches share the same testTag, so tests
        // find the button in any layout.
        if (twoPane == true) {
            NccButton(
                label = "Aggiungi tratta",
                onClick = clickAdd,
                style = NccButtonStyle.Azure,
                leading = NccIcons.plus,
                testTag = "pricing-add-route",
            )
        } else if (layout == NccLayoutClass.Compact) {
            NccButton(
                label = "Aggiungi tratta",
                onClick = clickAdd,
                style = NccButtonStyle.Outline,
                leading = Icons.Filled.AddCircleOutline,
                testTag = "pricing-add-route",
            )
        } else {
            // On wider single-pane layouts the button gets a fixed 260dp width instead of its
            // default width.
            NccButton(
                label = "Aggiungi tratta",
                onClick = clickAdd,
                style = NccButtonStyle.Outline,
                modifier = Modifier.width(260.dp),
                leading = NccIcons.plus,
                testTag = "pricing-add-route",
            )
        }
    }
}

/**
 * The batch-entry card: "Nuovo listino a gruppi". A [NccCard] hosting an
 * [NccListRow] with a bare azure `layers` leading, the title and a body line,
 * a trailing chevron, and a full-row tap routed to [onClick].
 *
 * testTag `"pricing-batch-open"` pins it structurally.
 */
@Composable
private fun BatchEntryCard(onClick: () -> Unit) {
    NccCard(
        modifier = Modifier.testTag("pricing-batch-open"),
        0.dp,
    ) {
        NccListRow(
            leading = NccLeading.BareIcon(
                vectorRes = Icons.Outlined.Layers,
                color = BkColor.azure,
            ),
            title = "Nuovo listino a gruppi",
            subtitle = "Prezzo unico per molte tratte insieme",
            chevron = true,
            onClick = onClick,
        )
    }
}
