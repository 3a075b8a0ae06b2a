package it.selvitro.ncc.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.data.ProfileData
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.design.nccLayout
import java.time.LocalDate
import java.time.ZoneId

// Fixes the current date and time zone once per composition and passes them, with the
// layout's regular-or-wider flag, on to the regions composable.
@Composable
private fun ProfileContent(
    profile: ProfileData,
    vehicles: List<VehicleCard>,
    drivers: List<DriverCard>,
    interactive: Boolean,
    actions: ProfileActions,
) {
    // With no keys, this date stays as first computed while the composable remains in composition,
    // even if the clock passes midnight.
    val today = remember { LocalDate.now() }
    val zone = remember { ZoneId.systemDefault() }

    // The layout flag is read on every recomposition, unlike the remembered date and zone.
    ProfileRegions(profile, vehicles, drivers, interactive, actions, today, zone, nccLayout().isRegularOrWider)
}
