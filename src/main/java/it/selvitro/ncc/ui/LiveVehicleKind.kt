package it.selvitro.ncc.ui

/** Tipo di mezzo: volo o treno. */
sealed interface LiveVehicleKind {
    /**
     * This identifies a flight by its number only, while a train also needs a carrier.
     */
    data class Flight(val number: String) : LiveVehicleKind
    data class Train(val number: String, val carrier: String) : LiveVehicleKind
}
