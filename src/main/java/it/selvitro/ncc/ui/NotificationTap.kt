package it.selvitro.ncc.ui

/** Where a tapped inbox notification / push should land. */
sealed interface NotificationTap {
    /** Open the default detail screen. */
    data object Detail : NotificationTap

    /** Open the pricing screen with this pre-filled search. */
    data class Pricing(val search: String) : NotificationTap

    /** Open the booking screen for this reference code. */
    data class Booking(val refCode: String) : NotificationTap
}
