@file:JvmName("GoTrueModelsKt")

package it.selvitro.core.auth

import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal val GoTrueJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

/** Best-effort human message from a GoTrue error body (`error_description`, `msg`, `message`, or `error`). */
internal fun goTrueMessage(body: String): String? {
    val o = runCatching { GoTrueJson.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null
    for (key in listOf("error_description", "msg", "message", "error")) {
        val s = o[key] as? JsonPrimitive ?: continue
        if (s.isString && s.content.isNotEmpty()) return s.content
    }
    return null
}

/** Best-effort first name from a Supabase access-token JWT, read from `user_metadata`
 *  (given_name, else full_name, else name). Any structural mismatch (fewer than two
 *  dot-separated parts, bad base64url, non-JSON payload) just yields null, never throws.
 *  The payload is unpadded base64url, so trailing `=` is trimmed before decoding. */
internal fun firstNameFromJwt(jwt: String): String? {
    val parts = jwt.split('.')
    if (parts.size < 2) return null
    val payloadJson = runCatching {
        val decoded = Base64.getUrlDecoder().decode(parts[1].trimEnd('='))
        decoded.toString(Charsets.UTF_8)
    }.getOrNull() ?: return null
    val payload = runCatching { GoTrueJson.parseToJsonElement(payloadJson) }
        .getOrNull() as? JsonObject ?: return null
    val metadata = payload["user_metadata"] as? JsonObject ?: return null
    val raw = listOf("given_name", "full_name", "name")
        .firstNotNullOfOrNull { (metadata[it] as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
        ?: return null
    return raw.split(' ').firstOrNull()?.takeIf { it.isNotEmpty() }
}
