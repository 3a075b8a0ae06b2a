package it.selvitro.ncc.ui

/** The pairs to create and how many were skipped. */
data class BatchPlan(
    val newPairs: List<BatchDirectedPair>,
    val skipped: Int,
)
