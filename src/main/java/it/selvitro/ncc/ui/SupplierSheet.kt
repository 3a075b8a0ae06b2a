/*
 * Supplier sheet modes: Add carries no data, and Edit holds the SupplierFull being edited.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.SupplierFull

internal sealed interface SupplierSheet {
    data object Add : SupplierSheet

    data class Edit(val value: SupplierFull) : SupplierSheet
}
