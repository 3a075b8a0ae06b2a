// Stand-in for Google Maps Compose (com.google.maps.android.compose), which no registry here serves:
// the map is a renderer, so GoogleMap draws a plain surface and composes its markers' content there.
package com.google.maps.android.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.Cap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.RoundCap

enum class MapType { NORMAL }

data class MapProperties(
    val mapType: MapType = MapType.NORMAL,
    val mapStyleOptions: MapStyleOptions? = null,
    val isMyLocationEnabled: Boolean = false,
)

data class MapUiSettings(
    val compassEnabled: Boolean = true,
    val mapToolbarEnabled: Boolean = true,
    val myLocationButtonEnabled: Boolean = true,
    val rotationGesturesEnabled: Boolean = true,
    val scrollGesturesEnabled: Boolean = true,
    val scrollGesturesEnabledDuringRotateOrZoom: Boolean = true,
    val tiltGesturesEnabled: Boolean = true,
    val zoomControlsEnabled: Boolean = true,
    val zoomGesturesEnabled: Boolean = true,
)

class CameraPositionState(position: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)) {
    var position by mutableStateOf(position)
    fun move(update: CameraUpdate) {
        position = update.position
    }

    companion object {
        /** Keeps the camera's target and zoom across recreation. */
        val Saver: Saver<CameraPositionState, List<Double>> = Saver(
            save = { listOf(it.position.target.latitude, it.position.target.longitude, it.position.zoom.toDouble()) },
            restore = { CameraPositionState(CameraPosition(LatLng(it[0], it[1]), it[2].toFloat())) },
        )
    }
}

/**
 * Uses plain remember, so the camera is lost on recreation; the Maps Compose version saves it with
 * CameraPositionState.Saver.
 */
@Composable
fun rememberCameraPositionState(): CameraPositionState = remember { CameraPositionState() }

class MarkerState(position: LatLng) {
    var position by mutableStateOf(position)
}

@Composable
fun rememberMarkerState(key: String? = null, position: LatLng = LatLng(0.0, 0.0)): MarkerState =
    remember(key) { MarkerState(position) }

@Composable
fun GoogleMap(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState = rememberCameraPositionState(),
    properties: MapProperties = MapProperties(),
    uiSettings: MapUiSettings = MapUiSettings(),
    onMapLoaded: () -> Unit = {},
    contentPadding: PaddingValues = PaddingValues(),
    content: @Composable () -> Unit = {},
) {
    // Fires once on first composition with nothing loaded; the real map calls onMapLoaded only
    // once the map has finished loading.
    LaunchedEffect(Unit) { onMapLoaded() }
    Box(modifier.background(Color(0xFFE8ECEF))) {
        Column(Modifier.padding(contentPadding)) { content() }
    }
}

@Composable
fun Marker(
    state: MarkerState,
    visible: Boolean = true,
    zIndex: Float = 0f,
    title: String? = null,
    snippet: String? = null,
    anchor: Offset = Offset(0.5f, 1f),
    icon: BitmapDescriptor? = null,
) {
    // Shows the title as plain text and nothing when there is no title, while the real Marker
    // draws a pin with the title in an info window.
    if (visible && title != null) BasicText(title)
}

@Composable
fun MarkerComposable(
    vararg keys: Any,
    state: MarkerState,
    anchor: Offset = Offset(0.5f, 1f),
    onClick: (MarkerState) -> Boolean = { false },
    content: @Composable () -> Unit,
) {
    Box(Modifier.clickable { onClick(state) }) { content() }
}

/**
 * Draws nothing, while the Maps Compose Polyline draws the line.
 */
@Composable
fun Polyline(
    points: List<LatLng>,
    color: Color = Color.Black,
    width: Float = 10f,
    jointType: Int = 0,
    startCap: Cap = RoundCap(),
    endCap: Cap = RoundCap(),
    pattern: List<PatternItem>? = null,
    geodesic: Boolean = false,
) {
}
