/*
 * Shows a live map of the driver fleet that polls their positions, draws a marker per driver and,
 * for the driver the user taps, a route and an arrival marker toward the ride's pickup or drop-off
 * address. FleetMapScreen creates every MutableState holder and passes the same holders to the
 * polling loop, the route recomputation and the composables, so all of them read and write one
 * shared state. Each poll writes the positions first and only then recomputes the selected
 * driver's route, so the route starts from the fresh location. A change of selection also triggers
 * a recomputation, and a new polyline re-fits the camera. The top-level helpers are pure
 * formatters and rules for times, ages, lateness and ride status, all rendered in the Rome time
 * zone.
 */
package it.selvitro.ncc.ui

import com.google.android.gms.maps.model.LatLng
import it.selvitro.ncc.data.FleetPosition
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.gms.maps.model.CameraPosition
import com.google.maps.android.compose.CameraPositionState
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.core.maps.fitCamera
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccMeasuresLayout
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccStatusBarVeil
import it.selvitro.ncc.design.nccLayout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import android.content.Context
import androidx.compose.runtime.MutableState
import it.selvitro.core.maps.appSigningCertSha1
import it.selvitro.core.maps.centerCamera
import it.selvitro.core.maps.computeRoute
import it.selvitro.core.maps.mapsApiKey
import it.selvitro.core.maps.resolveCoordinate
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import com.google.maps.android.compose.GoogleMap
import it.selvitro.core.maps.BK_INTERACTIVE_MAP_UI_SETTINGS
import it.selvitro.core.maps.bkStaticMapProperties
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccEmptyState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.RoundCap
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberMarkerState
import it.selvitro.ncc.design.LocalNccPageGutter
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccLiveRules
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.ncc.design.nccTextStyle
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccText
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import it.selvitro.ncc.data.FleetRide
import it.selvitro.ncc.design.NccRadius
import it.selvitro.ncc.design.NccSeparator
import it.selvitro.ncc.design.NccAvatar
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.nccFont
import androidx.compose.foundation.clickable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import it.selvitro.core.design.BkChipTone
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccPill
import androidx.compose.material.icons.filled.DirectionsCar
import it.selvitro.ncc.design.NccChildSeatPill
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

/**
 * Every HH:mm string is rendered in this zone, whatever the device's own zone is.
 */
private val ROME_ZONE_ID: ZoneId = ZoneId.of("Europe/Rome")
/**
 * HH gives a 24-hour clock, so 15:05 is never shown as 3:05.
 */
private val FLEET_HHMM: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm", Locale.ITALY)

/**
 * Used only as the starting camera centre at zoom 9, when there is no saved camera state to
 * restore.
 */
private val COSTIERA_CENTER = LatLng(40.65, 14.45)

/**
 * Converts epoch milliseconds to a Rome wall-clock time. Example: 0 ms, which is
 * 1970-01-01T00:00Z, becomes "01:00" because Rome was one hour ahead of UTC in January.
 */
fun fleetHhmm(epochMs: Long): String =
    Instant.ofEpochMilli(epochMs).atZone(ROME_ZONE_ID).format(FLEET_HHMM)

/**
 * A null count means the team size is unknown, because the call is still pending or failed. In
 * that case no message line is shown. Zero and one get their own wording, and every other count
 * uses the plural.
 */
fun fleetTeamCountMessage(count: Int?): String? = when (count) {
    null -> null
    0 -> "Nessun autista in squadra"
    1 -> "1 autista in squadra"
    else -> "$count autisti in squadra"
}

/**
 * The age is truncated to whole seconds and then to whole minutes or hours. Example: an update 150
 * s before now gives "Aggiornata 2 min fa", and 7,300 s gives "Aggiornata 2 h fa". A missing or
 * unparseable timestamp falls back to the generic live label.
 */
fun fleetLastSeenLabel(updatedAtMs: Long?, nowMs: Long): String {
    if (updatedAtMs == null) return "Posizione live"
    val ageSec = ((nowMs - updatedAtMs) / 1000L).toInt()
    return when {
        ageSec < 60 -> "Posizione aggiornata ora"
        ageSec < 3600 -> "Aggiornata ${ageSec / 60} min fa"
        else -> "Aggiornata ${ageSec / 3600} h fa"
    }
}

/**
 * These ride statuses count as an active ride. They turn the driver's ring green and the status
 * pill azure.
 */
private val FLEET_ACTIVE_STATES = setOf("on_the_way", "on_location", "pax_onboard")

/**
 * The route goes to the pickup for every status except pax_onboard, including a null status. Once
 * the passenger is on board, the target becomes the drop-off address.
 */
fun fleetTargetIsPickup(corsaStatus: String?): Boolean = corsaStatus != "pax_onboard"

/**
 * A null status is not in the set, so a driver without a ride is never active.
 */
fun fleetRideActive(corsaStatus: String?): Boolean = corsaStatus in FLEET_ACTIVE_STATES
/**
 * Returns null when nothing is selected or when the selected driver is missing from the latest
 * list. The card and the arrival marker then disappear, even though the selected id itself stays
 * set.
 */
fun fleetSelectedPosition(positions: List<FleetPosition>, selectedId: String?): FleetPosition? =
    selectedId?.let { id -> positions.firstOrNull { it.driverId == id } }

// Accepts a full ISO instant, falling back to a plain date taken as UTC midnight.
private fun parseFleetUpdatedAtMs(iso: String): Long? =
    runCatching { Instant.parse(iso).toEpochMilli() }
        .recoverCatching { LocalDate.parse(iso).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }
        .getOrNull()

/**
 * Late means strictly more than 3 minutes after the scheduled time. Example: with a 10:00
 * schedule, an ETA of 10:03:30 is late and 10:03:00 is not. If either value is null the result is
 * always false.
 */
