/*
 * Shows a service's pickup and drop-off on a small, non-interactive Google Map in Compose, and
 * holds the map settings, map properties and camera helpers it uses. ServiceRouteMap resolves both
 * addresses, asks computeRoute for a road route only when both ends resolve, and picks the
 * loading, empty or canvas view from that state. StaticRouteCanvas first places the camera roughly
 * with centerCamera, then fitCamera fits every point into view once the map reports it has loaded.
 * The canvas draws the routed polyline when there is one, and a dashed straight line between the
 * two markers otherwise.
 */
package it.selvitro.core.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.WrongLocation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberMarkerState
import it.selvitro.core.design.BkColor
import it.selvitro.core.model.ServiceCard
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope

/**
 * Map style that hides points of interest (including businesses) and transit,
 * so the route stands out while roads and labels stay readable.
 */
const val BK_MAP_NO_POI_STYLE =
    """[
      {"featureType":"poi","stylers":[{"visibility":"off"}]},
      {"featureType":"poi.business","stylers":[{"visibility":"off"}]},
      {"featureType":"transit","stylers":[{"visibility":"off"}]}
    ]"""

// ── Shared UI settings ──────────────────────────────────────────────────────
val BK_STATIC_MAP_UI_SETTINGS = MapUiSettings(
    compassEnabled = false,
    mapToolbarEnabled = false,
    myLocationButtonEnabled = false,
    rotationGesturesEnabled = false,
    scrollGesturesEnabled = false,
    scrollGesturesEnabledDuringRotateOrZoom = false,
    tiltGesturesEnabled = false,
    zoomControlsEnabled = false,
    zoomGesturesEnabled = false
)

/**
 * Unlike the static settings, gestures keep the library defaults here; only the compass, toolbar,
 * my-location button and zoom controls are hidden.
 */
val BK_INTERACTIVE_MAP_UI_SETTINGS = MapUiSettings(
    compassEnabled = false,
    mapToolbarEnabled = false,
    myLocationButtonEnabled = false,
    zoomControlsEnabled = false
)

/**
 * Inline, **non-interactive** route map for a [ServiceCard]: pickup and drop-off
 * markers joined by the computed route polyline, or by a dashed straight line when
 * no route is available, over a normal map without POI/transit noise. Shows a
 * loading state while resolving, a quiet empty state when neither point resolves,
 * and a distance/ETA chip when routed.
 */
@Composable
fun ServiceRouteMap(service: ServiceCard, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // These states are remembered without a key, so the effect below clears them itself when the
    // card id changes.
    var pickup by remember { mutableStateOf<LatLng?>(null) }
    var dropoff by remember { mutableStateOf<LatLng?>(null) }
    var routePoints by remember { mutableStateOf<List<LatLng>>(emptyList()) }
    var distanceKm by remember { mutableStateOf<Double?>(null) }
    var minutes by remember { mutableStateOf<Double?>(null) }
    // Track whether the first resolution pass has finished, so the loading state
    // is shown instead of the empty state until then.
    var mapReady by remember { mutableStateOf(false) }

    // Keyed on the card id: resolution and routing restart only when the card changes.
    LaunchedEffect(service.id) {
        // Clearing the route, distance and minutes first keeps the previous card's line and chip
        // from showing with the new card's points; the old pickup and drop-off stay hidden because
        // mapReady is false.
        mapReady = false
        routePoints = emptyList()
        distanceKm = null
        minutes = null
        // Either coordinate in the returned pair may be null, and each is handled on its own
        // below.
        val (p, d) = coroutineScope { routeCoordinates(context, service) }
        pickup = p
        dropoff = d

        // Routing runs only when both ends resolve; with a single end the canvas shows just that
        // marker and no line.
        if (p != null && d != null) {
            // The key, package name and signing certificate SHA-1 are handed to computeRoute
            // together with the two points.
            val apiKey = mapsApiKey(context)
            val packageName = context.packageName
            val sha1 = appSigningCertSha1(context)

            val route = computeRoute(p, d, apiKey, packageName, sha1)
            // A route is accepted only if it has at least two points; otherwise distance and
            // minutes stay null, so no chip appears and the canvas falls back to the dashed line.
            if (route != null && route.polyline.size > 1) {
                routePoints = route.polyline
                // For example, 12345 m and 1500 s give 12.345 km and 25.0 min.
                distanceKm = route.distanceMeters / 1000.0
                minutes = route.durationSeconds / 60.0
            }
        }
        // Set whether or not a route was found, so the view leaves the loading state after every
        // completed pass.
        mapReady = true
    }

    when {
        // The loading box uses the same 180.dp height as the canvas.
        !mapReady -> RouteMapLoading(180.dp, modifier)
        // The empty state needs both points to be missing; one resolved point still goes to the
        // canvas.
        pickup == null && dropoff == null -> RouteMapEmpty(modifier)
        else -> StaticRouteCanvas(pickup, dropoff, service.fromLabel, service.toLabel, routePoints, distanceKm, minutes, modifier)
    }
}

