package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.design.NccFirstThatFits
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccPill
import java.time.LocalDate

// Riga di un veicolo: pill di scadenza e di stato, badge dei gap e riga di lista che li contiene.
@Composable
private fun VehicleRowContent(
    vehicle: VehicleCard,
    today: LocalDate,
    onClick: () -> Unit,
    wide: Boolean,
) {
    // A null tone omits the "Scadenze" pill. All three expiry dates are judged against the same
    // `today`.
    val expiryTone = vehicleExpiryTone(
        vehicleExpiryState(vehicle.insuranceExpiry, vehicle.bolloExpiry, vehicle.revisioneExpiry, today)
    )
    // Computed once, so the status-chip check and the gap badges work from the same list.
    val gaps = offerVehicleGaps(vehicle)
    // Kept as a lambda so the same pills can go into either the Row or the Column chosen by `wide`
    // below.
    val trailing: @Composable () -> Unit = {
        if (expiryTone != null) NccPill("Scadenze", expiryTone)
        // stato operativo; non lo si ripete se un gap lo esprime già
        if (!statusChipRepeatsGap(vehicle.status, gaps)) {
            NccPill(vehicleStatusLabel(vehicle.status), vehicleStatusTone(vehicle.status))
        }
    }
    // Badge dei gap sotto la subtitle: in riga se entrano, altrimenti in colonna.
    val gapContent: (@Composable () -> Unit)? = if (gaps.isEmpty()) null else {
        {
            // Candidate order matters: the row is tried first and the column is the fallback. Both
            // render the same GapPills, so only the arrangement changes.
            NccFirstThatFits(
                {
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                        GapPills(gaps)
                    }
                },
                {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                        GapPills(gaps)
                    }
                },
                modifier = Modifier.padding(top = 3.dp),
            )
        }
    }
    NccListRow(
        leading = NccLeading.Photo(url = vehicle.photoUrl, fallback = NccIcons.carSide),
        title = vehicle.name,
        subtitle = vehicleSubtitle(vehicle),
        hero  = true,
        onClick = onClick,
        subContent = gapContent,
    ) {
        // `wide`: pill affiancate in riga, altrimenti impilate in colonna allineata a destra.
        if (wide) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { trailing() }
        else Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) { trailing() }
    }
}