fun fleetEtaLate(etaMs: Long?, scheduledMs: Long?): Boolean =
    etaMs != null && scheduledMs != null && (etaMs - scheduledMs) > 3 * 60_000L

fun fleetEtaText(
    etaMs: Long,
    scheduledMs: Long?,
    isPickup: Boolean,
    liveWarns: Boolean = false,
): String {
    // Joins the badge and the sub text with a middle dot, or returns the sub text alone when there
    // is no badge.
    val (badge, sub) = fleetEtaParts(etaMs, scheduledMs, isPickup, liveWarns)
    return if (badge != null) "$badge · $sub" else sub
}

/**
 * Returns a pair of a pickup badge and a verdict text. Only a pickup with a known scheduled time
 * gets a badge. Example: scheduled 10:00 with ETA 10:07 gives ("Pick-up 10:00", "stimato 10:07
 * (+7′)"). Lateness is checked before live warnings, so a late ride always shows the delay
 * wording.
 */
fun fleetEtaParts(
    etaMs: Long,
    scheduledMs: Long?,
    isPickup: Boolean,
    liveWarns: Boolean = false,
): Pair<String?, String> {
    val eta = fleetHhmm(etaMs)
    if (isPickup && scheduledMs != null) {
        // The delay in minutes is truncated. Example: 3 min 30 s late counts as late but displays
        // as +3′.
        val delayMin = ((etaMs - scheduledMs) / 60_000L).toInt()
        val pickup = "Pick-up ${fleetHhmm(scheduledMs)}"
        if (fleetEtaLate(etaMs, scheduledMs)) return pickup to "stimato $eta (+$delayMin\u2032)"
        // When there are live warnings but the ride is not late, the text gives a neutral estimate
        // instead of claiming the ride is on time.
        if (liveWarns) return pickup to "arrivo stimato $eta"
        return pickup to "in orario (arrivo $eta)"
    }
    // A drop-off, or a pickup without a scheduled time, has no badge and only the estimated
    // arrival.
    return null to "Arrivo stimato $eta"
}

/**
 * Builds the second line of the arrival marker. Example: a pickup scheduled 10:00 with ETA 10:05
 * gives "10:00 · ETA 10:05". A drop-off with no ETA gives null, so the marker shows only its
 * heading.
 */
fun fleetArrivalTimesLine(isPickup: Boolean, scheduledMs: Long?, etaMs: Long?): String? {
    val parts = buildList {
        if (isPickup && scheduledMs != null) add(fleetHhmm(scheduledMs))
        if (etaMs != null) add("ETA ${fleetHhmm(etaMs)}")
    }
    return if (parts.isEmpty()) null else parts.joinToString(" · ")
}

/**
 * Screen entry point. It owns all the state, starts four effects (team count, polling, route on
 * selection change, one-second clock) plus a camera fit on route change, and chooses an overlay or
 * a stacked layout based on the layout class.
 */
