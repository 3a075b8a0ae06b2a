// Stand-in backend (see NccBackend.kt): the routes call (a great-circle route between the two points
// given, as a Google encoded polyline) and flight/train status and position, computed from the
// seeded timetable ("trips") and the clock.
package stubs.backend

import it.selvitro.core.maps.RouteLatLng
import it.selvitro.core.maps.RouteRequest
import it.selvitro.ncc.data.*
import java.time.Duration
import java.time.OffsetDateTime
import kotlin.math.*
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private const val EARTH_M = 6_371_000.0

/** Angular distance (radians) between two points. */
private fun arc(a: RouteLatLng, b: RouteLatLng): Double {
    val (p1, p2) = Math.toRadians(a.latitude) to Math.toRadians(b.latitude)
    val h = sin((p2 - p1) / 2).pow(2) + cos(p1) * cos(p2) * sin(Math.toRadians(b.longitude - a.longitude) / 2).pow(2)
    return 2 * asin(sqrt(h.coerceIn(0.0, 1.0)))
}

/** The point a fraction [f] of the way from [a] to [b] along the great circle. */
private fun along(a: RouteLatLng, b: RouteLatLng, f: Double): RouteLatLng {
    val d = arc(a, b)
    if (d < 1e-9) return a
    val (p1, l1, p2, l2) = listOf(a.latitude, a.longitude, b.latitude, b.longitude).map(Math::toRadians)
    val (ka, kb) = sin((1 - f) * d) / sin(d) to sin(f * d) / sin(d)
    val x = ka * cos(p1) * cos(l1) + kb * cos(p2) * cos(l2)
    val y = ka * cos(p1) * sin(l1) + kb * cos(p2) * sin(l2)
    val z = ka * sin(p1) + kb * sin(p2)
    return RouteLatLng(Math.toDegrees(atan2(z, sqrt(x * x + y * y))), Math.toDegrees(atan2(y, x)))
}

private fun bearing(a: RouteLatLng, b: RouteLatLng): Double {
    val (p1, p2) = Math.toRadians(a.latitude) to Math.toRadians(b.latitude)
    val dl = Math.toRadians(b.longitude - a.longitude)
    return (Math.toDegrees(atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl))) + 360) % 360
}

/** Google's encoded-polyline format: 1e5-scaled deltas, zigzag-signed, in 5-bit chunks + 63. */
fun encodePolyline(points: List<RouteLatLng>): String = buildString {
    var last = 0 to 0
    for (pt in points) {
        val cur = (pt.latitude * 1e5).roundToInt() to (pt.longitude * 1e5).roundToInt()
        for (delta in listOf(cur.first - last.first, cur.second - last.second)) {
            var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
            while (v >= 0x20) { append(((0x20 or (v and 0x1f)) + 63).toChar()); v = v shr 5 }
            append((v + 63).toChar())
        }
        last = cur
    }
}

private fun Stop.point() = RouteLatLng(lat, lng)

fun NccBackend.geoRoutes() {
    val s = state
    on("POST", "directions/v2:computeRoutes") {
        val r = read(RouteRequest.serializer())
        val (from, to) = r.origin.location.latLng to r.destination.location.latLng
        // The distance is the great-circle arc between the two points. The Google Routes API
        // instead measures the route along the road network, so its figure is normally longer.
        val meters = (arc(from, to) * EARTH_M).roundToInt()
        // The polyline has nine points spaced evenly along that arc, one eighth of the way apart
        // each. Google's polyline instead follows the actual roads.
        val points = (0..8).map { along(from, to, it / 8.0) }
        // A town-and-country average of 50 km/h.
        val seconds = (meters / (50 / 3.6)).roundToInt()
        Reply(200, buildJsonObject {
            putJsonArray("routes") {
                addJsonObject {
                    put("distanceMeters", meters); put("duration", "${seconds}s")
                    putJsonObject("polyline") { put("encodedPolyline", encodePolyline(points)) }
                    putJsonArray("legs") {
                        addJsonObject {
                            putJsonArray("steps") {
                                points.drop(1).forEachIndexed { i, pt ->
                                    addJsonObject {
                                        // Each step covers one eighth of the arc and has fixed
                                        // text. Google returns turn-by-turn instructions for the
                                        // real manoeuvres.
                                        val text = if (i == 0) "Procedi verso la destinazione (${"%.1f".format(meters / 1000.0)} km)" else "Prosegui dritto"
                                        putJsonObject("navigationInstruction") { put("instructions", text) }
                                        putJsonObject("endLocation") { putJsonObject("latLng") { put("latitude", pt.latitude); put("longitude", pt.longitude) } }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }.toString())
    }

    /** The seeded trip [number] on [date], with its times; 404 when unknown. */
    class Run(val trip: Trip) {
        val scheduled: OffsetDateTime = OffsetDateTime.parse(isoAt(trip.date, trip.arrival))
        val estimated: OffsetDateTime = scheduled.plusMinutes(trip.delayMinutes.toLong())
        val progress = 1.0 - Duration.between(OffsetDateTime.now(ROME), estimated).toMinutes().toDouble() / trip.durationMin
        val status = when {
            progress >= 1 -> "landed"
            progress >= 0 -> "active"
            trip.delayMinutes >= 15 -> "delayed"
            else -> "scheduled"
        }
    }
    fun Call.run(): Run {
        val number = q["flight"] ?: fail(422, "Numero mancante.")
        return Run(s.trips.firstOrNull { it.number.equals(number, true) && it.date == (q["date"] ?: it.date) } ?: fail(404, "Corsa $number non trovata."))
    }
    on("GET", "api/flights/status") {
        val r = run()
        val t = r.trip
        if (q["type"] == "train") {
            reply(TrainStatusResponse.serializer(), TrainStatusResponse(r.status.replace("landed", "arrived"), t.delayMinutes,
                r.estimated.iso(), r.scheduled.iso(), t.origin, t.destination, nowIso()))
        } else {
            reply(FlightStatusResponse.serializer(), FlightStatusResponse(r.status, t.delayMinutes, r.estimated.iso(),
                r.scheduled.iso(), t.origin, t.terminal, t.gate, nowIso()))
        }
    }
    on("GET", "api/flights/position") {
        val r = run()
        val (a, b) = r.trip.stops.first().point() to r.trip.stops.last().point()
        val pos = r.progress.takeIf { it in 0.0..1.0 }?.let { f ->
            val at = along(a, b, f)
            FlightPosition(at.latitude, at.longitude, bearing(at, b), (36000 * min(1.0, 5 * min(f, 1 - f))).roundToInt().toDouble(),
                "orario", nowIso(), r.trip.origin, r.trip.destination, round2(f * 100))
        }
        reply(FlightPositionResponse.serializer(), FlightPositionResponse(pos))
    }
    on("GET", "api/trains/position") {
        val r = run()
        val stops = r.trip.stops
        val pos = r.progress.takeIf { it in 0.0..1.0 }?.let { f ->
            val x = f * (stops.size - 1)
            val i = min(x.toInt(), stops.size - 2)
            val at = along(stops[i].point(), stops[i + 1].point(), x - i)
            TrainPosition(at.latitude, at.longitude, stops[x.roundToInt()].name, "orario", nowIso(), r.trip.delayMinutes)
        }
        reply(TrainPositionResponse.serializer(), TrainPositionResponse(pos))
    }
}
