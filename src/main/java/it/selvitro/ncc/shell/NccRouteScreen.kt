/*
 * Picks the Compose screen for the current navigation route and wires each screen's callbacks back
 * into the NccNavigator, so a tap becomes a new route or a pop. The api and the content padding
 * are passed to almost every screen. NccHomeStore state is shared by the home, open-requests and
 * today-services screens. The navigator's per-tab stacks are read during composition to derive
 * flags such as whether a screen is on top or should greet the user. The HomeTileKind.route
 * extension turns a home tile into a route for the home screen's tile callback.
 */
package it.selvitro.ncc.shell

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.selvitro.core.chat.ChatClient
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.AuthStore
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.ui.AccountingScreen
import it.selvitro.ncc.ui.AddServiceScreen
import it.selvitro.ncc.ui.BatchPricingScreen
import it.selvitro.ncc.ui.BookingsScreen
import it.selvitro.ncc.ui.CalendarScreen
import it.selvitro.ncc.ui.ClientsScreen
import it.selvitro.ncc.ui.DashboardScreen
import it.selvitro.ncc.ui.DriverConsuntivoScreen
import it.selvitro.ncc.ui.FleetMapScreen
import it.selvitro.ncc.ui.HomeScreen
import it.selvitro.ncc.ui.HomeTileKind
import it.selvitro.ncc.ui.InsightsScreen
import it.selvitro.ncc.ui.MarketScreen
import it.selvitro.ncc.ui.NotificationDetailScreen
import it.selvitro.ncc.ui.NotificationsScreen
import it.selvitro.ncc.ui.PlanningScreen
import it.selvitro.ncc.ui.PricesRoutesScreen
import it.selvitro.ncc.ui.ProfileScreen
import it.selvitro.ncc.ui.PublicProfileScreen
import it.selvitro.ncc.ui.RegionsScreen
import it.selvitro.ncc.ui.RequestDetailScreen
import it.selvitro.ncc.ui.RequestsScreen
import it.selvitro.ncc.ui.ReviewsScreen
import it.selvitro.ncc.ui.ServiceByRefScreen
import it.selvitro.ncc.ui.ServiceDetailScreen
import it.selvitro.ncc.ui.ServicesTodayScreen
import it.selvitro.ncc.ui.SettingsScreen
import it.selvitro.ncc.ui.SuppliersScreen
import it.selvitro.ncc.ui.ToursScreen
import it.selvitro.ncc.ui.chat.NccChatScreen

/**
 * The route → screen router. It cases over every [NccRoute] and renders the
 * matching screen, with `back` calling [NccNavigator.back]; a `null` route
 * shows the home screen.
 */
