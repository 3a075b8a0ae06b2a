package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.google.maps.android.compose.GoogleMap
import it.selvitro.core.design.BkColor
import it.selvitro.core.maps.BK_INTERACTIVE_MAP_UI_SETTINGS
import it.selvitro.core.maps.bkStaticMapProperties
import it.selvitro.core.maps.fitCamera
import it.selvitro.ncc.data.FleetPosition
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.nccLayout

// Body of the fleet map screen: a spinner while nothing has loaded, an empty state when
// there are no positions, otherwise the map with an optional driver card.
@Composable
private fun fleetMapContent(contentPadding: PaddingValues, positions: MutableState<List<FleetPosition>>, loaded: MutableState<Boolean>, teamCount: MutableState<Int?>, cameraState: com.google.maps.android.compose.CameraPositionState, fitPadding: Int, position: FleetPosition?, selectedId: MutableState<String?>, density: Density, isFollowing: MutableState<Boolean>, isSheetOpen: MutableState<Boolean>, busy: MutableState<Boolean>, etaSeconds: MutableState<Long?>, etaMinutes: MutableState<Long>, modifier: Modifier) {
    val nlc = nccLayout()
    val hasPositions = positions.value.isNotEmpty()
    // The spinner shows only before the first load with nothing to draw. Once any position exists,
    // the map shows even if loaded is still false.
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
        // The bottom inset padding keeps the empty state centred in the area above the inset, not
        // behind it.
        Box(
            modifier = modifier
                .padding(horizontal = NccDims.gutter(nlc))
                .padding(bottom = contentPadding.calculateBottomPadding()),
            contentAlignment = Alignment.Center,
        ) {
            NccEmptyState(
                icon = Icons.Filled.LocationOff,
                head = "Le posizioni arrivano con l'app autista — in arrivo",
                sub  = fleetTeamCountMessage(teamCount.value),
            )
        }
    } else {
        // Map
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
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
                            // fitPadding passes straight to fitCamera as an Int.
                            fitCamera(cameraState, positions.value.map {
                                com.google.android.gms.maps.model.LatLng(it.lat, it.lng)
                            }, fitPadding)
                        }
                    }
                },
            ) {
                // Overlays are drawn as map content, so they move with the camera rather than with
                // the screen.
                fleetMapOverlayContent(density, position, nlc, isFollowing, isSheetOpen, busy, etaSeconds, positions, selectedId)
            }

            // Driver card — overlays the bottom of the map
            if (position != null) {
                // Dismissing clears selectedId, which removes this card. The bottom padding stacks
                // the inset and a layout step, e.g. a 48dp inset plus 20dp gives 68dp. On the
                // first layout the 10000.dp width cap is effectively no limit.
                FleetDriverCard(
                    position   = position,
                    etaMinutes  = etaMinutes.value,
                    etaSeconds  = etaSeconds.value,
                    isBusy      = busy.value,
                    onDismiss  = remember { { selectedId.value = null } },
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
