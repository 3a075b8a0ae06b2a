package it.selvitro.core.maps

import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import com.google.android.gms.maps.model.LatLng
import it.selvitro.core.model.bkJson
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private val ROUTES_ENDPOINT get() = (System.getProperty("ncc.server") ?: "https://routes.googleapis.com") + "/directions/v2:computeRoutes"
// Only the fields parseRoute reads.
private const val ROUTES_FIELD_MASK =
    "routes.polyline.encodedPolyline,routes.duration,routes.distanceMeters," +
        "routes.legs.steps.navigationInstruction,routes.legs.steps.endLocation"

// Maximum distance from [operationsCenter] for a geocoded point to be accepted.
private const val PLAUSIBLE_RADIUS_METERS = 150_000.0

// Reference point for the plausibility check.
val operationsCenter = LatLng(40.75, 14.40)

/**
 * One client for the whole process so connections are reused; created on the first route request.
 */
private val routesClient by lazy { OkHttpClient() }
private val jsonMediaType = "application/json".toMediaType()

private fun LatLng.isPlausibleDeliveryPoint(): Boolean {
    // distanceBetween writes the distance in metres into index 0 of this array.
    val d = FloatArray(1)
    Location.distanceBetween(
        operationsCenter.latitude, operationsCenter.longitude,
        latitude, longitude, d,
    )
    return d[0] <= PLAUSIBLE_RADIUS_METERS
}

/**
 * Geocodes an address to a coordinate, client-side.
 *
 * Tries [address] first, then [addrFull], each also without a leading business name
 * (see [addressWithoutLeadingPoi]). Returns null if nothing resolves to a plausible point.
 */
suspend fun resolveCoordinate(context: Context, address: String?, addrFull: String?): LatLng? {
    // distinct() stops the same text being geocoded twice when address and addrFull match after
    // trimming.
    val candidates = listOfNotNull(address?.trim(), addrFull?.trim())
        .filter { it.isNotEmpty() }
        .distinct()
    // No candidates or no geocoder backend means null without constructing a Geocoder.
    if (candidates.isEmpty() || !Geocoder.isPresent()) return null
    val geocoder = Geocoder(context, Locale.ITALY)
    for (candidate in candidates) {
        // A result is accepted only if it lands within PLAUSIBLE_RADIUS_METERS of the
        // operations centre; an ambiguous query can otherwise resolve to a distant place.
        for (query in listOfNotNull(candidate, addressWithoutLeadingPoi(candidate))) {
            // Queries already naming the country are left alone, so "Napoli, Italia" never gets a
            // second suffix.
            val full = if (query.contains("ital", ignoreCase = true)) query else "$query, Italia"
            geocodeFirst(geocoder, full)
                ?.takeIf { it.isPlausibleDeliveryPoint() }
                ?.let { return it }
        }
    }
    return null
}

/**
 * The query to hand to Google Maps for a delivery: the first of [address] and [label]
 * that is not blank, trimmed. Null when both are missing or blank.
 */
fun mapsSearchQuery(address: String?, label: String?): String? =
    listOfNotNull(address?.trim(), label?.trim()).firstOrNull { it.isNotEmpty() }

/**
 * Percent-encodes a Maps query for a URI.
 *
 * [URLEncoder] encodes a space as `+`; the query string of the URI uses `%20` instead.
 */
fun encodeMapsQuery(raw: String): String =
    URLEncoder.encode(raw, "UTF-8").replace("+", "%20")

/**
 * The `google.navigation` URI for a typed destination, opening turn-by-turn guidance
 * straight to the address.
 */
fun textNavigationUriString(query: String): String =
    "google.navigation:q=${encodeMapsQuery(query)}"

/**
 * The Maps *search* URI for a typed destination, showing it on the map rather than
 * starting navigation.
 */
fun textSearchUriString(query: String): String =
    "geo:0,0?q=${encodeMapsQuery(query)}"

private val STREET_PREFIXES = listOf(
    "via", "viale", "v.le", "corso", "c.so", "piazza", "p.za", "piazzale",
    "vico", "largo", "strada", "lungomare", "salita", "traversa", "ss", "sp",
)

