/*
 * Holds one labelled run of consecutive same-region tours; isHome marks the operator's region.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.TourCatalogEntry

data class TourRegionSection(
    val key: String,
    val title: String,
    val tours: List<TourCatalogEntry>,
    val isHome: Boolean,
)
