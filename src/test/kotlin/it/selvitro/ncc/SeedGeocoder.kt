package it.selvitro.ncc

import android.location.Address
import android.location.Geocoder
import java.io.File
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.backend.BackendState

/**
 * The device's geocoder on the host (README, Start): a name resolves to the places of the backend
 * stand-in's seed that it names (the stops of the seeded flights and trains, with their coordinates),
 * no more; any other name finds nothing.
 */
@Implements(Geocoder::class)
class SeedGeocoder {
    @Implementation
    protected fun getFromLocationName(name: String, max: Int): List<Address> =
        places.filter { name.contains(it.name, ignoreCase = true) }.take(max)
            .map { Address(Locale.ITALY).apply { featureName = it.name; latitude = it.lat; longitude = it.lng } }

    @Implementation(minSdk = 33)
    protected fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) =
        listener.onGeocode(getFromLocationName(name, max).toMutableList())

    companion object {
        private val places by lazy {
            val seed = File(System.getProperty("ncc.backend.seed") ?: "stubs/backend/seed.json")
            BackendState.load(seed.readText()).trips.flatMap { it.stops }.distinctBy { it.name }
        }

        @JvmStatic
        @Implementation
        fun isPresent() = true
    }
}