private fun isStreetLike(segment: String): Boolean {
    // Only the first word is compared, so "Via" and "via." match but "Viale" is checked as its own
    // prefix.
    val head = segment.trim().lowercase(Locale.ITALY).substringBefore(' ')
    return STREET_PREFIXES.any { head == it || head == "$it." }
}

/**
 * When [candidate] opens with a name rather than a street ("SOME BAR, Via Roma 14, ..."),
 * returns the remaining comma-separated parts as-is. Null when there is nothing to drop
 * or the remainder contains no street-like part.
 */
fun addressWithoutLeadingPoi(candidate: String): String? {
    val parts = candidate.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    if (parts.size < 2) return null              // nothing after the first part
    // A first part that already starts like a street has no name in front of it to strip.
    if (isStreetLike(parts[0])) return null      // "Via X 4, ..." — nothing to drop
    // Only suggest a remainder that contains a street.
    if (parts.drop(1).none { isStreetLike(it) }) return null
    return parts.drop(1).joinToString(", ") // drop the leading name
}

private suspend fun geocodeFirst(geocoder: Geocoder, query: String): LatLng? {
    val hit = if (Build.VERSION.SDK_INT >= 33) {
        // API 33+: asynchronous geocoding through a listener.
        suspendCancellableCoroutine<Address?> { cont ->
            geocoder.getFromLocationName(
                query, 1,
                object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) {
                        // Resumed exactly once, from either callback; cancellation does not stop
                        // the geocoder, so a late callback is simply discarded.
                        cont.resume(addresses.firstOrNull())
                    }
                    override fun onError(errorMessage: String?) = cont.resume(null)
                },
            )
        }
    } else {
        // Blocking call — keep it off Main; any failure counts as no result.
        withContext(Dispatchers.IO) {
            runCatching {
                @Suppress("DEPRECATION")
                geocoder.getFromLocationName(query, 1)?.firstOrNull()
            }.getOrNull()
        }
    }
    // Addresses without both coordinates are treated as no hit, which lets resolveCoordinate move
    // on to the next query.
    return hit?.takeIf { it.hasLatitude() && it.hasLongitude() }
        ?.let { LatLng(it.latitude, it.longitude) }
}

/**
 * Computes a driving route between two points with the Google Maps Routes API.
 * Returns null when the API key is blank, the request fails or no route is returned.
 */
suspend fun computeRoute(
    origin: LatLng,
    destination: LatLng,
    apiKey: String,
    androidPackage: String? = null,
    androidCertSha1: String? = null,
): ComputedRoute? {
    // Checked before any request, so a missing manifest key (mapsApiKey returns "") never reaches
    // the network.
    if (apiKey.isBlank()) return null
    return withContext(Dispatchers.IO) {
        // Network, HTTP and JSON decoding errors all collapse into null through getOrNull.
        runCatching {
            val body = bkJson.encodeToString(
                RouteRequest.serializer(),
                RouteRequest(
                    origin = waypoint(origin),
                    destination = waypoint(destination),
                ),
            )
            val request = Request.Builder()
                .url(ROUTES_ENDPOINT)
                .header("X-Goog-Api-Key", apiKey)
                .header("X-Goog-FieldMask", ROUTES_FIELD_MASK)
                // For keys restricted to Android apps.
                .apply {
                    // Blank values are omitted rather than sent as empty headers.
                    if (!androidPackage.isNullOrBlank()) header("X-Android-Package", androidPackage)
                    if (!androidCertSha1.isNullOrBlank()) header("X-Android-Cert", androidCertSha1)
                }
                .post(body.toRequestBody(jsonMediaType))
                .build()
            // use closes the response body on every path, including the early null return.
            routesClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@runCatching null
                parseRoute(response.body?.string().orEmpty())
            }
        }.getOrNull()
    }
}

fun waypoint(point: LatLng): RouteWaypoint = RouteWaypoint(
    RouteLocation(RouteLatLng(point.latitude, point.longitude)),
)

