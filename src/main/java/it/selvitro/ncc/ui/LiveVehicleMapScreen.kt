/*
 * Shows one flight or train on a full-screen map, polling its position and switching between a
 * loading spinner, an error message and a map with a marker and a status badge.
 * LiveVehicleMapScreen holds four state values (flight, train, loaded, errorMessage). A
 * LaunchedEffect loop rewrites them every REFRESH_INTERVAL_MS, and the layout reads them in a
 * fixed priority order. LiveMap wraps GoogleMap and centres the camera once, and LiveBadge draws
 * the pill overlay. The plain functions liveVehicleTitle, flightBadge and trainBadgeText only
 * build the display strings.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberMarkerState

import it.selvitro.core.R
import it.selvitro.core.design.BkColor
import it.selvitro.core.maps.BK_INTERACTIVE_MAP_UI_SETTINGS
import it.selvitro.core.maps.bkLiveMapProperties
import it.selvitro.ncc.data.FlightPosition
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.TrainPosition
import it.selvitro.ncc.data.flightPosition
import it.selvitro.ncc.data.trainPosition
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccSeparator
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccTextStyle

import kotlinx.coroutines.delay

/**
 * Gives the header title and also the flight marker's contentDescription; for example, a flight
 * whose number renders as 123 yields "Volo 123".
 */
fun liveVehicleTitle(kind: LiveVehicleKind): String = when (kind) {
    is LiveVehicleKind.Flight -> "Volo ${kind.number}"
    is LiveVehicleKind.Train -> "Treno ${kind.number}"
}

/** Returns whether the position is live, together with the badge label. */
fun flightBadge(source: String): Pair<Boolean, String> {
    // Only the exact lowercase values "adsb" and "live" count as live; any other source, including
    // "ADSB", returns false with "POSIZIONE STIMATA".
    val live = source == "adsb" || source == "live"
    return live to if (live) "LIVE ADS-B" else "POSIZIONE STIMATA"
}

fun trainBadgeText(stationName: String, delayMinutes: Int?): String {
    // A null delay is treated as 0, and the suffix appears only for positive values: ("Roma", 5)
    // gives "Ultimo rilevamento: Roma (+5 min)", while 0, -2 or null give no suffix.
    val delay = delayMinutes ?: 0
    return if (delay > 0) {
        "Ultimo rilevamento: $stationName (+$delay min)"
    } else {
        "Ultimo rilevamento: $stationName"
    }
}

/**
 * Full-screen live map for a flight or train.
 *
 * Polls the position endpoint every 20 s. A `Chiudi` header button dismisses the overlay.
 */
