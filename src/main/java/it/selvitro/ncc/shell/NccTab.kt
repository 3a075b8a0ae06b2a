/*
 * Defines the bottom-bar tabs, each with a display title, a filled icon and an optional root
 * route, and maps any route back to the tab that owns it, so detail screens resolve to the tab of
 * their list.
 */
package it.selvitro.ncc.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

enum class NccTab(val title: String) {
    Oggi("Oggi"),
    Richieste("Richieste"),
    Servizi("Servizi"),
    Messaggi("Messaggi"),
    Profilo("Profilo");

    val icon: ImageVector
        get() = when (this) {
            Oggi -> Icons.Filled.Home
            Richieste -> Icons.Filled.Inbox
            Servizi -> Icons.Filled.CalendarMonth
            Messaggi -> Icons.Filled.ChatBubble
            Profilo -> Icons.Filled.Person
        }

    val rootRoute: NccRoute?
        get() = when (this) {
            // Oggi has no root route of its own, so callers receive null for it.
            Oggi -> null
            Richieste -> NccRoute.OpenRequests
            Servizi -> NccRoute.TodayServices
            Messaggi -> NccRoute.Chat
            Profilo -> NccRoute.Profile
        }

    companion object {
        /**
         * Detail routes match with is, so any instance maps to its list's tab; any route not
         * listed falls back to Oggi.
         */
        fun owner(route: NccRoute): NccTab = when (route) {
            NccRoute.OpenRequests, is NccRoute.PackageDetail -> Richieste
            NccRoute.TodayServices, NccRoute.MonthCalendar, NccRoute.Planning,
            is NccRoute.RideDetail, is NccRoute.RideDetailByRef -> Servizi
            NccRoute.Chat -> Messaggi
            NccRoute.Profile -> Profilo
            else -> Oggi
        }
    }
}
