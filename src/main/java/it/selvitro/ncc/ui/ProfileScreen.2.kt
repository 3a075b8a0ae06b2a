package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.data.ProfileData
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.design.NccTwoPane
import java.time.LocalDate
import java.time.ZoneId

// Lays out the profile's sections either side by side in two panes or stacked in one column.
@Composable
private fun ProfileRegions(
    data: ProfileData,
    vehicles: List<VehicleCard>,
    drivers: List<DriverCard>,
    interactive: Boolean,
    actions: ProfileActions,
    today: LocalDate,
    zone: ZoneId,
    twoPane: Boolean,
) {
    // Both branches list the same sections, so any section added or removed must be changed in
    // both.
    if (twoPane) {
        // Left column: header, gestionale and documents; right column: contacts,
        // vehicles, drivers and sign-out.
        NccTwoPane(
            leftWeight = 0.5f,
            spacing = 24.dp,
            left = {
                ProfileHeaderCard(data)
                SectionSpacer()
                GestionaleSection(twoPane = true, interactive, actions)
                SectionSpacer()
                DocumentsSection(data, twoPane = true, interactive, actions, today, zone)
            },
            right = {
                ContactsCard(data)
                SectionSpacer()
                VehiclesSection(vehicles, interactive, actions, today)
                SectionSpacer()
                DriversSection(drivers, interactive, actions)
                SectionSpacer()
                LogoutSection(interactive, actions)
            },
        )
    } else {
        // Sections placed in this column are 22 dp apart (14 dp spacing plus the 8 dp top
        // padding), while header and contacts are only 14 dp apart.
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ProfileHeaderCard(data)
            // Contacts sits straight under the header here, whereas the two-pane layout puts it at
            // the top of the right column.
            ContactsCard(data)
            // Each section below gets extra top padding on top of the column spacing.
            Box(Modifier.padding(top = 8.dp)) { GestionaleSection(twoPane = false, interactive, actions) }
            // Documents receives both today and zone; vehicles receive only today.
            Box(Modifier.padding(top = 8.dp)) { DocumentsSection(data, twoPane = false, interactive, actions, today, zone) }
            Box(Modifier.padding(top = 8.dp)) { VehiclesSection(vehicles, interactive, actions, today) }
            Box(Modifier.padding(top = 8.dp)) { DriversSection(drivers, interactive, actions) }
            Box(Modifier.padding(top = 8.dp)) { LogoutSection(interactive, actions) }
        }
    }
}
