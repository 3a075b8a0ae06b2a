package it.selvitro.ncc.push

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Route pendente da push/deep link, consumata dalla home. */
object NccRouter {
    private val _route = MutableStateFlow<PendingRoute?>(null)
    val route: StateFlow<PendingRoute?> = _route.asStateFlow()

    /**
     * Null is ignored, so a pending route is cleared only by consume(); a later non-null value
     * overwrites an unconsumed one.
     */
    fun setRoute(value: PendingRoute?) { if (value != null) _route.value = value }
    fun consume() { _route.value = null }

    // Chiavi extra Intent.
    const val EXTRA_ROUTE = "it.selvitro.ncc.route"
    const val EXTRA_ROUTE_ARG = "it.selvitro.ncc.routeArg"
    const val PRICING_PREFIX = "pricing:"
    const val ROUTE_SERVICE_REF = "serviceRef"
    const val ROUTE_OPEN_REQUESTS = "openRequests"
    const val ROUTE_MARKET = "market"
    const val ROUTE_PRICING = "pricing"
    const val ROUTE_NOTIFICATIONS = "notifications"

    /** URL push → destinazione; fallback URL vuoto + category MARKET_*.
     * Il refCode ha priorita' sull'URL: "pricing:<key>" → tab Listini filtrato; altro refCode →
     * dettaglio corsa per ref pubblico. */
    fun routeFor(url: String?, category: String?, refCode: String? = null, targetSlug: String? = null): PendingRoute {
        val ref = refCode?.trim().orEmpty()
        // A ref starting with "pricing:" is checked before the generic ref case; otherwise it
        // would open a ride detail for "pricing:<key>". Example: "pricing:milano-linate" gives
        // pricing with "milano linate".
        if (ref.startsWith(PRICING_PREFIX)) {
            return PendingRoute(ROUTE_PRICING, searchText(ref.removePrefix(PRICING_PREFIX)))
        }
        if (ref.isNotEmpty()) return PendingRoute(ROUTE_SERVICE_REF, ref)
        // Substring checks run in order, so an URL containing both "market" and "requests" routes
        // to market.
        val u = (url ?: "").lowercase()
        return when {
            "market" in u -> PendingRoute(ROUTE_MARKET)
            "requests" in u -> PendingRoute(ROUTE_OPEN_REQUESTS)
            // L'URL puo' portare un listino (targetSlug) → apri il tab Listini filtrato.
            "pricing" in u -> PendingRoute(ROUTE_PRICING, searchText(targetSlug))
            // The MARKET_ category fallback applies only when the URL is absent or empty; any
            // other unmatched URL goes to notifications.
            u.isEmpty() && category?.startsWith("MARKET_") == true -> PendingRoute(ROUTE_MARKET)
            else -> PendingRoute(ROUTE_NOTIFICATIONS)   // catch-all target mancante
        }
    }

    /** Route dagli extra di lancio, solo se almeno uno e' presente. */
    fun routeForLaunchExtras(url: String?, category: String?, refCode: String?, targetSlug: String?): PendingRoute? {
        // Returns null when every extra is null or blank, so a plain launch sets no route instead
        // of falling through to notifications.
        if (url.isNullOrBlank() && category.isNullOrBlank() && refCode.isNullOrBlank() && targetSlug.isNullOrBlank()) return null
        return routeFor(url, category, refCode, targetSlug)
    }

    /** Slug deep-link → testo di ricerca del tab Listini (trim + trattini→spazi), o null se assente/vuoto. */
    private fun searchText(slug: String?): String? = slug?.trim()?.takeIf { it.isNotEmpty() }?.replace("-", " ")
}
