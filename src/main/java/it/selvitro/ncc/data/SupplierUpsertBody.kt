package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/** Corpo di creazione/modifica di un fornitore; archived null alla creazione. */
@Serializable
data class SupplierUpsertBody(
    val name: String,
    val contact: String? = null,
    val notes: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val iban: String? = null,
    val paymentTermsDays: Int? = null,
    val photoUrl: String? = null,
    val archived: Boolean? = null,
)
