/*
 * Serializable payload that pricingBatchData decodes, pairing the selectable locations with the
 * pairs that already exist.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class BatchPricingData(
    val locations: List<BatchLocation>,
    val existingPairs: List<BatchExistingPair>,
)
