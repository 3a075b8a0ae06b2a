/*
 * Declares three constant icon kinds, each carrying nothing beyond its name and ordinal.
 */
package it.selvitro.ncc.ui

enum class BookingMetaIcon {
    Luggage,
    Flight,
    Train,
}