@Composable
internal fun NccRouteScreen(
    route: NccRoute?,
    navigator: NccNavigator,
    homeStore: NccHomeStore,
    api: NccApi,
    auth: AuthStore,
    contentPadding: PaddingValues,
) {
    // One back lambda is built per composition and handed to every screen that takes onBack, so
    // each one pops through the same navigator call.
    val back: () -> Unit = { navigator.back() }

    // The when is used as a statement, so each branch only emits UI. Every route instance is built
    // inside callbacks, so nothing navigates during composition.
    when (route) {
        // No route: the home screen.
        null -> HomeScreen(
            api = api,
            homeStore = homeStore,
            padding = contentPadding,
            onShowNotifications = { navigator.show(NccRoute.Notifications) },
            onShowProfile = { navigator.show(NccRoute.Profile) },
            onShowRide = { navigator.show(NccRoute.RideDetail(it)) },
            onShowTile = { navigator.show(it.route()) },
            showGreeting = navigator.stack(NccTab.Oggi).isEmpty(),
        )
        // isOnTop is true only while the Servizi tab's stack is empty. coverUrl passes the home
        // store's function itself, so the screen looks covers up through it rather than getting a
        // fixed value.
        NccRoute.TodayServices -> ServicesTodayScreen(
            api = api,
            onOpenCalendar = { navigator.show(NccRoute.MonthCalendar) },
            onOpenRide = { navigator.show(NccRoute.RideDetail(it)) },
            coverUrl = homeStore::coverUrl,
            isOnTop = navigator.stack(NccTab.Servizi).isEmpty(),
            contentPadding = contentPadding,
        )
        // The rows come from homeStore.requests, and onUpdated writes back through
        // homeStore.updateOpenRequests. The list shown here and the home store therefore share one
        // state.
        NccRoute.OpenRequests -> RequestsScreen(
            api = api,
            onShowDetail = { navigator.show(NccRoute.PackageDetail(it)) },
            onUpdated = homeStore::updateOpenRequests,
            rows = homeStore.requests,
            padding = contentPadding,
        )
        // The driver callback gives an id and a name separately. These go into the same
        // DriverConsuntivo route that the profile screen builds from an object's id and name.
        NccRoute.FullDashboard -> DashboardScreen(
            api = api,
            onBack = back,
            onOpenDriver = { id, name -> navigator.show(NccRoute.DriverConsuntivo(id, name)) },
            onOpenReviews = { navigator.show(NccRoute.Reviews) },
            contentPadding = contentPadding,
        )
        // The detail routes carry their payload (service, refCode, pkg), and it is passed straight
        // to the screen. RideDetailByRef loads by reference code instead of taking a service
        // object.
        NccRoute.Insights -> InsightsScreen(api = api, onBack = back, contentPadding = contentPadding)
        is NccRoute.RideDetail -> ServiceDetailScreen(route.service, api, onBack = back, contentPadding = contentPadding)
        is NccRoute.RideDetailByRef -> ServiceByRefScreen(api, route.refCode, onBack = back, contentPadding = contentPadding)
        is NccRoute.PackageDetail -> RequestDetailScreen(route.pkg, api, onBack = back, contentPadding = contentPadding)
        // This screen and NotificationDetail open routes with navigator.push. Every other screen
        // in this router uses navigator.show.
        NccRoute.Notifications -> NotificationsScreen(
            api = api,
            onBack = back,
            onOpenBooking = { navigator.push(NccRoute.RideDetailByRef(it)) },
            onOpenDetail = { navigator.push(NccRoute.NotificationDetail(it)) },
            onOpenPricing = { navigator.push(NccRoute.PricesRoutes(it)) },
            contentPadding = contentPadding,
        )
        is NccRoute.NotificationDetail -> NotificationDetailScreen(
            item = route.item,
            onBack = back,
            onOpenBooking = { navigator.push(NccRoute.RideDetailByRef(it)) },
            onOpenPricing = { navigator.push(NccRoute.PricesRoutes(it)) },
            contentPadding = contentPadding,
        )
        // Tapping a ride opens the same RideDetail route used by the home, today, calendar and
        // accounting screens.
        NccRoute.Bookings -> BookingsScreen(
            api = api,
            onBack = back,
            onShowRide = { navigator.show(NccRoute.RideDetail(it)) },
            padding = contentPadding,
        )
        // Profile is the entry point to the public profile, settings, regions, suppliers, clients
        // and the per-driver consuntivo routes.
        NccRoute.Profile -> ProfileScreen(
            api = api,
            auth = auth,
            onOpenPublicProfile = { navigator.show(NccRoute.PublicProfile) },
            onOpenSettings = { navigator.show(NccRoute.Settings) },
            onOpenRegions = { navigator.show(NccRoute.Regions) },
            onOpenSuppliers = { navigator.show(NccRoute.Suppliers) },
            onOpenClients = { navigator.show(NccRoute.Clients) },
            onOpenDriverConsuntivo = { navigator.show(NccRoute.DriverConsuntivo(it.id, it.name)) },
            contentPadding = contentPadding,
        )
        // The calendar is reached from the today-services screen's onOpenCalendar. A ride tapped
        // here is shown as a RideDetail.
        NccRoute.MonthCalendar -> CalendarScreen(
            api = api,
            onBack = back,
            onOpenRide = { navigator.show(NccRoute.RideDetail(it)) },
            contentPadding = contentPadding,

        )
        // This route is also produced by the FleetMap home tile through HomeTileKind.route.
        NccRoute.FleetMap -> FleetMapScreen(api = api, onBack = back, contentPadding = contentPadding)
        is NccRoute.PricesRoutes -> PricesRoutesScreen(
            api = api,
            onBack = back,
            onOpenBatch = { navigator.show(NccRoute.BatchPricing) },
            initialSearch = route.initialSearch.orEmpty(),
            contentPadding = contentPadding,
            isOnTop = navigator.stack(navigator.selected).lastOrNull()?.route == route,
        )
        // A null initialSearch becomes an empty string. isOnTop compares the last entry of the
        // selected tab's stack with this route using ==. After BatchPricing is shown on top, the
        // last entry is BatchPricing, so isOnTop is false. An empty stack gives null, which is
        // also false.
        NccRoute.Accounting -> AccountingScreen(
            api = api,
            onBack = back,
            onShowRide = { navigator.show(NccRoute.RideDetail(it)) },
            contentPadding = contentPadding,
        )
        NccRoute.Market -> MarketScreen(api = api, onBack = back, contentPadding = contentPadding)
        // The chat branch has several steps, so it runs as a block instead of a single call.
        NccRoute.Chat -> {
            // The status bar icons are set each time this branch composes.
            StatusBarIcons(dark = false)
            // remember has no keys, so one ChatClient lives as long as this branch stays composed.
            // Its function references are bound to the api instance present when it was first
            // created.
            val chat = remember { ChatClient(api::chatThreads, api::chatMessages, api::chatSend) }
            // Active only while the Messaggi tab is selected and on its root.
            val threadRoot = navigator.selected == NccTab.Messaggi && navigator.stack(NccTab.Messaggi).isEmpty()
            // The screen gets active=true only when both conditions hold. For example, if Messaggi
            // is selected but has a pushed route, active is false.
            NccChatScreen(client = chat, active = threadRoot, padding = contentPadding)
        }
        // Planning, Tours, Insights and the other plain screens receive only the api, back and
        // padding.
        NccRoute.Planning -> PlanningScreen(api = api, onBack = back, contentPadding = contentPadding)
        NccRoute.Tours -> ToursScreen(api = api, onBack = back, contentPadding = contentPadding)
        is NccRoute.DriverConsuntivo -> DriverConsuntivoScreen(
            api = api,
            driverId = route.driverId,
            driverName = route.driverName,
            onBack = back,
            contentPadding = contentPadding,
        )
        NccRoute.Settings -> SettingsScreen(api = api, onBack = back, contentPadding = contentPadding)
        NccRoute.Suppliers -> SuppliersScreen(api = api, onBack = back, contentPadding = contentPadding)
        NccRoute.Clients -> ClientsScreen(api = api, onBack = back, contentPadding = contentPadding)
        NccRoute.Reviews -> ReviewsScreen(api = api, onBack = back, contentPadding = contentPadding)
        NccRoute.Regions -> RegionsScreen(api = api, onBack = back, contentPadding = contentPadding)
        // Reviews can be opened from here and from the full dashboard, and both use the same
        // Reviews route.
        NccRoute.PublicProfile -> PublicProfileScreen(
            api = api,
            onBack = back,
            onOpenReviews = { navigator.show(NccRoute.Reviews) },
            contentPadding = contentPadding,
        )
        // BatchPricing is opened only from the prices screen's onOpenBatch callback.
        NccRoute.BatchPricing -> BatchPricingScreen(api = api, onBack = back, contentPadding = contentPadding)

        // The arguments are named, so their order here does not affect which parameter gets which
        // value.
        NccRoute.AddService -> AddServiceScreen(api = api, contentPadding = contentPadding, onBack = back)
    }
}

/**
 * Maps each home tile kind to its route, and the home screen's onShowTile passes the result to
 * navigator.show.
 */
fun HomeTileKind.route(): NccRoute = when (this) {
    HomeTileKind.AddService -> NccRoute.AddService
    HomeTileKind.Planning -> NccRoute.Planning
    HomeTileKind.FullDashboard -> NccRoute.FullDashboard
    // PricesRoutes is built with no arguments. Notifications instead pass a search string into it.
    HomeTileKind.PricesRoutes -> NccRoute.PricesRoutes()
    HomeTileKind.FleetMap -> NccRoute.FleetMap
    HomeTileKind.Bookings -> NccRoute.Bookings
    HomeTileKind.Tours -> NccRoute.Tours
    HomeTileKind.Insights -> NccRoute.Insights
    HomeTileKind.Accounting -> NccRoute.Accounting
    HomeTileKind.Market -> NccRoute.Market
}