private fun parseRoute(body: String): ComputedRoute? {
    // A missing polyline drops the whole route, because the caller cannot draw a path without one.
    val route = bkJson.decodeFromString(RoutesResponse.serializer(), body).routes.firstOrNull() ?: return null
    val encoded = route.polyline?.encodedPolyline ?: return null
    // e.g. "1432s" — seconds with a trailing unit.
    val seconds = route.duration?.removeSuffix("s")?.toDoubleOrNull()?.toInt() ?: 0
    val steps = route.legs.flatMap { it.steps }
    return ComputedRoute(
        polyline = decodePolyline(encoded),
        durationSeconds = seconds,
        distanceMeters = route.distanceMeters,
        firstInstruction = steps.mapNotNull { it.navigationInstruction?.instructions }
            .firstOrNull { it.isNotEmpty() },
        steps = steps.mapNotNull { step ->
            val end = step.endLocation?.latLng
                ?: return@mapNotNull null
            RouteInstruction(
                instruction = step.navigationInstruction?.instructions,
                end = LatLng(end.latitude, end.longitude),
            )
        },
    )
}

/**
 * Decodes a Google encoded-polyline string into coordinates.
 */
fun decodePolyline(encoded: String): List<LatLng> {
    val result = mutableListOf<LatLng>()
    var index = 0
    var lat = 0
    var lng = 0
    // Each iteration consumes one latitude delta then one longitude delta; a string truncated
    // mid-pair throws out of bounds rather than yielding a partial point.
    while (index < encoded.length) {
        var shift = 0
        var value = 0
        var byte: Int
        do {
            // Each char carries 5 data bits as (char code - 63); bit 0x20 set means more chunks
            // follow for the same value.
            byte = encoded[index++].code - 63
            value = value or ((byte and 0x1F) shl shift)
            shift += 5
        } while (byte >= 0x20)
        // Zigzag sign decoding: an odd value is negative, so 3 becomes -2 and 4 becomes 2.
        // Coordinates are deltas from the previous point, hence +=.
        lat += if (value and 1 != 0) value.shr(1).inv() else value.shr(1)

        shift = 0
        value = 0
        do {
            byte = encoded[index++].code - 63
            value = value or ((byte and 0x1F) shl shift)
            shift += 5
        } while (byte >= 0x20)
        lng += if (value and 1 != 0) value.shr(1).inv() else value.shr(1)

        // Values are scaled by 1e5, so 3850000 decodes to 38.5 degrees.
        result += LatLng(lat / 1e5, lng / 1e5)
    }
    return result
}

/** Reads the Maps Android API key from the manifest `<meta-data>`; empty if missing. */
fun mapsApiKey(context: Context): String = runCatching {
    @Suppress("DEPRECATION")
    val info = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    // A missing metaData bundle or key gives an empty string, just like a lookup failure.
    info.metaData?.getString("com.google.android.geo.API_KEY").orEmpty()
}.getOrDefault("")

/** The SHA-1 (uppercase hex, no colons) of this app's first signing certificate. */
@Suppress("DEPRECATION")
fun appSigningCertSha1(context: Context): String? = runCatching {
    // On P and later the current signers come from signingInfo; older releases only offer the
    // signatures field.
    val signatures = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
            val info = context.packageManager.getPackageInfo(
                context.packageName, PackageManager.GET_SIGNING_CERTIFICATES,
            )
            info.signingInfo?.apkContentsSigners
        }
        else -> context.packageManager.getPackageInfo(
            context.packageName, PackageManager.GET_SIGNATURES,
        ).signatures
    }
    // Only the first signer is hashed; with several signers the others are ignored.
    val sig = signatures?.firstOrNull() ?: return@runCatching null
    // Bytes print as two uppercase hex digits each with no separator, e.g. 0x0A becomes "0A".
    MessageDigest.getInstance("SHA-1").digest(sig.toByteArray())
        .joinToString("") { "%02X".format(it) }
}.getOrNull()
