package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.Dp
import it.selvitro.core.model.BookingStatus
import it.selvitro.core.model.ServiceCard
import it.selvitro.core.model.ServiceId
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPageWidth
import java.time.LocalDate

// Day page of the services-today screen: starts the day's loader effect, then picks one of
// three page bodies (services, error, or placeholder).
@Composable
private fun DayPage(
    date: LocalDate,
    today: LocalDate,
    services: List<ServiceCard>?,
    error: String?,
    hero: ServiceCard?,
    heroCover: String?,
    nowMs: Long,
    bottomInset: Dp,
    loader: suspend (date: LocalDate, force: Boolean) -> Unit,
    onOpenRide: (ServiceCard) -> Unit
) {
    // Loads the day without forcing a refresh whenever the day key changes.
    LaunchedEffect(dayKey(date)) { loader(date, false) }

    when {
        // A loaded list takes precedence, so any error is not shown while services are present.
        // Only this branch offers pull-to-refresh, and it forces a reload.
        services != null -> NccPage(
            pullToRefresh = { loader(date, true) },
            width = NccPageWidth.Page,
            contentPadding = PaddingValues(bottom = bottomInset)
        ) {
            dayContent(
                services = services,
                date = date,
                today = today,
                hero = hero,
                heroCover = heroCover,
                nowMs = nowMs,
                onOpenRide = onOpenRide
            )
        }
        error != null -> NccPage(
            width = NccPageWidth.Page,
            contentPadding = PaddingValues(bottom = bottomInset)
        ) {
            // The error page has no pull-to-refresh; the loader and date go to this item instead.
            item { dayPageItem(error, loader, date) }
        }
        // Loading placeholder: dimmed placeholder rows.
        else -> NccPage(
            width = NccPageWidth.Page,
            contentPadding = PaddingValues(bottom = bottomInset),
            modifier = Modifier.alpha(0.4f)
        ) {
            // Hero, cover and click handler are null, so placeholder rows show no hero and cannot
            // be opened.
            dayContent(PLACEHOLDER, date, today, null, null, nowMs, null)
        }
    }
}

/**
 * Built once at file level, so every recomposition reuses the same two cards, each with its own
 * id.
 */
private val PLACEHOLDER = listOf(
    ServiceCard(ServiceId("ph1"), "--:--", "--:--", "…", "…", BookingStatus.Booked),
    ServiceCard(ServiceId("ph2"), "--:--", "--:--", "…", "…", BookingStatus.Booked)
)
