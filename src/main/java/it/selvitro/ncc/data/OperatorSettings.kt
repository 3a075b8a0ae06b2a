/*
 * Bundles terms, zones, radar and locations into one value that kotlinx serialization encodes and
 * decodes whole.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class OperatorSettings(
    val terms: OperatorTerms,
    val zones: OperatorZones,
    val radar: OperatorRadar,
    val locations: List<SlugName>,
)
