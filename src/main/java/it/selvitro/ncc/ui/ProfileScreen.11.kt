package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.outlined.Description
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.nccLayout

/**
 * Driver list row. On narrow layouts the status pill goes in the trailing slot,
 * on wide layouts it sits after the PIN and consuntivo buttons.
 */
@Composable
private fun DriverRowContent(
    card: DriverCard,
    interactive: Boolean,
    actions: ProfileActions,
    wide: Boolean,
) {
    val nlc = nccLayout()
    // When the row is not interactive, onTap is null and no edit handler is attached. The buttons
    // receive the same flag.
    NccListRow(
        leading = NccLeading.Avatar(card.name),
        title = card.name,
        subtitle = driverSubtitle(card),
        showDivider = true,
        onTap = if (interactive) { { actions.onEditDriver(card) } } else null,
        trailing = if (!wide) {
            { Box(Modifier.padding(top = 3.dp), contentAlignment = Alignment.TopStart) {
                // Label and tone both come from card.status, keeping pill text and colour in step.
                NccPill(driverStatusLabel(card.status), driverStatusTone(card.status))
            } }
        } else null,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(nlc.pick(8.dp, 10.dp, 12.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIconButton(
                Icons.Filled.Key, BkColor.azure, "PIN app autista", "driver-pin-button", interactive,
            ) { actions.onDriverPin(card) }
            CircleIconButton(
                Icons.Outlined.Description, NccColor.okInk, "Consuntivo", "driver-consuntivo-button", interactive,
            ) { actions.onDriverConsuntivo(card) }
            // Mirrors the trailing-slot check above, so the pill renders exactly once per row.
            // Changing one condition without the other shows it twice or not at all.
            if (wide) Box(Modifier.padding(start = 6.dp)) {
                NccPill(driverStatusLabel(card.status), driverStatusTone(card.status))
            }
        }
    }
}
