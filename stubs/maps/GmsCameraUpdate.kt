// Stand-in for Google Play services Maps' camera updates (com.google.android.gms.maps): a camera
// update is the target position it moves to.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max

class CameraUpdate internal constructor(val position: CameraPosition)

object CameraUpdateFactory {
    /** Centres on the bounds, zoomed so their larger span (degrees) fits a world of 360°. */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate {
        val span = max(abs(bounds.northeast.latitude - bounds.southwest.latitude), abs(bounds.northeast.longitude - bounds.southwest.longitude))
        val zoom = if (span <= 0.0) 15f else (ln(360.0 / span) / ln(2.0)).toFloat().coerceIn(2f, 18f)
        return CameraUpdate(CameraPosition(bounds.center, zoom))
    }
}
