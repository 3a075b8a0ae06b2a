/*
 * Driver-app calls for vehicle photos and profile documents, added as extension functions on
 * NccApi. Each one passes its request helper a path, a response serializer and an HTTP method.
 * Upload and document update encode their body as JSON with bkJson. Upload wraps the base64 image
 * and kind in VehiclePhotoBody and decodes a VehiclePhotoResponse.
 */
package it.selvitro.ncc.data

import it.selvitro.core.model.OkResponse
import it.selvitro.core.model.bkJson

/** Carica una foto del veicolo come base64. */
suspend fun NccApi.uploadVehiclePhoto(vehicleId: String, imageBase64: String, kind: String): VehiclePhotoResponse =
    request(
        "api/driver-app/vehicles/$vehicleId/photos", VehiclePhotoResponse.serializer(),
        method = "POST", body = bkJson.encodeToString(VehiclePhotoBody.serializer(), VehiclePhotoBody(imageBase64, kind)),
    )

/**
 * Sends no body: the vehicle and photo ids in the path alone pick the photo to delete.
 */
suspend fun NccApi.deleteVehiclePhoto(vehicleId: String, photoId: String): OkResponse =
    request("api/driver-app/vehicles/$vehicleId/photos/$photoId", OkResponse.serializer(), method = "DELETE")

/** Aggiorna i documenti del profilo dell'autista. */
suspend fun NccApi.updateOperatorDocuments(body: DocumentsUpdateBody): OkResponse =
    request(
        "api/driver-app/profile/documents", OkResponse.serializer(),
        method = "PATCH", body = bkJson.encodeToString(DocumentsUpdateBody.serializer(), body),
    )
