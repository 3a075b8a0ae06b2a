package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/** Zones of an operator: the ones available and the ones selected. */
@Serializable
data class OperatorZones(val available: List<SlugName>, val selected: List<String>)
