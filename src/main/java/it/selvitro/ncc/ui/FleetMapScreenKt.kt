/*
 * Draws the body of a fleet map screen and shows exactly one of three states: a retry message
 * before the first load, an empty-fleet message, or a Google map with driver markers. The map can
 * also show the selected driver's route polyline and a pickup or dropoff marker. Overlays for the
 * route ETA and the selected driver's info card sit above the map. All changing data arrives as
 * MutableState holders owned by the caller, and tapping a marker writes back into
 * selectedDriverId. A small helper converts the layout gutter to dp and provides it through
 * LocalGutter.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.Polyline
import it.selvitro.ncc.data.FleetPosition
import it.selvitro.ncc.design.nccLayout
import kotlin.math.max

/**
 * Children of the Box are drawn in order, so the ETA badge and the info card are placed over
 * whichever state the when block shows. Both overlays anchor at BottomCenter, and the card is
 * drawn last, so it sits on top of the badge.
 */
@Suppress("detekt.LongMethod", "detekt.LongParameterList")
@Composable
private fun fleetMapContent(
    contentPadding: PaddingValues,
    positions: MutableState<List<FleetPosition>>,
    hasLoadedOnce: MutableState<Boolean>,
    driverCount: MutableState<Int?>,
    cameraPositionState: CameraPositionState,
    fitPaddingPx: Int,
    position: FleetPosition?,
    selectedDriverId: MutableState<String?>,
    density: Density,
    route: MutableState<List<LatLng>>,
    routeTarget: MutableState<LatLng?>,
    routeTargetIsPickup: MutableState<Boolean>,
    etaMs: MutableState<Long?>,
    nowMs: MutableState<Long>,
    modifier: Modifier = Modifier,
) {
    // Only the bottom inset of contentPadding is passed to appMaps, so the top and side insets are
    // not applied here.
    Box(
        modifier = modifier
            .fillMaxSize()
            .appMaps(
                contentPadding = PaddingValues(bottom = contentPadding.calculateBottomPadding()),
                clip = RectangleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The branches are checked in order. Before the first load the list is also empty, so
        // testing hasLoadedOnce first keeps the retry text from being replaced by a "no drivers"
        // message.
        when {
            // Shown until the first successful fetch.
            !hasLoadedOnce.value -> {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = "Posizioni flotta non disponibili",
                        style = Sheet.Heading.style,
                        color = Sheet.Heading.color,
                    )
                    Text(
                        text = "Nuovo tentativo automatico…",
                        style = Sheet.Callout.style,
                        color = Sheet.Copy.color,
                    )
                }
            }
            positions.value.isEmpty() -> {
                // The empty message depends on the known driver count.
                val count = driverCount.value
                Text(
                    text = when {
                        // A count of 0 means no drivers are registered, and a positive count such
                        // as 3 means none are in the field. A null count or a negative count falls
                        // through to the generic "no shared position" text.
                        count == 0 -> "Nessun autista registrato"
                        count != null && count > 0 -> "Nessun autista sul campo in questo momento"
                        else -> "Nessun autista con posizione condivisa al momento"
                    },
                    style = Sheet.Callout.style,
                    color = Sheet.Copy.color,
                    modifier = Modifier.padding(16.dp),
                )
            }
            else -> {
                // The remember call has no keys, so the style is built once while this branch
                // stays in composition. It is rebuilt if the list empties and then fills again.
                val fleetMapProperties = remember {
                    MapProperties(mapStyleOptions = it.selvitro.core.maps.appMapStyleOptions())
                }
                GoogleMap(
                    modifier = Modifier.fillMaxSize(),
                    cameraPositionState = cameraPositionState,
                    uiSettings = APP_MAP_UI_SETTINGS,
                    properties = fleetMapProperties,
                ) {
                    // The index is ignored. Drivers with a null position are skipped, because the
                    // labelled return acts as a continue.
                    positions.value.forEachIndexed { _, p ->
                        val pos = p.position
                        if (pos == null) return@forEachIndexed
                        // Keying by userId keeps each marker's composition state tied to its
                        // driver when the list is reordered, instead of tying it to the list
                        // position.
                        key(p.userId) {
                            FleetDriverMarker(
                                position = pos,
                                name = p.fullName,
                                recordedAt = p.recordedAt,
                                isSelected = p.userId == selectedDriverId.value,
                                onClick = { selectedDriverId.value = p.userId },
                            )
                        }
                    }
                    // Route polyline for the selected driver.
                    if (route.value.size >= 2) {
                        Polyline(
                            points = route.value,
                            width = with(density) { 5.dp.toPx() },
                            color = CtaYellow.copy(alpha = 0.85f),
                            geodesic = true,
                        )
                    }
                    // Route target marker (pickup or dropoff).
                    val tgt = routeTarget.value
                    if (tgt != null) {
                        // rememberMarkerState uses its argument only as the initial position. The
                        // SideEffect pushes the latest target on every successful recomposition,
                        // so the marker follows changes to routeTarget.
                        val tgtState = com.google.maps.android.compose.rememberMarkerState(position = tgt)
                        SideEffect { tgtState.position = tgt }
                        // The anchor (0.5, 1) places the bottom centre of the pin on the target
                        // point.
                        Marker(
                            state = tgtState,
                            visible = true,
                            zIndex = 0.5f,
                            title = if (routeTargetIsPickup.value) "Pickup" else "Dropoff",
                            snippet = null,
                            anchor = Offset(0.5f, 1f),
                            icon = BitmapDescriptorFactory.defaultMarker(
                                // Pickup: orange hue; dropoff: blue hue.
                                if (routeTargetIsPickup.value) BitmapDescriptorFactory.HUE_ORANGE
                                else BitmapDescriptorFactory.HUE_BLUE,
                            ),
                        )
                    }
                }
            }
        }

        // ETA badge, shown only while a route is drawn.
        val etaVal = etaMs.value
        // This uses the same two-point rule as the polyline, so the badge appears only alongside a
        // drawn route that has a target.
        if (etaVal != null && routeTarget.value != null && route.value.size >= 2) {
            // Integer division floors the value to whole minutes, and the result is clamped to at
            // least 1. For example, 30 000 ms gives 0, which becomes 1; 150 000 ms gives 2.
            val etaMins = max(1L, etaVal / 60000L)
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 12.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Panel)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The Box has no content, so its size comes only from the 3 dp padding on each
                // side. That makes it a 6 dp yellow dot.
                Box(Modifier.clip(CircleShape).background(CtaYellow).padding(3.dp))
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "ETA $etaMins min",
                    style = App.Badge.style,
                    color = App.Badge.color,
                )
            }
        }

        // Info card for the selected driver: name, driver id and age of the last fix.
        if (position != null) {
            // The card is shown whenever a position is passed in, regardless of which state the
            // when block chose.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .appControlCard(RoundedCornerShape(16.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = position.fullName ?: "Autista",
                    style = Sheet.Heading.style.copy(fontSize = 14.sp),
                    color = Sheet.Heading.color,
                )
                Text(
                    text = position.driverId,
                    style = Sheet.Callout.style,
                    color = Sheet.Copy.color,
                )
                // Without a recorded time, the card shows only the name and the driver id, with no
                // age row.
                val recordedAt = position.recordedAt
                if (recordedAt != null) {
                    // The nowMs ticker keeps the age up to date.
                    @Suppress("MagicNumber")
                    val ageMs = nowMs.value - (recordedAt.epochSeconds * 1000L)
                    // recordedAt is in seconds and nowMs is in milliseconds, so the seconds are
                    // scaled by 1000. For example, nowMs 1 000 060 000 and 1 000 000 s give an age
                    // of 60 000 ms. That age is then classified into one of three freshness
                    // levels.
                    val freshness = ageFreshness(ageMs)
                    // The when expression is exhaustive over the three levels. The same level also
                    // picks the word shown next to the age, so the colour and the word always
                    // match.
                    val ageChipColor = when (freshness) {
                        AgeFreshness.GREEN -> StatusGreen
                        AgeFreshness.AMBER -> StatusAmber
                        AgeFreshness.RED -> StatusRed
                    }
                    // The age text is formatted from recordedAt itself, not from the ageMs
                    // computed above.
                    val ageText = geoFormatAge(recordedAt)
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            text = ageText,
                            style = Sheet.MicroBadge.style,
                            color = ageChipColor,
                        )
                        // Freshness also as a word, not only as a colour.
                        Text(
                            text = when (freshness) {
                                AgeFreshness.GREEN -> "fresco"
                                AgeFreshness.AMBER -> "rallentato"
                                AgeFreshness.RED -> "fermo"
                            },
                            style = Sheet.MicroBadge.style,
                            color = ageChipColor,
                        )
                    }
                }
            }
        }
    }
}

// Converts the layout gutter to dp and provides it through LocalGutter.
@Composable
private fun CompositionLocalGutter(content: @Composable () -> Unit) {
    // The gutter and scale both come from the app's layout measures.
    val metrics = nccLayout().measures
    // The gutter value times scalePx is treated as pixels and then converted to dp with the
    // current density. For example, a gutter of 8 with scalePx 2 gives 16 px, which is 8 dp at
    // density 2.
    val gutterDp = with(LocalDensity.current) { (metrics.gutter.value * metrics.scalePx).toDp() }
    // Only composables inside content can read this value from LocalGutter.
    CompositionLocalProvider(LocalGutter provides gutterDp) {
        content()
    }
}
