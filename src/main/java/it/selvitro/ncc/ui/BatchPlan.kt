package it.selvitro.ncc.ui

/** The pairs to create and how many were skipped. */
data class BatchPlan(
    val newPairs: List<BatchDirectedPair>,
    val skipped: Int,
)

/** One directed route of the plan, from one location slug to another. */
data class BatchDirectedPair(val from: String, val to: String)