/**
 * Takes nullable endpoints because ServiceRouteMap sends it here when at least one of them
 * resolved.
 */
@Composable
private fun StaticRouteCanvas(
    pickup: LatLng?,
    dropoff: LatLng?,
    pickupLabel: String?,
    dropoffLabel: String?,
    route: List<LatLng>,
    distanceKm: Double?,
    minutes: Double?,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(18.dp)
    val cameraPositionState = rememberCameraPositionState()
    // Collects the markers and route points into one list, rebuilt only when one of the three
    // inputs changes, so the camera effect restarts only then.
    val allPoints = remember(pickup, dropoff, route) {
        buildList { if (pickup != null) add(pickup); if (dropoff != null) add(dropoff); addAll(route) }
    }

    // Center the camera whenever the points change.
    LaunchedEffect(allPoints) {
        // Gives a rough camera position before the map has loaded; the exact bounds fit happens in
        // onMapLoaded.
        centerCamera(cameraPositionState, allPoints)
    }

    // Pixel sizes for the route line and the camera padding.
    val density = LocalDensity.current
    // The line width is a float in pixels, while newLatLngBounds takes its padding as a whole
    // number of pixels.
    val routeWidthPx = with(density) { 4.dp.toPx() }
    val paddingPx = with(density) { 24.dp.roundToPx() }

    Box(
        modifier = modifier
            .fillMaxWidth().height(180.dp)
            .clip(shape)
            .border(1.dp, BkColor.line, shape)
            .testTag("service-route-map")
    ) {
        // The bounds fit runs from onMapLoaded; later changes to the points reach the camera
        // through the LaunchedEffect above.
        GoogleMap(
            modifier = Modifier.fillMaxWidth().height(180.dp),
            cameraPositionState = cameraPositionState,
            properties = bkStaticMapProperties(),
            uiSettings = BK_STATIC_MAP_UI_SETTINGS,
            onMapLoaded = { fitCamera(cameraPositionState, allPoints, paddingPx) }
        ) {
            if (pickup != null) {
                // The marker state is keyed on the coordinate text, so a new position gets fresh
                // state instead of reusing the old one; only the pickup marker gets the azure
                // icon.
                Marker(
                    state = rememberMarkerState("pickup-$pickup", pickup),
                    icon = azureMarker(),
                    title = pickupLabel ?: "Partenza"
                )
            }
            if (dropoff != null) {
                Marker(
                    state = rememberMarkerState("dropoff-$dropoff", dropoff),
                    title = dropoffLabel ?: "Arrivo"
                )
            }
            // A real route needs at least two points. Without one, the dashed fallback is drawn
            // only when both ends are known.
            if (route.size > 1) {
                Polyline(
                    points = route,
                    color = BkColor.azure,
                    width = routeWidthPx,
                    jointType = JointType.ROUND,
                    startCap = RoundCap(),
                    endCap = RoundCap()
                )
            } else if (pickup != null && dropoff != null) {
                // The fallback is thinner and semi-transparent, with 6.dp dashes and 7.dp gaps, to
                // set it apart from a computed route.
                Polyline(
                    points = listOf(pickup, dropoff),
                    color = BkColor.azure.copy(alpha = 0.7f),
                    width = with(density) { 3.dp.toPx() },
                    pattern = listOf(Dash(with(density) { 6.dp.toPx() }), Gap(with(density) { 7.dp.toPx() })),
                    startCap = RoundCap(),
                    endCap = RoundCap()
                )
            }
        }

        // Both values are set together in ServiceRouteMap, so the chip shows only for a successful
        // route.
        if (distanceKm != null && minutes != null) {
            DistanceChip(distanceKm, minutes, Modifier.align(Alignment.BottomStart).padding(10.dp))
        }
    }
}

