package it.selvitro.ncc.ui

import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.SupplierCard

/**
 * Any failure, including cancellation, gives an empty list rather than an exception.
 */
private suspend fun loadSuppliers(api: NccApi): List<SupplierCard> =
    runCatching { api.suppliers().suppliers }.getOrDefault(emptyList())
