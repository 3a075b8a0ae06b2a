@file:JvmName("GoTrueAuthStoreKt")

package it.selvitro.core.auth

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Classifies the JSON body of a `POST /signup` response. AlreadyRegistered is GoTrue's
 *  anti-enumeration shape: `identities: []`. A body that doesn't parse as a JSON object is
 *  treated as success. */
internal fun signUpStartOutcome(body: String): SignUpStart {
    val parsed = runCatching { GoTrueJson.parseToJsonElement(body) as? JsonObject }.getOrNull()
        ?: return SignUpStart.CodeSent
    // `identities` is read from the `user` object when present, otherwise from the top level.
    val identities = ((parsed["user"] as? JsonObject) ?: parsed)["identities"] as? JsonArray
    return if (identities != null && identities.isEmpty()) SignUpStart.AlreadyRegistered else SignUpStart.CodeSent
}
