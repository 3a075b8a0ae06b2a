package it.selvitro.core.maps

import com.google.android.gms.maps.model.LatLng

/** Turn-by-turn instruction together with the point where its step ends. */
data class RouteInstruction(val instruction: String?, val end: LatLng)
