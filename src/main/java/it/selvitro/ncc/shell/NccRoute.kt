/*
 * Names each destination the shell navigates to, as plain objects for fixed screens and as data
 * classes for screens that need input. Routes compare by value, so two routes with equal fields
 * count as the same destination.
 */
package it.selvitro.ncc.shell

import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.DispatchPackage
import it.selvitro.ncc.data.NotificationCard

/** Every screen the shell can show; the tab bar's roots and the pushed details alike. */
sealed interface NccRoute {
    data object TodayServices : NccRoute
    data object OpenRequests : NccRoute
    data object FullDashboard : NccRoute
    data object Insights : NccRoute
    data object Notifications : NccRoute
    data object Bookings : NccRoute
    data object Profile : NccRoute
    data object MonthCalendar : NccRoute
    data object FleetMap : NccRoute
    data object Accounting : NccRoute
    data object Market : NccRoute
    data object Chat : NccRoute
    data object Planning : NccRoute
    data object Tours : NccRoute
    data object Settings : NccRoute
    data object Suppliers : NccRoute
    data object Clients : NccRoute
    data object Reviews : NccRoute
    data object Regions : NccRoute
    data object PublicProfile : NccRoute
    data object BatchPricing : NccRoute
    data object AddService : NccRoute
    /**
     * Carries a service card the caller already holds, so the detail can open without another
     * lookup.
     */
    data class RideDetail(val service: ServiceCard) : NccRoute
    /**
     * Only the reference code is known here, for example from a notification, so the ride still
     * has to be found by it.
     */
    data class RideDetailByRef(val refCode: String) : NccRoute
    data class PackageDetail(val pkg: DispatchPackage) : NccRoute
    data class NotificationDetail(val item: NotificationCard) : NccRoute
    /**
     * A null search opens the price list with no search applied.
     */
    data class PricesRoutes(val initialSearch: String? = null) : NccRoute
    /**
     * The driver's name comes with the id, so the screen can title itself before loading anything.
     */
    data class DriverConsuntivo(val driverId: String, val driverName: String) : NccRoute
}
