package it.selvitro.ncc.ui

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
