package it.selvitro.ncc.data

import it.selvitro.core.model.OkResponse
import it.selvitro.core.model.bkJson

/** Regioni di zona: la lista totale e le regioni a cui l'autista e' abilitato. */
suspend fun NccApi.regions(): RegionsResponse =
    request("api/driver-app/regions", RegionsResponse.serializer())

/** Imposta le regioni di zona selezionate. */
suspend fun NccApi.setRegions(regions: List<String>): OkResponse = request(
    "api/driver-app/regions", OkResponse.serializer(), method = "PUT",
    body = bkJson.encodeToString(RegionsUpdateBody.serializer(), RegionsUpdateBody(regions)),
)
