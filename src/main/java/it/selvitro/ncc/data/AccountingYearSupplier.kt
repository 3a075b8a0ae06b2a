package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

// Fornitore annuale: la chiave dei fornitori esterni ha il prefisso 'ext|'.
@Serializable
data class AccountingYearSupplier(
    val key: String,
    val name: String,
    val count: Int = 0,
    val prezzo: Double = 0.0,
    val incassato: Double = 0.0,
    val commissioni: Double = 0.0,
    val avere: Double = 0.0,
    val saldoAvere: Double = 0.0,
    val saldoDare: Double = 0.0,
) {
    /**
     * The id is the key itself, so suppliers with equal keys share one id.
     */
    val id: String get() = key
    /**
     * Case-sensitive prefix test; "EXT|" does not count as external.
     */
    val isExternal: Boolean get() = key.startsWith("ext|")
}