@Composable
fun LiveVehicleMapScreen(
    kind: LiveVehicleKind,
    date: String,
    api: NccApi,
    onClose: () -> Unit,
) {
    // Each successful fetch sets one of flight and train and nulls the other. Because remember has
    // no keys, these values survive a change of kind or date until the next fetch overwrites them.
    var flight by remember { mutableStateOf<FlightPosition?>(null) }
    var train by remember { mutableStateOf<TrainPosition?>(null) }
    // Becomes true after the first attempt, whether it succeeded or failed, and is never reset, so
    // the spinner only shows before the first response.
    var loaded by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    val title = liveVehicleTitle(kind)

    // Keyed on kind and date, so a new vehicle or date cancels this loop and starts a new one with
    // firstAttempt back to true; otherwise the loop runs until the screen leaves composition.
    LaunchedEffect(kind, date) {
        var firstAttempt = true
        while (true) {
            try {
                when (kind) {
                    is LiveVehicleKind.Flight -> {
                        // If the returned position is null, both fields end up null and, with no
                        // error set, the layout falls through to the empty else branch.
                        flight = api.flightPosition(kind.number, date).position
                        train = null
                    }
                    is LiveVehicleKind.Train -> {
                        // Only the train request takes the carrier from kind; the flight request
                        // uses just the number and date.
                        train = api.trainPosition(kind.number, date, kind.carrier).position
                        flight = null
                    }
                }
                // A success clears an earlier error, so a failed first attempt followed by a
                // working refresh switches from the error state to the map.
                errorMessage = null
            } catch (e: Exception) {
                // Only the first attempt for this vehicle can set an error; once a position has been shown, a
                // failed refresh keeps the last known position on screen instead of replacing it
                // with the error state.
                if (firstAttempt) errorMessage = "Posizione non disponibile al momento."
            }
            loaded = true
            firstAttempt = false
            // The wait starts after the request finishes, so the real period is 20 s plus the
            // request time; this suspension is also where cancellation of the effect takes hold.
            delay(REFRESH_INTERVAL_MS)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BkColor.screen),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header bar — Chiudi + title, divider below.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(52.dp)
                .padding(horizontal = 8.dp),
        ) {
            NccText(
                text = "Chiudi",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clickable(role = Role.Button, onClick = onClose)
                    .padding(horizontal = 10.dp, vertical = 8.dp)
                    .testTag("live-map-close"),
                style = nccTextStyle(17f, color = BkColor.azure),
            )
            NccText(
                text = title,
                modifier = Modifier.align(Alignment.Center),
                style = nccTextStyle(17f, FontWeight.SemiBold, BkColor.ink),
            )
        }
        NccSeparator()

        Box(modifier = Modifier.fillMaxSize()) {
            when {
                // Branch order sets the priority: the spinner before any result, then the error,
                // then a flight, then a train. An error therefore hides a position only when no
                // success has cleared it.
                !loaded -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(color = BkColor.azure)
                    NccText(
                        "Cerco la posizione…",
                        style = nccFont(NccFont.Style.Meta, BkColor.muted).copy(fontWeight = FontWeight.SemiBold),
                    )
                }
                // The fallback only satisfies the type checker: errorMessage is a delegated var
                // and cannot be smart-cast, even though this branch runs only when it is non-null.
                errorMessage != null -> CenteredState {
                    NccEmptyState(
                        icon = Icons.Outlined.WarningAmber,
                        title = errorMessage ?: "",
                        modifier = Modifier.padding(horizontal = 32.dp),
                    )
                }
                flight != null -> {
                    // Reading the delegated state once into pos avoids the repeated reads that
                    // smart-casting would need, and keeps this block on a single snapshot of the
                    // position.
                    val pos = flight!!
                    val latLng = LatLng(pos.lat, pos.lng)
                    LiveMap(center = latLng) {
                        // The keys make the marker bitmap redraw when the latitude, longitude or
                        // heading changes. The marker state is keyed by the position text, so each
                        // new position gets its own remembered state. A null heading draws the
                        // icon unrotated.
                        MarkerComposable(
                            keys = *arrayOf(pos.lat, pos.lng, pos.headingDeg ?: 0.0),
                            state = rememberMarkerState("flight-$latLng", latLng),
                        ) {
                            Image(
                                painter = painterResource(R.drawable.plane_marker),
                                contentDescription = title,
                                modifier = Modifier
                                    .size(40.dp)
                                    .rotate((pos.headingDeg ?: 0.0).toFloat()),
                            )
                        }
                    }
                    // The dot is green for a live ADS-B position and amber for an estimated one.
                    val (live, badgeText) = flightBadge(pos.source)
                    LiveBadge(
                        dot = if (live) BkColor.ok else BkColor.amber,
                        text = badgeText,
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = 10.dp),
                    )
                }
                train != null -> {
                    val pos = train!!
                    val latLng = LatLng(pos.lat, pos.lng)
                    LiveMap(center = latLng) {
                        // Train markers are keyed only on coordinates, because the train icon is
                        // never rotated.
                        MarkerComposable(
                            keys = *arrayOf(pos.lat, pos.lng),
                            state = rememberMarkerState("train-$latLng", latLng),
                        ) {
                            Image(
                                painter = painterResource(R.drawable.train_marker),
                                contentDescription = pos.stationName,
                                modifier = Modifier.size(36.dp),
                            )
                        }
                    }
                    // The train badge always uses the ok colour; delay appears only in the text.
                    LiveBadge(
                        dot = BkColor.ok,
                        text = trainBadgeText(pos.stationName, pos.delayMinutes),
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = 10.dp),
                    )
                }
                else -> CenteredState { }
            }
        }
    }
}

@Composable
private fun CenteredState(content: @Composable () -> Unit) {
    // Fills the remaining area and centres its content, both for the error state and for the empty
    // fallback.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}

@Composable
private fun LiveMap(center: LatLng, content: @Composable () -> Unit) {
    val cameraPositionState = rememberCameraPositionState()
    // Remembered per LiveMap instance, so a map that enters composition again starts uncentred and
    // recentres on its first position.
    var centered by remember { mutableStateOf(false) }
    // Center the camera only once, so later refreshes don't override the user's panning.
    LaunchedEffect(center) {
        if (!centered) {
            // Zoom level 8 is applied only on this first centring; later position updates move the
            // marker but not the camera.
            cameraPositionState.position = CameraPosition.fromLatLngZoom(center, 8f)
            centered = true
        }
    }
    // The content lambda carries the marker composable into the map, and the camera state is
    // hoisted here so the one-time centring above can set it.
    GoogleMap(
        modifier = Modifier.fillMaxSize(),
        cameraPositionState = cameraPositionState,
        properties = bkLiveMapProperties(false),
        uiSettings = BK_INTERACTIVE_MAP_UI_SETTINGS,
        content = content,
    )
}

@Composable
private fun LiveBadge(dot: Color, text: String, modifier: Modifier = Modifier) {
    // The near-opaque screen background (alpha 0.94) and the border share CircleShape, giving a
    // pill that stays readable over the map tiles.
    Row(
        modifier = modifier
            .background(BkColor.screen.copy(alpha = 0.94f), CircleShape)
            .border(1.dp, BkColor.line, CircleShape)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 7 dp dot in the colour chosen by the caller: green or amber for flights, always green
        // for trains.
        Box(modifier = Modifier.size(7.dp).background(dot, CircleShape))
        NccText(text, style = nccFont(NccFont.Style.Pill, BkColor.ink).copy(fontWeight = FontWeight.SemiBold))
    }
}

/**
 * 20_000 ms is 20 seconds of waiting between the end of one fetch and the start of the next.
 */
private const val REFRESH_INTERVAL_MS = 20_000L
