/*
 * Serializable route between two locations, with optional net prices per vehicle type, an active
 * flag and an approval status.
 */
package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

@Serializable
data class RouteRow(
    val fromSlug: String,
    val fromName: String,
    val toSlug: String,
    val toName: String,
    val sedanNet: Double? = null,
    val minivanNet: Double? = null,
    val active: Boolean,
    val approvalStatus: String,
) {
    /**
     * Joins both slugs with a pipe, so from a to b gives "a|b".
     */
    val id: String get() = "$fromSlug|$toSlug"
}