@Composable
private fun DistanceChip(distanceKm: Double, minutes: Double, modifier: Modifier = Modifier) {
    Row(
        modifier
            .clip(RoundedCornerShape(99.dp))
            .background(BkColor.screen.copy(alpha = 0.82f))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // The icon has a null content description, so accessibility services skip it and read only
        // the text.
        Icon(Icons.Filled.DirectionsCar, null, modifier = Modifier.size(10.dp), tint = BkColor.ink)
        // For example, 12.345 km and 25.0 min read as "12 km · 25 min"; each value is rounded to a
        // whole number on its own.
        Text(
            "${distanceKm.roundToInt()} km · ${minutes.roundToInt()} min",
            style = TextStyle(color = BkColor.ink, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
        )
    }
}

/** Small inline spinner shown while the map is resolving addresses. */
@Composable
fun RouteMapLoading(height: Dp, modifier: Modifier = Modifier) {
    // The height comes from the caller, so the spinner box can match the map it stands in for.
    val shape = RoundedCornerShape(18.dp)
    Box(
        modifier
            .fillMaxWidth().height(height)
            .clip(shape)
            .background(
                Brush.verticalGradient(listOf(BkColor.card2.copy(alpha = 0.85f), BkColor.card))
            )
            .border(1.dp, BkColor.line, shape)
            .testTag("route-map-loading"),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = BkColor.azure, strokeWidth = 2.dp)
            Text("Calcolo il percorso…", style = TextStyle(color = BkColor.faint, fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
        }
    }
}

/** Quiet empty state shown when neither address resolves to coordinates. */
@Composable
private fun RouteMapEmpty(modifier: Modifier = Modifier) {
    // It has no fixed height, unlike the loading and map boxes; its padding sets its size.
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BkColor.card)
            .border(1.dp, BkColor.line, shape)
            .padding(horizontal = 14.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(Icons.Filled.WrongLocation, null, modifier = Modifier.size(15.dp), tint = BkColor.faint)
        Text("Posizione non trovata per questi indirizzi", style = TextStyle(color = BkColor.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
    }
}

/**
 * Remembered with no key, so one MapProperties instance is reused across recompositions.
 */
@Composable
fun bkStaticMapProperties(): MapProperties = remember {
    MapProperties(
        mapType = MapType.NORMAL,
        mapStyleOptions = MapStyleOptions(BK_MAP_NO_POI_STYLE),
        isMyLocationEnabled = false
    )
}

/**
 * Rebuilt only when the my-location flag changes.
 */
@Composable
fun bkLiveMapProperties(isMyLocationEnabled: Boolean): MapProperties = remember(isMyLocationEnabled) {
    MapProperties(
        mapType = MapType.NORMAL,
        mapStyleOptions = MapStyleOptions(BK_MAP_NO_POI_STYLE),
        isMyLocationEnabled = isMyLocationEnabled
    )
}

@Composable
fun azureMarker(): BitmapDescriptor? = remember {
    // Hue 210 on the 0–360 colour wheel. If the factory throws, the null result leaves the marker
    // with its default icon.
    runCatching { BitmapDescriptorFactory.defaultMarker(210f) }.getOrNull()
}

/**
 * An empty list leaves the camera unchanged. One point is centred at zoom 13. Two or more points
 * are centred on the middle of their bounds at a fixed zoom of 10, without fitting them to the
 * view.
 */
fun centerCamera(cameraPositionState: CameraPositionState, points: List<LatLng>) {
    when {
        points.size == 1 -> cameraPositionState.position = CameraPosition.fromLatLngZoom(points.first(), 13f)
        points.size > 1 -> latLngBoundsOf(points)?.let { bounds ->
            cameraPositionState.position = CameraPosition.fromLatLngZoom(bounds.center, 10f)
        }
    }
}

fun fitCamera(cameraPositionState: CameraPositionState, points: List<LatLng>, paddingPx: Int) {
    // A single point has no area to fit, so it keeps the position centerCamera gave it.
    if (points.size < 2) return
    // The move is wrapped in runCatching, so if it fails the camera keeps its previous position.
    latLngBoundsOf(points)?.let { bounds ->
        runCatching { cameraPositionState.move(CameraUpdateFactory.newLatLngBounds(bounds, paddingPx)) }
    }
}

fun latLngBoundsOf(points: List<LatLng>): LatLngBounds? {
    // The empty case returns null before the builder runs, because LatLngBounds.Builder.build
    // throws when no point was included.
    if (points.isEmpty()) return null
    val builder = LatLngBounds.builder()
    points.forEach(builder::include)
    return builder.build()
}
