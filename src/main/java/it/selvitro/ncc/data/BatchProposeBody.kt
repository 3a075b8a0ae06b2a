/*
 * Serializable body holding two slug lists, optional sedan and minivan net prices that stay null
 * when omitted, and alsoReturn, which defaults to true.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class BatchProposeBody(
    val fromSlugs: List<String>,
    val toSlugs: List<String>,
    val netSedan: Double? = null,
    val netMinivan: Double? = null,
    val alsoReturn: Boolean = true,
)
