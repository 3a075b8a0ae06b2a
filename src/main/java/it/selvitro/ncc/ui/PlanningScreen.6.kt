package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AirportShuttle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.PlanningLane

@Composable
private fun LaneThumb(lane: PlanningLane) {
    // Coil carica l'immagine della corsia. In caso di errore → icona fallback.
    val thumbShape = RoundedCornerShape(6.dp)
    // Keyed on the URL so a new image gets a fresh attempt; a failure for one URL never hides the
    // next.
    var failed by remember(lane.imageUrl) { mutableStateOf(false) }
    // Clipping keeps the cropped image inside the rounded corners.
    Box(
        Modifier
            .size(40.dp, 28.dp)
            .clip(thumbShape)
            .background(BkColor.fieldBg, thumbShape),
        contentAlignment = Alignment.Center
    ) {
        // Once loading fails, the state change recomposes into the fallback icon below, so a
        // broken URL shows the lane icon, like a null one.
        if (lane.imageUrl != null && !failed) {
            AsyncImage(
                model = lane.imageUrl,
                contentDescription = null,
                onError = { failed = true },
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Icon(laneIcon(lane), null, Modifier.size(15.dp), tint = BkColor.faint)
        }
    }
}

/**
 * Branch order matters: a lane with no vehicle stays ghost-coloured even when its status is
 * maintenance.
 */
private fun laneAccent(lane: PlanningLane): Color = when {
    lane.vehicleId == null  -> BkColor.faint.copy(alpha = 0.5f)   // ghost
    lane.status == "maintenance" -> BkColor.amber                  // maint
    else -> BkColor.azure
}

/**
 * Same precedence as laneAccent: no vehicle, then maintenance, then vehicle type; any other type
 * falls back to a car.
 */
private fun laneIcon(lane: PlanningLane): ImageVector = when {
    lane.vehicleId == null       -> Icons.Outlined.Inbox
    lane.status == "maintenance" -> Icons.Filled.Build
    lane.vehicleType == "minivan"  -> Icons.Filled.AirportShuttle
    lane.vehicleType == "minibus"  -> Icons.Filled.DirectionsBus
    else -> Icons.Filled.DirectionsCar
}
