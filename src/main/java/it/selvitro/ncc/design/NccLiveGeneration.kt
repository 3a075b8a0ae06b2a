package it.selvitro.ncc.design

/**
 * Generation counter for detecting stale results. Capture [begin]'s return before
 * starting work and treat its result as current only if [isCurrent] is still true
 * afterwards; beginning a newer generation invalidates older ones.
 */
class NccLiveGeneration {
    /**
     * Zero is never returned by begin, since it increments before returning.
     */
    private var current = 0L

    fun begin(): Long {
        current += 1
        return current
    }

    /**
     * Only the latest begin result matches; any earlier one compares false.
     */
    fun isCurrent(generation: Long): Boolean = generation == current
}
