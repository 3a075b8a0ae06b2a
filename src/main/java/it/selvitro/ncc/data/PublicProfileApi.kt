/*
 * Extension functions on NccApi for the driver-app profile and media endpoints: one reads the
 * profile, one PATCHes a ProfileUpdateBody and one POSTs a base64 image. Each write encodes its
 * body to a JSON string with bkJson before handing it to request.
 */
package it.selvitro.ncc.data

import it.selvitro.core.model.OkResponse
import it.selvitro.core.model.bkJson

/** Profilo pubblico del conducente. */
suspend fun NccApi.publicProfile(): PublicProfileData {
    return request("api/driver-app/profile", PublicProfileData.serializer())
}

/** PATCH profilo — numeri autorizzazione/patente/assicurazione + contatti. */
suspend fun NccApi.updatePublicProfile(body: ProfileUpdateBody): OkResponse {
    val json = bkJson.encodeToString(ProfileUpdateBody.serializer(), body)
    // Same path as publicProfile; only the PATCH method and body differ, and the reply is decoded
    // as OkResponse.
    return request("api/driver-app/profile", OkResponse.serializer(), method = "PATCH", body = json)
}

/** POST dell'immagine in base64 all'endpoint media. */
suspend fun NccApi.uploadMedia(imageBase64: String): MediaUploadResponse {
    // The base64 string is wrapped in MediaUploadBody, so it is sent as a JSON object rather than
    // as raw text.
    val json = bkJson.encodeToString(
        MediaUploadBody.serializer(),
        MediaUploadBody(imageBase64),
    )
    return request("api/driver-app/media", MediaUploadResponse.serializer(), method = "POST", body = json)
}