@Composable
fun FleetMapScreen(api: NccApi, onBack: () -> Unit, contentPadding: PaddingValues = PaddingValues()) {
    StatusBarIcons(dark = false)
    val context = LocalContext.current
    val density = LocalDensity.current

    // The last successfully loaded list. A failed poll leaves it untouched, so the markers stay on
    // screen.
    val positions = remember { mutableStateOf<List<FleetPosition>>(emptyList()) }
    // Stays null until the drivers call succeeds, and remains null if it fails.
    val driverCount = remember { mutableStateOf<Int?>(null) }
    // Becomes true after the first load attempt, even a failed one. This is what turns the spinner
    // into the empty state.
    val hasLoadedOnce = remember { mutableStateOf(false) }
    // Set by tapping a driver marker and cleared by the card's close button. Every change re-runs
    // the route effect.
    val selectedDriverId = remember { mutableStateOf<String?>(null) }
    // Refreshed every second by the ticker, so the card's last-seen label ages without waiting for
    // a poll.
    val nowMs = remember { mutableStateOf(System.currentTimeMillis()) }

    // Route polyline + ETA for the currently-selected driver.
    val route = remember { mutableStateOf<List<LatLng>>(emptyList()) }
    // The geocoded pickup or drop-off point. The arrival marker is drawn here even when routing
    // fails.
    val routeTarget = remember { mutableStateOf<LatLng?>(null) }
    // An absolute epoch time, fixed at the moment the route was computed as now plus the route
    // duration.
    val etaMs = remember { mutableStateOf<Long?>(null) }
    // Tells whether routeTarget is the pickup. It starts as true and is written before each
    // geocode.
    val routeTargetIsPickup = remember { mutableStateOf(true) }

    // The Saver lets the camera survive recreation of the screen. The initial position is used
    // only when nothing was saved.
    val cameraPositionState = rememberSaveable(saver = com.google.maps.android.compose.CameraPositionState.Saver) {
        com.google.maps.android.compose.CameraPositionState(
            position = CameraPosition.fromLatLngZoom(COSTIERA_CENTER, 9f)
        )
    }

    // fitCamera takes padding in pixels, so 40 dp is converted with the current density.
    val fitPaddingPx = with(density) { 40.dp.roundToPx() }

    // Derived again on every recomposition from the current list and selection. It drives both the
    // driver card and the arrival marker.
    val position = fleetSelectedPosition(positions.value, selectedDriverId.value)

    // Resolve driver count once per screen open.
    // CancellationException is rethrown; any other failure leaves the count unknown.
    LaunchedEffect(Unit) {
        // The team count is just the number of entries the drivers call returns.
        driverCount.value = try {
            api.drivers().drivers.size
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen stops the effect instead of
            // storing null.
            throw e
        } catch (e: Exception) {
            null
        }
    }

    // Poll loop, active while the screen is at least STARTED.
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(Unit) {
        // repeatOnLifecycle cancels the loop when the screen drops below STARTED and starts it
        // again on return. Because the loop loads before its first delay, coming back to the
        // foreground triggers an immediate refresh.
        lifecycleOwner.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED) {
            fleetPollingLoop(
                api = api,
                cameraPositionState = cameraPositionState,
                positions = positions,
                selectedDriverId = selectedDriverId,
                androidContext = context,
                route = route,
                routeTarget = routeTarget,
                etaMs = etaMs,
                routeTargetIsPickup = routeTargetIsPickup,
                hasLoadedOnce = hasLoadedOnce,
            )
        }
    }

    // Recompute route whenever selectedDriverId changes value.
    LaunchedEffect(selectedDriverId.value) {
        // The polling loop also calls recomputeRoute, so two runs can overlap. The selection
        // checks inside it drop any result for a driver who is no longer selected. The first run,
        // with no selection, clears the route.
        recomputeRoute(
            context = context,
            positionsState = positions,
            selectedId = selectedDriverId,
            routePoints = route,
            target = routeTarget,
            eta = etaMs,
            pickupFlag = routeTargetIsPickup,
        )
    }

    // 1 Hz "now" ticker that drives the age display.
    LaunchedEffect(Unit) {
        // Ends when the effect's scope is cancelled as the screen leaves composition.
        while (isActive) {
            nowMs.value = System.currentTimeMillis()
            delay(1_000)
        }
    }

    // Camera fit whenever the route polyline changes.
    LaunchedEffect(route.value) {
        // Only a drawable route of two or more points moves the camera. Clearing the route leaves
        // the camera where it is.
        if (route.value.size >= 2) {
            fitCamera(cameraPositionState, route.value, fitPaddingPx)
        }
    }

    // One lambda feeds both layouts, so the map content is identical and only its modifier
    // differs.
    val mapContent: @Composable (Modifier) -> Unit = { mapModifier ->
        fleetMapContent(
            contentPadding,
            positions,
            hasLoadedOnce,
            driverCount,
            cameraPositionState,
            fitPaddingPx,
            position,
            selectedDriverId,
            density,
            route,
            routeTarget,
            routeTargetIsPickup,
            etaMs,
            nowMs,
            mapModifier,
        )
    }

    NccMeasuresLayout(modifier = Modifier.fillMaxSize().background(BkColor.screen)) {
        // The layout class decides between an edge-to-edge map with an overlaid header and a
        // header stacked above the map.
        val nlc = nccLayout()
        if (nlc.isRegularOrWider) {
            // Expanded / Tablet / Foldable: edge-to-edge map with the header in an overlay
            // whose gradient fades out so the map stays visible below the header.
            Box(modifier = Modifier.fillMaxSize()) {
                // The map is drawn first so that the header box that follows is drawn on top of
                // it.
                mapContent(Modifier.fillMaxSize())
                // The gradient goes from opaque to 92% at 0.6 of the height and then to fully
                // transparent. The extra 28 dp at the bottom lengthens the fade below the header
                // text.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            brush = Brush.verticalGradient(
                                0f to BkColor.screen,
                                0.6f to BkColor.screen.copy(alpha = 0.92f),
                                1f to BkColor.screen.copy(alpha = 0f),
                            ),
                        )
                        .padding(bottom = 28.dp),
                ) {
                    // Provides the page gutter for the current layout class to the header.
                    CompositionLocalGutter {
                        NccPushHeader(
                            title = "Mappa Flotta",
                            onBack = onBack,
                            modifier = Modifier.padding(top = contentPadding.calculateTopPadding() + 8.dp),
                            subtitle = "Gestione",
                        )
                    }
                }
            }
        } else {
            // Compact / Medium: header above the map in a column.
            Box(modifier = Modifier.fillMaxSize()) {
                // The header takes its own height and the map gets the rest through its weight.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Constant 12 dp gap below the header.
                    Box(modifier = Modifier.padding(bottom = 12.dp)) {
                        CompositionLocalGutter {
                            NccPushHeader(
                                title = "Mappa Flotta",
                                onBack = onBack,
                                modifier = Modifier.padding(top = contentPadding.calculateTopPadding() + 8.dp),
                                subtitle = "Gestione",
                            )
                        }
                    }
                    // Map fills the remaining height.
                    mapContent(Modifier.weight(1f).fillMaxWidth())
                }
                // Drawn after the column inside the same Box, so it covers the top inset above the
                // header.
                NccStatusBarVeil(height = contentPadding.calculateTopPadding())
            }
        }
    }
}

// Accessors for the fleet map's state holders.
private fun readPositions(state: MutableState<List<FleetPosition>>): List<FleetPosition> {
    return state.value
}

private fun readCount(state: MutableState<Int?>): Int? {
    return state.value
}

