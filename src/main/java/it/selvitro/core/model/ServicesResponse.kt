/*
 * Serializable wrapper whose only field, services, holds a list of ServiceCard entries.
 */
package it.selvitro.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ServicesResponse(val services: List<ServiceCard>)
