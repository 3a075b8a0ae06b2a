/*
 * Pairs a locality name with the route rows listed under it.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.RouteRow

data class LocalitaGroup(val name: String, val pairs: List<RouteRow>)
