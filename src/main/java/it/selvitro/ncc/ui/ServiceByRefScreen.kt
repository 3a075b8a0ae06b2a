/*
 * Resolves a booking reference code into a service and then gives the whole screen to
 * ServiceDetailScreen. Until then it shows one page item: a spinner, an error with retry, or a
 * not-found message. Three state holders keyed on refCode carry the result. load fills them from
 * NccApi.bookingByRef, and the body picks its branch from them on each recomposition.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.NccApiException
import it.selvitro.ncc.data.bookingByRef
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle

@Composable
fun ServiceByRefScreen(
    api: NccApi,
    refCode: String,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
) {
    StatusBarIcons(dark = false)

    // Keyed on refCode, so a different reference starts with no booking, loading set and no error,
    // instead of keeping the previous booking.
    val resolved = remember(refCode) { mutableStateOf<ServiceCard?>(null) }
    // Starts true so the first frame shows the spinner rather than the not-found message.
    val loading = remember(refCode) { mutableStateOf(true) }
    val errorText = remember(refCode) { mutableStateOf<String?>(null) }

    // Once a booking is resolved it is not fetched again; a missing booking leaves the not-found state.
    suspend fun load() {
        if (resolved.value != null) return
        loading.value = true
        errorText.value = null
        try {
            resolved.value = api.bookingByRef(refCode)
        } catch (_: NccApiException.NotFound) {
            resolved.value = null
        } catch (e: Exception) {
            // Any other failure shows its message, or a fixed fallback when the exception has
            // none.
            errorText.value = e.message ?: "Errore di caricamento."
        }
        // Reached after success, not-found and caught errors alike, so the spinner always clears
        // in those cases.
        loading.value = false
    }

    // Runs again only when refCode changes, and the early return in load stops a resolved booking
    // from being fetched again.
    LaunchedEffect(refCode) { load() }

    val service = resolved.value
    if (service != null) {
        // Keying on service.id gives the detail screen its own remembered state for each booking,
        // so a different id starts it fresh.
        key(service.id) {
            ServiceDetailScreen(
                service = service,
                api = api,
                contentPadding = contentPadding,
                onBack = onBack,
            )
        }
    } else {
        val cfg = LocalConfiguration.current
        // The state box is at least 60% of the screen height, so an 800 dp screen gives 480 dp,
        // which keeps the centered content near mid-screen.
        val stateHeight = (cfg.screenHeightDp * 0.6f).dp

        NccPage(
            header = { NccPushHeader("Prenotazione", onBack, kicker = "Servizi") },
            contentPadding = contentPadding,
        ) {
            item(key = "state") {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = stateHeight),
                    contentAlignment = Alignment.Center,
                ) {
                    // Branch order sets precedence: loading wins over an error, and the empty
                    // state shows only when neither is set.
                    when {
                        loading.value -> Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(26.dp),
                                color = BkColor.Azure,
                                strokeWidth = 2.5.dp,
                            )
                            NccText(
                                refCode,
                                style = nccTextStyle(12.5f, FontWeight.SemiBold, BkColor.Faint, true),
                            )
                        }
                        // Retry runs load again, which clears the error and brings the spinner
                        // back.
                        errorText.value != null -> NccErrorState(
                            title = "Impossibile caricare",
                            message = errorText.value.orEmpty(),
                            onRetry = { load() },
                        )
                        else -> NccEmptyState(
                            icon = Icons.Outlined.FolderOff,
                            title = "Prenotazione non trovata",
                            message = "Potrebbe non essere ancora confermata.",
                            modifier = Modifier.testTag("service-by-ref-not-found"),
                        )
                    }
                }
            }
        }
    }
}
