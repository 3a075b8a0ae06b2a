/*
 * Wraps fewestOffersSub as a function value that turns each RouteStatRow into an optional string.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.RouteStatRow

internal val FewestOffersSubFunction: (RouteStatRow) -> String? = ::fewestOffersSub
