package it.selvitro.ncc.push

/** Route deep-link pendente. [arg]: slug listino per kind="pricing" o ref per kind="serviceRef",
 * null altrove. */
data class PendingRoute(val kind: String, val arg: String? = null)
