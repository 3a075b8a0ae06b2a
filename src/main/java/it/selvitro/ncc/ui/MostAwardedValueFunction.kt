/*
 * Wraps mostAwardedValue as a function value that turns each RouteStatRow into a non-null string.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.RouteStatRow

internal val MostAwardedValueFunction: (RouteStatRow) -> String = ::mostAwardedValue
