package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/**
 * Corpo della richiesta di upsert prezzi per la tratta `fromSlug` → `toSlug`.
 * I campi opzionali valgono `null` se assenti.
 */
@Serializable
data class PricingUpsertBody(
    val fromSlug: String,
    val toSlug: String,
    val netSedan: Double? = null,
    val netMinivan: Double? = null,
    val alsoReturn: Boolean? = null,
    val returnNetSedan: Double? = null,
    val returnNetMinivan: Double? = null,
    val propose: Boolean? = null,
)
