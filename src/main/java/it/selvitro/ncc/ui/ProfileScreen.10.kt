package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAddAlt
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.nccLayout

/** Pills delle mancanze del veicolo (una per ogni gap). */
@Composable
private fun GapPills(gaps: List<OfferVehicleGap>) {
    // An empty gap list draws no pills, and pills keep the list order.
    for (gap in gaps) NccPill(gap.chipLabel, tone = BkChipTone.Amber, icon = offerVehicleGapIcon(gap))
}

/** Sezione "Autisti": un gruppo con una riga per autista e la riga "Aggiungi autista" in fondo. */
@Composable
private fun DriversSection(drivers: List<DriverCard>, interactive: Boolean, actions: ProfileActions) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        NccSectionTitle("Autisti")
        NccGroup(
            content = {
                // Stato vuoto: nessun autista ancora presente.
                if (drivers.isEmpty()) {
                    // The hint appears only for an empty list. With one or more drivers, no hint
                    // is added.
                    item { ProfileBlockHint(text = "Nessun autista aggiunto") }
                }
                drivers.forEach { card -> item { DriverRow(card, interactive, actions) } }
                item {
                    // The add row is always the last item, even when the list is empty, so it sits
                    // below the empty hint. takeIf passes a null onClick when not interactive.
                    NccListRow(
                        leading = NccLeading.Tile(Icons.Outlined.PersonAddAlt, BkColor.azure),
                        title = "Aggiungi autista",
                        showChevron = true,
                        // Cliccabile solo in modalità interattiva.
                        onClick = actions.onAddDriver.takeIf { interactive },
                        modifier = Modifier.testTag("driver-add"),
                    )
                }
            },
        )
    }
}

/** Riga autista: sceglie il layout "wide" in base alla larghezza disponibile. */
@Composable
private fun DriverRow(
    card: DriverCard,
    interactive: Boolean,
    actions: ProfileActions,
) {
    val layout = nccLayout()
    // BoxWithConstraints gives the maxWidth of this row itself, so the wide choice follows the
    // space each row actually gets.
    BoxWithConstraints {
        val wide = profileRowIsWide(layout, maxWidth)
        DriverRowContent(
            card = card,
            interactive = interactive,
            actions = actions,
            wide = wide,
        )
    }
}
