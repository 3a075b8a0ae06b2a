package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/** Fornitore con tutti i dati dell'anagrafica. */
@Serializable
data class SupplierFull(
    val id: String,
    val name: String,
    val contact: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val iban: String? = null,
    val paymentTermsDays: Int? = null,
    val notes: String? = null,
    val photoUrl: String? = null,
    val archived: Boolean = false,
)
