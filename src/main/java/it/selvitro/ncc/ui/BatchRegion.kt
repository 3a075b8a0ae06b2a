package it.selvitro.ncc.ui

/** A region grouping provinces, for the batch picker tree. */
internal data class BatchRegion(
    val name: String,
    val provinces: List<BatchProvince>,
) {
    /**
     * Flattens each province's slugs in province order, so selecting a region covers every
     * location beneath it; duplicates are kept.
     */
    val slugs: List<String> get() = provinces.flatMap { it.slugs }
}
