/*
 * Posts a driver onboarding body as JSON to the onboard endpoint and returns the decoded
 * DriverOnboardResponse. Offline, rate-limit, server and decoding failures surface as
 * NccApiException subtypes. The blocking OkHttp call runs on the IO dispatcher, and error replies
 * are read through ErrorPayload for a message.
 */
package it.selvitro.ncc.data

import it.selvitro.core.model.bkJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/** Driver onboarding call; status codes are mapped to [NccApiException]. */
class SignupApi(
    private val baseUrl: String = nccServer ?: "https://ncc-service.example",
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * execute() blocks, so the whole call is moved onto Dispatchers.IO.
     */
    suspend fun driverOnboard(body: DriverOnboardBody): DriverOnboardResponse = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/api/driver/onboard")
            .header("Content-Type", "application/json")
            .header("User-Agent", "SelviTroNCC/1.0 Android")
            .post(
                bkJson.encodeToString(DriverOnboardBody.serializer(), body)
                    .toRequestBody(JSON),
            )
            .build()

        // Connection failures → Offline.
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw NccApiException.Offline()
        }

        // use closes the response even when a status or decoding exception escapes.
        response.use {
            val payload = it.body?.string().orEmpty()
            val status = it.code
            val ok = status in 200..299

            if (!ok) {
                // 429 is checked first, so rate-limited replies never carry a server message.
                if (status == 429) throw NccApiException.RateLimited()
                // An unparseable error body just gives a null message, keeping the status code.
                val msg = runCatching {
                    bkJson.decodeFromString(ErrorPayload.serializer(), payload)
                }.getOrNull()?.text
                throw NccApiException.Server(it.code, msg)
            }

            try {
                bkJson.decodeFromString(DriverOnboardResponse.serializer(), payload)
            } catch (e: Exception) {
                throw NccApiException.Decoding()
            }
        }
    }

    @Serializable
    private data class ErrorPayload(
        val error: String? = null,
        val message: String? = null,
    ) {
        /**
         * An empty message falls back to error; e.g. message "", error "x" gives "x".
         */
        val text: String?
            get() = message?.takeIf { m -> m.isNotEmpty() } ?: error
    }

    private companion object {
        val JSON = "application/json".toMediaType()
    }
}
