package it.selvitro.core.model

import kotlinx.serialization.Serializable

/**
 * Timeline di alert/deadline di una corsa.
 * [alertAt], [alertsSelviTro] e [noShowAllowed] sono opzionali e valgono null se assenti.
 */
@Serializable
data class RideCheckpoint(
    val phase: String,
    val dueAt: String,
    val alertAt: String? = null,
    val alertsSelviTro: Boolean? = null,
    val noShowAllowed: Boolean? = null,
)
