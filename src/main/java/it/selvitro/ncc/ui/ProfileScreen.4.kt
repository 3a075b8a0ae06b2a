package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.ProfileData
import it.selvitro.ncc.design.NccDetailRow
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccSize
import it.selvitro.ncc.design.nccLayout

// The contacts card: lists the phone and e-mail rows of the profile inside a group.
@Composable
private fun ContactsCard(data: ProfileData) {
    // Read once so both rows use the same layout value.
    val nlc = nccLayout()
    // Shared by both rows: minimum row height and layout-dependent horizontal padding.
    val modifier = Modifier
        .heightIn(min = NccSize.rowMin(nlc))
        .padding(horizontal = nlc.pick(14.dp, 16.dp, 18.dp))
    NccGroup {
        item {
            // CenterStart keeps the row vertically centred when the minimum height is taller than
            // its content, and pinned to the start edge.
            Box(modifier, contentAlignment = Alignment.CenterStart) {
                NccDetailRow(
                    icon = NccIcons.phone,
                    tint = BkColor.azure,
                    label = "Telefono",
                    value = nonEmptyOrDash(data.phone),
                )
            }
        }
        // Same Box and modifier as the phone row, so both rows get identical height and padding;
        // only the icon, label and value differ.
        item {
            Box(modifier, contentAlignment = Alignment.CenterStart) {
                NccDetailRow(
                    icon = Icons.Outlined.Email,
                    tint = BkColor.azure,
                    label = "Email",
                    value = nonEmptyOrDash(data.email),
                )
            }
        }
    }
}