private fun readBoolean(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeBoolean(state: MutableState<Boolean>, b: Boolean) {
    state.value = b
}

private fun readString(state: MutableState<String?>): String? {
    return state.value
}

private fun readLong(state: MutableState<Long>): Long {
    return state.value
}

private fun writeLong(state: MutableState<Long>, l: Long) {
    state.value = l
}

private fun readLatLngs(state: MutableState<List<LatLng>>): List<LatLng> {
    return state.value
}

private fun readLatLng(state: MutableState<LatLng?>): LatLng? {
    return state.value
}

private fun readLongOrNull(state: MutableState<Long?>): Long? {
    return state.value
}

private fun readToggle(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeToggle(state: MutableState<Boolean>, b: Boolean) {
    state.value = b
}

/**
 * Recomputes the selected driver's target, polyline and ETA. It geocodes the pickup or drop-off
 * label, then asks for a route from the driver's last reported position. Whenever a step yields
 * nothing it clears the values that depend on it. The pickup flag is never cleared.
 */
private suspend fun recomputeRoute(
    context: Context,
    positionsState: MutableState<List<FleetPosition>>,
    selectedId: MutableState<String?>,
    routePoints: MutableState<List<LatLng>>,
    target: MutableState<LatLng?>,
    eta: MutableState<Long?>,
    pickupFlag: MutableState<Boolean>,
) {
    // Reads the state at call time, so a call made right after a poll sees the new positions.
    val sel = fleetSelectedPosition(readPositions(positionsState), readString(selectedId))
    val ride = sel?.ride
    // With no selection, or a driver without a ride, the route, target and ETA are all cleared.
    if (sel == null || ride == null) {
        writeLatLngs(routePoints, emptyList())
        writeLatLng(target, null)
        writeLongOrNull(eta, null)
        return
    }
    // The flag is written before the geocode wait, so it is already updated even if the result is
    // later discarded.
    val pickup = fleetTargetIsPickup(ride.corsaStatus)
    writeToggle(pickupFlag, pickup)
    val address = if (pickup) ride.fromLabel else ride.toLabel
    val destination = resolveCoordinate(context, address, null)
    // The selection may have changed while waiting; the result then belongs to another driver.
    if (readString(selectedId) != sel.driverId) return
    // A failed geocode clears everything, because there is no point to route to.
    if (destination == null) {
        writeLatLngs(routePoints, emptyList())
        writeLatLng(target, null)
        writeLongOrNull(eta, null)
        return
    }
    // The target is written before routing, so the arrival marker appears even if the route
    // request fails.
    writeLatLng(target, destination)
    // The origin is the driver's position from the latest poll, so each poll moves the start of
    // the route.
    val origin = LatLng(sel.lat, sel.lng)
    val route = computeRoute(
        origin,
        destination,
        mapsApiKey(context),
        context.packageName,
        appSigningCertSha1(context),
    )
    // The same guard again, because the route request is a second wait during which the selection
    // may change.
    if (readString(selectedId) != sel.driverId) return
    // Fewer than two points counts as no route. Example: a duration of 600 s computed at 10:00:00
    // gives an ETA of 10:10:00. The target is kept in both branches.
    if (route != null && route.polyline.size >= 2) {
        writeLatLngs(routePoints, route.polyline)
        writeLongOrNull(eta, System.currentTimeMillis() + route.durationSeconds * 1000L)
    } else {
        writeLatLngs(routePoints, emptyList())
        writeLongOrNull(eta, null)
    }
}

// Polls the positions until cancelled; the screen runs it under repeatOnLifecycle(STARTED).
private suspend fun fleetPollingLoop(
    api: NccApi,
    cameraPositionState: CameraPositionState,
    positions: MutableState<List<FleetPosition>>,
    selectedDriverId: MutableState<String?>,
    androidContext: Context,
    route: MutableState<List<LatLng>>,
    routeTarget: MutableState<LatLng?>,
    etaMs: MutableState<Long?>,
    routeTargetIsPickup: MutableState<Boolean>,
    hasLoadedOnce: MutableState<Boolean>,
) {
    // Loads first and then waits, so each start begins with a fresh load. The loop ends only
    // through cancellation, raised from delay or rethrown by load.
    while (true) {
        load(api, cameraPositionState, positions, selectedDriverId, androidContext, route, routeTarget, etaMs, routeTargetIsPickup, hasLoadedOnce)
        delay(NccLiveRules.REFRESH_MS)
    }
}

/** Loads the fleet positions, re-fits the camera when needed and refreshes the selected driver's route. */
internal suspend fun load(
    api: NccApi,
    cameraState: CameraPositionState,
    positionsState: MutableState<List<FleetPosition>>,
    selectedId: MutableState<String?>,
    context: Context,
    routePoints: MutableState<List<LatLng>>,
    target: MutableState<LatLng?>,
    eta: MutableState<Long?>,
    pickupFlag: MutableState<Boolean>,
    loadedState: MutableState<Boolean>,
) {
    // Stays null when the fetch fails. That skips every update below except the loaded flag.
    var loadedPositions: List<FleetPosition>? = null
    try {
        loadedPositions = api.fleetPositions().positions
    } catch (cancellation: CancellationException) {
        // Rethrown so that lifecycle cancellation ends the polling loop instead of being swallowed
        // as a failed fetch.
        throw cancellation
    } catch (e: Exception) {
        // On failure keep whatever markers we already have.
    }
    // The list is replaced as a whole on success, including with an empty list, which shows the
    // empty state.
    if (loadedPositions != null) {
        writePositions(positionsState, loadedPositions)
        // Whether to re-fit the camera to the whole fleet depends on the current selection
        // and on the list being empty.
        if (shouldRefitCamera(readString(selectedId) != null, loadedPositions.isEmpty())) {
            // As long as nothing is selected, every successful non-empty poll re-centres the
            // camera on the whole fleet.
            centerCamera(
                cameraState,
                loadedPositions.map { position -> LatLng(position.lat, position.lng) },
            )
        }
        // If a driver is selected, refresh his route and ETA against the new positions.
        if (readString(selectedId) != null) {
            recomputeRoute(context, positionsState, selectedId, routePoints, target, eta, pickupFlag)
        }
    }
    // Set even after a failed fetch, so a first failure ends the spinner and shows the empty
    // state.
    writeBoolean(loadedState, true)
}

// Body of the fleet map screen: a spinner while nothing has loaded, an empty state when
// there are no positions, otherwise the map with an optional driver card.
@Composable
private fun fleetMapContent(contentPadding: PaddingValues, positions: MutableState<List<FleetPosition>>, loaded: MutableState<Boolean>, teamCount: MutableState<Int?>, cameraState: com.google.maps.android.compose.CameraPositionState, fitPadding: Int, position: FleetPosition?, selectedId: MutableState<String?>, density: Density, route: MutableState<List<LatLng>>, routeTarget: MutableState<LatLng?>, routeTargetIsPickup: MutableState<Boolean>, etaMs: MutableState<Long?>, nowMs: MutableState<Long>, modifier: Modifier) {
    // The layout class sets the empty-state gutter and the card's padding and width.
    val nlc = nccLayout()
    val hasPositions = positions.value.isNotEmpty()
    // The spinner shows only before the first load attempt has finished and while there are no
    // positions at all.
    if (!hasPositions && !loaded.value) {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier    = Modifier.size(28.dp),
                color       = BkColor.azure,
                strokeWidth = 2.dp,
            )
        }
    } else if (!hasPositions) {
        // Reached after a load that returned nothing or a first load that failed. The bottom inset
        // keeps the message clear of system bars.
        Box(
            modifier = modifier
                .padding(horizontal = NccDims.gutter(nlc))
                .padding(bottom = contentPadding.calculateBottomPadding()),
            contentAlignment = Alignment.Center,
        ) {
            // The team-count line is left out while the count is unknown.
            NccEmptyState(
                icon = Icons.Filled.LocationOff,
                title = "Le posizioni arrivano con l'app autista — in arrivo",
                message = fleetTeamCountMessage(teamCount.value),
            )
        }
    } else {
        // Map
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            // The map is shown whenever at least one position exists, even if a later poll failed.
            GoogleMap(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("fleet-map"),
                cameraPositionState = cameraState,
                properties = bkStaticMapProperties(),
                uiSettings = BK_INTERACTIVE_MAP_UI_SETTINGS,
                // Keeps the map's own controls above the bottom inset.
                contentPadding = PaddingValues(bottom = contentPadding.calculateBottomPadding()),
                onMapLoaded = remember(cameraState, fitPadding) {
                    {
                        // Fit the camera to every position when shouldRefitCamera allows it.
                        if (shouldRefitCamera(selectedId.value != null, positions.value.isEmpty())) {
                            // The callback is remembered only on the camera and the padding, but
                            // it reads the selection and positions state when it runs, so it uses
                            // current values. It fits only when nothing is selected and the list
                            // is not empty.
                            fitCamera(cameraState, positions.value.map {
                                com.google.android.gms.maps.model.LatLng(it.lat, it.lng)
                            }, fitPadding)
                        }
                    }
                },
            ) {
                // Draws the route, the arrival marker and one marker per driver inside the map.
                FleetMapContent(density, position, nlc, route, routeTarget, routeTargetIsPickup, etaMs, positions, selectedId)
            }

            // Driver card — overlays the bottom of the map
            if (position != null) {
                // Shown only while the selected driver is in the current list. Closing clears the
                // selection, which makes the route effect clear the route, target and ETA.
                FleetDriverCard(
                    position   = position,
                    nowMs       = nowMs.value,
                    etaMs       = etaMs.value,
                    etaIsPickup = routeTargetIsPickup.value,
                    onClose    = remember { { selectedId.value = null } },
                    modifier   = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = nlc.pick(14.dp, 28.dp, 40.dp, 56.dp))
                        .padding(bottom = contentPadding.calculateBottomPadding() + nlc.pick(20.dp, 24.dp, 28.dp))
                        .widthIn(max = nlc.pick(10000.dp, 640.dp, 720.dp, 800.dp)),
                )
            }
        }
    }
}

