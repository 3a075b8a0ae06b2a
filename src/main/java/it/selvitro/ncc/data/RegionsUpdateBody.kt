/*
 * Wraps the selected region names, which setRegions encodes with bkJson as the PUT body.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class RegionsUpdateBody(val regions: List<String>)
