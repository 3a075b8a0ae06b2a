package it.selvitro.core.model

/**
 * A single live signal derived from a [RideLive] snapshot. One pill per ride,
 * chosen by a fixed priority (see [RideLivePills.pill]).
 */
sealed interface RideLivePill {
    /** No-show terminal. The most severe. */
    data object NoShow : RideLivePill

    /** Ride closed. Terminal, so it never shows live-staleness. */
    data object Completed : RideLivePill

    /** Driver quiet past the phase deadline; value = phase that stalled. */
    data class Stale(val phase: String) : RideLivePill

    /** Ride is overdue; value = the current phase. */
    data class Overdue(val phase: String) : RideLivePill

    /** Derived lateness; value = whole minutes late. */
    data class Late(val minutes: Int) : RideLivePill

    /** Live progress: passenger on board. */
    data object Onboard : RideLivePill

    /** Live progress: driver arrived; value = Europe/Rome HH:mm, or null if unknown. */
    data class OnLocation(val since: String?) : RideLivePill

    /** Live progress: driver on the way. */
    data object OnTheWay : RideLivePill
}