/**
 * Draws the map overlays. The route polyline and the arrival marker depend on the selected
 * driver's ride, and every driver gets a tappable marker whose look depends on selection and ride
 * status.
 */
@Composable
private fun FleetMapContent(
    density: Density,
    position: FleetPosition?,
    nlc: NccLayoutClass,
    routePoints: MutableState<List<LatLng>>,
    routeTarget: MutableState<LatLng?>,
    isPickup: MutableState<Boolean>,
    etaMs: MutableState<Long?>,
    fleetPositions: MutableState<List<FleetPosition>>,
    selectedDriverId: MutableState<String?>,
) {
    // Senza almeno 2 punti la polyline non si disegna.
    val routePts = routePoints.value
    if (routePts.size > 1) {
        // Polyline width is given in pixels, so 4 dp is converted with the screen density.
        Polyline(
            points = routePts,
            color = BkColor.azure,
            width = with(density) { 4.dp.toPx() },
            startCap = RoundCap(),
            endCap = RoundCap(),
            jointType = JointType.ROUND,
        )
    }

    val targetPos = routeTarget.value
    val markerRide = position?.ride
    // The arrival marker needs both a resolved target and a ride for the selected driver.
    if (targetPos != null && markerRide != null) {
        // L'orario previsto vale solo in fase di pickup; il ritardo confronta ETA e orario previsto.
        val scheduledMs = if (isPickup.value) markerRide.pickupToday else null
        // A drop-off passes a null scheduled time, so it can never be late.
        val markerIsLate = fleetEtaLate(etaMs.value, scheduledMs)
        val markerWarns = NccLiveRules.warns(markerRide.live)
        // A fixed key reuses one marker state across targets. The effect below moves it, because
        // rememberMarkerState applies the given position only when it is first created.
        val state = rememberMarkerState(key = "fleet-arrival", position = targetPos)
        LaunchedEffect(targetPos) { state.position = targetPos }
        // MarkerComposable renders its content to a bitmap and renders it again only when a key
        // changes. The keys therefore cover every value the pin draws with, with nulls mapped to
        // 0L.
        MarkerComposable(
            keys = *arrayOf(
                isPickup.value,
                scheduledMs ?: 0L,
                etaMs.value ?: 0L,
                markerIsLate,
                markerWarns,
                nlc,
            ),
            state = state,
            anchor = Offset(0.5f, 0.5f),
        ) {
            FleetArrivalPin(
                isPickup = isPickup.value,
                timesLine = fleetArrivalTimesLine(
                    isPickup = isPickup.value,
                    scheduledMs = scheduledMs,
                    etaMs = etaMs.value,
                ),
                late = markerIsLate,
                liveWarns = markerWarns,
            )
        }
    }

    // Un pin per ogni driver; il tap seleziona il driver.
    for (entry in fleetPositions.value) {
        // Selection changes the marker's size and halo.
        val isSelected = entry.driverId == selectedDriverId.value
        // A driver without a ride gets a null status and counts as inactive.
        val isDriverRideActive = fleetRideActive(entry.ride?.corsaStatus)
        val latLng = LatLng(entry.lat, entry.lng)
        // Keyed by driver id, so each driver's marker state survives polls. The effect moves the
        // marker when the coordinates change.
        val state = rememberMarkerState(key = "fleet-pin-${entry.driverId}", position = latLng)
        LaunchedEffect(latLng) { state.position = latLng }
        // Returning true from onClick consumes the tap, so the map's default marker click
        // behaviour does not run. The only effect is the selection change.
        MarkerComposable(
            keys = *arrayOf(entry.driverId, isSelected, isDriverRideActive, nlc),
            state = state,
            anchor = Offset(0.5f, 0.5f),
            onClick = {
                selectedDriverId.value = entry.driverId
                true
            },
        ) {
            FleetPositionPin(
                name = entry.driverName,
                isSelected = isSelected,
                active = isDriverRideActive,
            )
        }
    }
}

