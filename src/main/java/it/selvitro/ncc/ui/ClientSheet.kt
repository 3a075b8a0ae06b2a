package it.selvitro.ncc.ui

import it.selvitro.ncc.data.ClientRow

/** Stato del foglio aggiungi/modifica cliente. */
internal sealed interface ClientSheet {
    /**
     * Add carries no data, while Edit holds the row being changed.
     */
    data object Add : ClientSheet
    data class Edit(val value: ClientRow) : ClientSheet
}
