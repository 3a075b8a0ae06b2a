/*
 * Enumerates four expiry states: None, Ok, Soon and Expired.
 */
package it.selvitro.ncc.ui

enum class VehicleExpiryState {
    None,
    Ok,
    Soon,
    Expired,
}