/**
 * Provides the gutter for the current layout class to the content it wraps.
 */
@Composable
private fun CompositionLocalGutter(content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalNccPageGutter provides NccDims.gutter(nccLayout()),
        content = content,
    )
}

// Fleet position pin: an avatar inside a shadowed, bordered circle, flanked by a
// name label; sizes and ring weight depend on selection.
@Composable
private fun FleetPositionPin(
    name: String?,
    isSelected: Boolean,
    active: Boolean,
) {
    val layout = nccLayout()
    // A green ring marks an active ride and azure marks every other state, including no ride.
    val ringColor = if (active) BkColor.ok else BkColor.azure
    // The selected avatar is 8 dp larger in each layout class. Example: 44 dp instead of 36 dp in
    // the first class.
    val avatarSize = layout.pick(if (isSelected) 44.dp else 36.dp, if (isSelected) 46.dp else 38.dp, if (isSelected) 48f.dp else 40f.dp)
    // A lambda, so the same label can be drawn twice with different modifiers.
    val label = @Composable { base: Modifier ->
        it.selvitro.ncc.design.NccText(
            text = name ?: "Autista",
            modifier = base.shadow(3.dp, CircleShape, ambientColor = Color.Black.copy(alpha = 0.1f), spotColor = Color.Black.copy(alpha = 0.1f)).background(BkColor.card, CircleShape).border(0.5.dp, BkColor.line, CircleShape).padding(horizontal = 9.dp, vertical = 4.dp),
            softWrap = false,
            maxLines = 1,
            style = nccTextStyle(size = layout.pick(12f, 13f, 13f), weight = FontWeight.SemiBold, color = BkColor.ink),
        )
    }
    // The row is laid out as hidden label, gap, avatar, gap, visible label. Equal widths on both
    // sides put the avatar at the bitmap's centre, which the 0.5/0.5 anchor pins to the driver's
    // coordinates.
    androidx.compose.foundation.layout.Row(modifier = Modifier.padding(8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // LEFT dummy for visual symmetry; RIGHT name stays visible.
        label(Modifier.alpha(0f))
        androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
        // The ring colour also tints the shadow. Selection thickens the ring from 2 dp to 3 dp and
        // the shadow from 2 dp to 8 dp.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.shadow(if (isSelected) 8.dp else 2.dp, CircleShape, ambientColor = ringColor, spotColor = ringColor).background(Color.White, CircleShape).border(if (isSelected) 3.dp else 2.dp, ringColor, CircleShape).padding(2.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Selection is carried by the heavier halo + ring above.
            it.selvitro.ncc.design.NccAvatar(name = name ?: "?", size = avatarSize)
        }
        androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
        label(Modifier)
    }
}

/**
 * Marker di arrivo: pin con etichetta "PICK-UP"/"ARRIVO" e, se presente, la riga degli orari.
 * Ambra se in ritardo, grigio se ci sono warning live, verde altrimenti.
 */
