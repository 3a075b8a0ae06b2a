/*
 * Holds an id, a title and the service cards grouped under them.
 */
package it.selvitro.ncc.ui

import it.selvitro.core.model.ServiceCard

data class UpcomingDayGroup(
    val id: String,
    val title: String,
    val services: List<ServiceCard>,
)
