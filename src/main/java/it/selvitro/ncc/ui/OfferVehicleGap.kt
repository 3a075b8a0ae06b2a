package it.selvitro.ncc.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.NoPhotography
import androidx.compose.material.icons.outlined.Pin
import androidx.compose.ui.graphics.vector.ImageVector
import it.selvitro.ncc.data.VehicleCard

/**
 * A vehicle gap flagged on an offer: the server-side `code` and the
 * label of the chip shown for it.
 */
enum class OfferVehicleGap(
    val code: String,
    val chipLabel: String,
) {
    /**
     * Each code must match the value the server sends, or that gap gets no chip.
     */
    Targa("vehicle_no_plate", "Manca la targa"),
    Foto("vehicle_no_photo", "Senza foto"),
    Manutenzione("vehicle_in_maintenance", "In manutenzione"),
}

/** Mancanze che escludono il veicolo dalle gare: targa, almeno una foto, manutenzione. */
internal fun offerVehicleGaps(vehicle: VehicleCard): List<OfferVehicleGap> = listOfNotNull(
    OfferVehicleGap.Targa.takeIf { vehicle.plate.isNullOrBlank() },
    OfferVehicleGap.Foto.takeIf { vehicle.photos.isEmpty() && vehicle.photoUrl.isNullOrBlank() },
    OfferVehicleGap.Manutenzione.takeIf { vehicle.status == "maintenance" },
)

internal fun isOfferableVehicle(vehicle: VehicleCard): Boolean = offerVehicleGaps(vehicle).isEmpty()

internal fun offerVehicleGapIcon(gap: OfferVehicleGap): ImageVector = when (gap) {
    OfferVehicleGap.Targa -> Icons.Outlined.Pin
    OfferVehicleGap.Foto -> Icons.Outlined.NoPhotography
    OfferVehicleGap.Manutenzione -> Icons.Outlined.Build
}