@Composable
private fun FleetArrivalPin(isPickup: Boolean, timesLine: String?, late: Boolean, liveWarns: Boolean = false) {
    val nlc = nccLayout()
    // Lateness takes precedence over live warnings, which take precedence over on-time. This is
    // the same order as EtaRow, so the marker and the card agree.
    val col = when {
        late -> BkColor.amber
        liveWarns -> BkColor.muted
        else -> BkColor.ok
    }
    val fg = when {
        late -> NccColor.amberText
        liveWarns -> BkColor.muted
        else -> NccColor.okInk
    }
    val shape = RoundedCornerShape(9.dp)
    // A lambda, so the card can be drawn once hidden and once visible with the same size.
    val content: @Composable (Modifier) -> Unit = { base ->
        Column(
            base.background(BkColor.card, shape).background(col.copy(alpha = 0.14f), shape)
                .border(1.dp, col.copy(alpha = 0.7f), shape)
                .padding(horizontal = 10.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The heading follows the current target, pickup or drop-off, not the ride's status.
            NccText(if (isPickup) "PICK-UP" else "ARRIVO", maxLines = 1, style = nccTextStyle(nlc.pick(11f, 12f, 12f), FontWeight.Bold, fg).copy(letterSpacing = 0.6.em))
            // With no times line, the card shows only the heading.
            if (timesLine != null) {
                NccText(timesLine, softWrap = false, maxLines = 1,
                    style = nccTextStyle(nlc.pick(12f, 13f, 13f), FontWeight.SemiBold, fg, mono = true))
            }
        }
    }
    // The dot size depends on the layout class, and the glyph inside it is 60% of that size.
    val pinSize = nlc.pick(26.dp, 28.dp, 30.dp)
    Column(Modifier.padding(4.dp), Arrangement.spacedBy(6.dp), Alignment.CenterHorizontally) {
        content(Modifier.alpha(0f)) // copia invisibile: bilancia la card sotto così il pin resta al centro
        // Bollino tondo con ombra, bordo bianco e fondo colorato, col glifo pin bianco al centro.
        Box(
            Modifier.shadow(3.dp, CircleShape).size(pinSize).background(Color.White, CircleShape)
                .padding(1.5.dp).background(col, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(pinSize * 0.6f),
                tint = Color.White
            )
        }
        // The visible card below the dot. Its hidden twin above has the same height, so the dot
        // stays centred.
        content(Modifier)
    }
}

// Fleet driver card: a rounded, shadowed panel that shows the driver's identity,
// close control, and, when a ride is known, its route, timing and estimated arrival.
@Composable
private fun FleetDriverCard(
    position: FleetPosition,
    nowMs: Long,
    etaMs: Long?,
    etaIsPickup: Boolean,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The layout class chooses between the wide single-row identity and the narrow stacked
    // arrangement.
    val layout = nccLayout()
    val shape = RoundedCornerShape(20.dp)
    // A null ride changes the journey section into the no-ride line in both layouts.
    val ride: FleetRide? = position.ride
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(elevation = 16.dp, shape = shape, clip = false, ambientColor = Color.Black.copy(alpha = 0.08f), spotColor = Color.Black.copy(alpha = 0.08f))
            .background(BkColor.card, shape)
            .border(1.dp, BkColor.line, shape)
            .padding(NccDims.cardPadding(layout)),
        verticalArrangement = Arrangement.spacedBy(if (layout.isRegularOrWider) 14.dp else 12.dp),
    ) {
        // The wide layout puts identity, times and close on one row, and the route and ETA in a
        // bordered box.
        if (layout.isRegularOrWider) {
            // WIDE: row 1 = identity · times · close; then a bordered box with the route and the ETA.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                DriverIdentity(position, nowMs)
                if (ride != null) {
                    // A half-dp vertical hairline that separates the identity from the times.
                    Box(
                        Modifier
                            .width(1.dp / 2f)
                            .height(36.dp)
                            .background(
                                BkColor.line
                            )
                    )
                    TimeAndStatus(ride)
                }
                // The weighted spacer pushes the close button to the far end of the row.
                Spacer(Modifier.weight(1f))
                CloseButton(onClose)
            }
            if (ride != null) {
                // Bordered journey box: route, then the ETA when known.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .border(1.dp, BkColor.line, RoundedCornerShape(NccRadius.tile))
                        .padding(horizontal = 16.dp)
                ) {
                    RouteRow(ride, Modifier.padding(vertical = 12.dp))
                    // The ETA row appears only once a route has been computed for this driver.
                    if (etaMs != null) {
                        NccSeparator()
                        EtaRow(ride, etaMs, etaIsPickup, Modifier.padding(vertical = 12.dp))
                    }
                }
            } else {
                NoRide()
            }
        } else {
            // NARROW: identity + close, then stacked journey, then ETA line.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The weight lets a long name shrink instead of pushing the close button off the
                // card.
                DriverIdentity(position, nowMs, Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                CloseButton(onClose)
            }
            if (ride != null) {
                TimeAndStatus(ride)
                NccSeparator()
                RouteRow(ride)
                if (etaMs != null) {
                    NccSeparator()
                    EtaRow(ride, etaMs, etaIsPickup)
                }
            } else {
                NoRide()
            }
        }
    }
}

// Driver avatar beside their name and last-seen label.
@Composable
private fun DriverIdentity(position: FleetPosition, nowMs: Long, modifier: Modifier = Modifier) {
    val nlc = nccLayout()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 2 dp padding inside the border leaves a gap between the ring and the avatar.
        Box(
            modifier = Modifier
                .border(2.dp, BkColor.azure, CircleShape)
                .padding(2.dp), // azure ring around the avatar
            contentAlignment = Alignment.TopStart,
        ) {
            NccAvatar(position.driverName ?: "?", size = nlc.pick(48.dp, 50.dp, 52.dp))
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            NccText(
                position.driverName ?: "Autista",
                maxLines = 1,
                style = nccFont(NccFont.Style.CardTitle, BkColor.ink),
            )
            // The timestamp is parsed again on every one-second tick. An unparseable string
            // becomes null and shows the generic live label.
            NccText(
                fleetLastSeenLabel(parseFleetUpdatedAtMs(position.updatedAt), nowMs),
                style = nccFont(NccFont.Style.Meta, BkColor.muted),
            )
        }
    }
}

@Composable
private fun TimeAndStatus(ride: FleetRide) {
    val nlc = nccLayout()
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The clock icon and the slot time appear only when the ride has a slot time.
        ride.slotTime?.let {
            Icon(NccIcons.clock, null, Modifier.size(NccFont.size(NccFont.Style.Body, nlc).dp + 4.dp), BkColor.azure)
            NccText(it, style = nccTextStyle(NccFont.size(NccFont.Style.CardTitle, nlc), FontWeight.Bold, BkColor.ink, mono = true))
        }
        // A live-status pill, when there is one, replaces the plain status pill. The status pill
        // is azure for active rides and neutral otherwise.
        NccLiveRules.pill(ride.live)?.let { spec ->
            NccPill(spec, modifier = Modifier.testTag("ncc-live-pill"))
        } ?: NccPill(ride.statusLabel, if (fleetRideActive(ride.corsaStatus)) BkChipTone.Azure else BkChipTone.Neutral)
    }
}

