package it.selvitro.ncc.data

import kotlinx.serialization.Serializable

/** Regioni di zona: tutte quelle disponibili e quelle a cui l'autista e' abilitato. */
@Serializable
data class RegionsResponse(val available: List<String>, val selected: List<String>)
