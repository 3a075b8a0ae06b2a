package it.selvitro.ncc.push

import it.selvitro.ncc.shell.NccRoute

/** Route pendente (string-based) → route concreta della shell (tipizzata). */
fun PendingRoute.toNccRoute(): NccRoute = when (kind) {
    // notifications e route sconosciute → fallback notifiche.
    NccRouter.ROUTE_MARKET -> NccRoute.Market
    NccRouter.ROUTE_OPEN_REQUESTS -> NccRoute.OpenRequests
    // arg may be null here, meaning the pricing tab opens without a filter.
    NccRouter.ROUTE_PRICING -> NccRoute.PricesRoutes(arg)
    // A serviceRef with a null or blank arg cannot open a ride detail, so it falls back to
    // notifications.
    NccRouter.ROUTE_SERVICE_REF -> arg?.takeIf { it.isNotBlank() }
        ?.let { NccRoute.RideDetailByRef(it) } ?: NccRoute.Notifications
    else -> NccRoute.Notifications
}
