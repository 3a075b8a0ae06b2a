package it.selvitro.ncc.ui

import it.selvitro.ncc.data.BatchLocation

/** A province in the batch picker. */
internal data class BatchProvince(
    val name: String,
    val locations: List<BatchLocation>,
) {
    /**
     * Computed on every access, so it always reflects the current locations in their order; an
     * empty province yields an empty list.
     */
    val slugs: List<String> get() = locations.map { it.slug }
}
