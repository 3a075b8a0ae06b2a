/*
 * Serializable route from one slug to another, with optional sedan and minivan values.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class RouteEntry(
    val fromSlug: String,
    val toSlug: String,
    val sedan: Double? = null,
    val minivan: Double? = null,
)
