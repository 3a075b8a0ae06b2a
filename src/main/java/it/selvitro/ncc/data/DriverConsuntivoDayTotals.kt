package it.selvitro.ncc.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Consuntivo autista ────────────────────────────────────────────────────────

@Serializable
data class DriverConsuntivoDayTotals(
    @SerialName("price") val price: Double,
    @SerialName("balanceDue") val balanceDue: Double,
    val commissioni: Double,
)
