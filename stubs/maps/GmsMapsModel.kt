// Stand-in for Google Play services Maps (com.google.android.gms.maps.*), which no registry here
// serves: the plain model types the app builds and reads. No map is rendered.
package com.google.android.gms.maps.model

/**
 * Keeps latitude and longitude exactly as given, unlike the Maps SDK's LatLng, which clamps
 * latitude to ±90 and wraps longitude into ±180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    val center: LatLng
        get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()
        fun include(point: LatLng): Builder = apply { points += point }
        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "no included points" }
            return LatLngBounds(
                LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
                LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }),
            )
        }
    }

    companion object {
        fun builder(): Builder = Builder()
    }
}

data class CameraPosition(val target: LatLng, val zoom: Float) {
    companion object {
        fun fromLatLngZoom(target: LatLng, zoom: Float): CameraPosition = CameraPosition(target, zoom)
    }
}

class BitmapDescriptor internal constructor(val hue: Float)

object BitmapDescriptorFactory {
    const val HUE_ORANGE = 30f
    const val HUE_BLUE = 240f
    fun defaultMarker(hue: Float): BitmapDescriptor = BitmapDescriptor(hue)
}

open class PatternItem
class Dash(val length: Float) : PatternItem()
class Gap(val length: Float) : PatternItem()

open class Cap
class RoundCap : Cap()

object JointType {
    const val ROUND = 2
}

class MapStyleOptions(val json: String)
