package it.selvitro.ncc.ui

import java.time.ZoneId

// Second copy of NCC_ROME_ZONE, kept out of the build: the public one in ServicesTodayScreen.kt
// is the one the other screens read.

/**
 * A fixed zone keeps day boundaries independent of the device's time zone.
 */
private val NCC_ROME_ZONE: ZoneId = ZoneId.of("Europe/Rome")
