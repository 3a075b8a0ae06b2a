package it.selvitro.ncc.ui

import it.selvitro.ncc.data.RouteRow

/**
 * Add carries no row; Edit holds the RouteRow being changed.
 */
private sealed interface PricingSheetMode {
    data object Add : PricingSheetMode
    data class Edit(val pair: RouteRow) : PricingSheetMode
}
