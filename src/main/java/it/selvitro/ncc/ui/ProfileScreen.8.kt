package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkTypography
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccSectionTitle
import java.time.LocalDate

/**
 * Runs inside BoxWithConstraintsScope because the wide check needs this row's own maxWidth, not
 * the screen width.
 */
@Composable
private fun BoxWithConstraintsScope.documentRowContent(
    canInline: Boolean,
    layout: NccLayoutClass,
    icon: ImageVector,
    tone: DocExpiryTone,
    title: String,
    numero: String?,
    scadenza: String?,
    d: ProfileActions,
    interactive: Boolean,
    content: @Composable () -> Unit,
) {
    // Wide rows keep the editor in the trailing slot; on regular-or-wider
    // layouts that are not wide the editor is stacked below the row.
    val wide = canInline && profileRowIsWide(layout, maxWidth)
    // On compact layouts this stays false, so the editor sits in the trailing slot even when the
    // row is not wide.
    val stackedEditor = layout.isRegularOrWider && !wide
    // A non-interactive row gets no click handler, so it cannot open document editing. When wide,
    // the navigation chevron is hidden and the pencil marks the row as editable instead.
    NccListRow(
        onClick = if (interactive) d.onEditDocuments else null,
        leading = NccLeading.BareIcon(icon, tint = docToneInk(tone)),
        title = title,
        subtitle = documentSubtitle(numero, expirySubtitle(scadenza, tone)),
        showNavigation = !wide,
        // Editor beside the row, with a pencil only when wide.
        trailing = {
            if (!stackedEditor) {
                // The trailing slot stays empty when the editor is stacked, so the editor is never
                // drawn twice.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    content()
                    if (wide) {
                        Icon(
                            Icons.Outlined.Edit,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = BkColor.azure,
                        )
                    }
                }
            }
        },
        // Editor stacked below the row.
        rowContent = if (stackedEditor) ({
            Box(
                Modifier.padding(top = 3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                content()
            }
        }) else null,
    )
}

@Composable
private fun VehiclesSection(
    veicoli: List<VehicleCard>,
    isSelf: Boolean,
    d: ProfileActions,
    today: LocalDate,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        NccSectionTitle("Veicoli")
        // The warning shows only when fleetOfferGapSummary returns text; null means no notice.
        fleetOfferGapSummary(veicoli)?.let { gap ->
            NccNotice(
                tone = NccNoticeTone.Amber,
                icon = Icons.Filled.Warning,
                message = gap,
            )
        }
        NccGroup {
            // The placeholder appears only for an empty list, and the add row below still follows
            // it.
            if (veicoli.isEmpty()) {
                item {
                    Text(
                        "Nessun veicolo associato",
                        style = BkTypography.bodyM,
                        color = BkColor.graphite,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    )
                }
            }
            veicoli.forEach { v -> item { vehicleRow(v, isSelf, d, today) } }
            // The add row is always listed, but it only responds to clicks on the user's own
            // profile.
            item {
                NccListRow(
                    onClick = if (isSelf) d.onAddVehicle else null,
                    leading = NccLeading.Tile(NccIcons.plus, tint = BkColor.azure),
                    title = "Aggiungi veicolo",
                    showNavigation = true,
                    modifier = Modifier.testTag("vehicle-add"),
                )
            }
        }
    }
}
