package it.selvitro.ncc.ui

/** Region group: label with its località groups; count sums their pairs. */
data class PricingRegionGroup(
    val label: String,
    val localita: List<LocalitaGroup>,
) {
    val key: String get() = label
    /**
     * Sums pairs across località, e.g. groups with 3 and 2 pairs give 5.
     */
    val count: Int get() = localita.sumOf { it.pairs.size }
}
