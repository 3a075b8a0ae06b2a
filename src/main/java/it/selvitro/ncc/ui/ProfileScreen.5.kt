package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.AccountBox
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccSectionTitle

// Shows the management entries either as a set of tiles (grid) or as a plain group of rows;
// entries are clickable only when interactive.
@Composable
private fun GestionaleSection(grid: Boolean, interactive: Boolean, actions: ProfileActions) {
    // The same list feeds both the tiles and the rows, so this order is the display order in
    // either layout.
    val items = listOf(
        GestionaleItem(Icons.Outlined.AccountBox, "Profilo pubblico", "Logo, bio, email di accesso", actions.onOpenPublicProfile),
        GestionaleItem(Icons.Outlined.Tune, "Impostazioni", "Termini, zone, radar", actions.onOpenSettings),
        GestionaleItem(Icons.Filled.Lock, "Cambia password", "Password di accesso all'app e al sito", actions.onChangePassword),
        GestionaleItem(Icons.Outlined.Map, "Regioni di operatività", "Ricevi le gare senza prezzo delle tue regioni", actions.onOpenRegions),
        GestionaleItem(NccIcons.building, "Fornitori", "Agenzie e partner, termini di pagamento", actions.onOpenSuppliers),
        GestionaleItem(Icons.Outlined.Group, "Clienti", "Anagrafica clienti abituali", actions.onOpenClients),
    )
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        NccSectionTitle("La tua attività")
        if (grid) {
            // BoxWithConstraints exposes maxWidth, which the tile column count is computed from.
            BoxWithConstraints {
                // The column count follows the width actually available, so the tiles reflow when
                // that width changes.
                GestionaleTiles(items, gestionaleTileColumns(maxWidth), interactive)
            }
        } else {
            NccGroup {
                // Each row gets its click handler only while interactive and null otherwise, via
                // takeIf.
                items.forEach { item ->
                    NccListRow(
                        leading = NccLeading.BareIcon(item.icon, BkColor.Azure),
                        title = item.title,
                        subtitle = item.subtitle,
                        showChevron = true,
                        onClick = item.onClick.takeIf { interactive },
                    )
                }
            }
        }
    }
}
