package it.selvitro.ncc.ui

import androidx.compose.runtime.mutableStateOf
import it.selvitro.ncc.data.DispatchResponse

/**
 * Holds the last Requests page: [needsSkeleton] is true until the first
 * response has been stored. Loads are generation-tagged so a stale page
 * cannot overwrite a newer result when loads overlap.
 */
class RequestsCache {
    private val responseState = mutableStateOf<DispatchResponse?>(null)
    /**
     * Only ever increases; a caller holding an older value then fails isCurrent.
     */
    private var generation = 0L

    var response: DispatchResponse?
        get() = responseState.value
        private set(value) { responseState.value = value }

    val needsSkeleton: Boolean get() = response == null

    /**
     * Each call invalidates every earlier token: after begin() returns 1 then 2, store(1, …)
     * returns false.
     */
    fun begin(): Long { generation += 1; return generation }

    fun isCurrent(generation: Long): Boolean = generation == this.generation

    /** Stores the fetched page only when [generation] is still the latest. */
    fun store(generation: Long, response: DispatchResponse): Boolean {
        if (!isCurrent(generation)) return false
        // Writes through responseState, so Compose readers of response and needsSkeleton
        // recompose.
        this.response = response
        return true
    }
}