@Composable
private fun CloseButton(onClose: () -> Unit) {
    val nlc = nccLayout()
    // The button size follows the layout class.
    val sz = nlc.pick(34.dp, 36.dp, 38.dp)
    // Clipping before clickable keeps the press ripple inside the circle.
    Box(
        Modifier
            .size(sz)
            .clip(CircleShape)
            .background(BkColor.card, CircleShape)
            .border(1.dp, BkColor.line2, CircleShape)
            .clickable(role = Role.Button, onClickLabel = "Chiudi", onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The icon carries the same label as the click action, so accessibility services announce
        // it.
        Icon(NccIcons.xmark, "Chiudi", modifier = Modifier.size(16.dp), tint = BkColor.muted)
    }
}

@Composable
private fun RouteRow(ride: FleetRide, modifier: Modifier = Modifier) {
    val nlc = nccLayout()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed 26 dp column lines this icon up with the clock icon in EtaRow.
        Box(modifier = Modifier.width(26.dp).padding(top = 1.dp), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.DirectionsCar, contentDescription = null,
                tint = BkColor.azure,
                modifier = Modifier.size((NccFont.size(NccFont.Style.Body, nlc) + 5).dp))
        }
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Missing route ends are shown as a dash
            NccText(
                "${ride.fromLabel ?: "\u2014"} \u2192 ${ride.toLabel ?: "\u2014"}",
                maxLines = 2,
                style = nccTextStyle(NccFont.size(NccFont.Style.RowTitle, nlc) + 1, FontWeight.Bold, BkColor.ink),
            )
            // The guest line appears only for a non-empty name, and the passenger count is always
            // appended to it.
            ride.guestName?.takeIf { it.isNotEmpty() }?.let {
                NccText("$it \u00b7 ${ride.pax} pax", style = nccFont(NccFont.Style.Meta, BkColor.muted))
            }
            // The child-seat pill is added only when the ride needs one.
            if (ride.childSeat) NccChildSeatPill(modifier = Modifier.padding(top = 3.dp))
        }
    }
}

@Composable
private fun NoRide() {
    // Shown in both layouts whenever the driver has no ride.
    NccText("Nessuna corsa assegnata oggi", style = nccFont(NccFont.Style.Meta, BkColor.muted))
}

@Composable
private fun EtaRow(
    ride: FleetRide,
    etaMs: Long,
    etaIsPickup: Boolean,
    modifier: Modifier = Modifier,
) {
    val nlc = nccLayout()
    // Il ritardo si valuta solo per l'ETA al ritiro, rispetto all'orario programmato.
    val scheduledMs = if (etaIsPickup) ride.pickupToday else null
    // A drop-off gets a null schedule and so is never late.
    val late = fleetEtaLate(etaMs, scheduledMs)
    // Live warnings only soften the wording and colour, and only when the ride is not late.
    val liveWarns = NccLiveRules.warns(ride.live)
    // ambra = in ritardo, grigio = avvisi live, verde = nei tempi.
    val accent = when {
        late -> BkColor.amber
        liveWarns -> BkColor.muted
        else -> BkColor.ok
    }
    // The text colour uses the same precedence as the icon accent: late, then warnings, then on
    // time.
    val verdictColor = when {
        late -> NccColor.amberText
        liveWarns -> BkColor.muted
        else -> NccColor.okInk
    }
    // Example: a pickup scheduled 10:00 with ETA 10:02 and no warnings gives clock "Pick-up 10:00"
    // and verdict "in orario (arrivo 10:02)".
    val (clock, verdict) = fleetEtaParts(etaMs, scheduledMs, etaIsPickup, liveWarns = liveWarns)
    // The text is one step larger than the standard meta size.
    val meta = NccFont.size(NccFont.Style.Meta, nlc) + 1
    Row(
        modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Same 26 dp icon column as RouteRow, so the texts of the two rows align.
        Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) {
            Icon(NccIcons.clock, null, Modifier.size((NccFont.size(NccFont.Style.Body, nlc) + 4).dp), accent)
        }
        // ora (se presente) + verdetto.
        NccText(
            buildAnnotatedString {
                // There is a badge only for a pickup with a schedule. A drop-off shows the verdict
                // alone, without the dot separator.
                if (clock != null) {
                    withStyle(SpanStyle(color = BkColor.ink, fontWeight = FontWeight.Medium)) { append(clock) }
                    withStyle(SpanStyle(color = BkColor.faint)) { append(" · ") }
                }
                withStyle(SpanStyle(color = verdictColor, fontWeight = FontWeight.SemiBold)) { append(verdict) }
            },
            style = nccTextStyle(meta),
        )
    }
}

private fun writePositions(state: MutableState<List<FleetPosition>>, value: List<FleetPosition>) {
    state.value = value
}

private fun setCount(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setListLabel(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeLatLngs(state: MutableState<List<LatLng>>, value: List<LatLng>) {
    state.value = value
}

private fun writeLatLng(state: MutableState<LatLng?>, value: LatLng?) {
    state.value = value
}

private fun writeLongOrNull(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

/** Rifocalizza la mappa sui marker solo se nessun veicolo è selezionato
 *  e l'elenco non è vuoto.
 */
fun shouldRefitCamera(hasSelection: Boolean, isEmpty: Boolean): Boolean =
    !hasSelection && !isEmpty
