package it.selvitro.core.model

import kotlinx.serialization.json.Json

/** Json configurato una volta per tutta l'app: ignora i campi sconosciuti e non scrive i null espliciti. */
val bkJson = Json {
    // Unknown JSON keys are skipped instead of failing decoding.
    ignoreUnknownKeys = true
    explicitNulls = false
}
