/*
 * Shows a bottom sheet where the owner reports a delay for a service, either by picking a quick
 * chip or by typing minutes. LateMinutes.resolve combines the chip value and the typed text into
 * one value, or null. The send button runs the suspend onSend in a coroutine tied to this
 * composition. When it succeeds, `sent` switches the sheet to a confirmation view with a Close
 * button. A 409 server error calls onRefused instead, and any other failure is shown as inline
 * text.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.model.ServiceCard
import it.selvitro.ncc.R
import it.selvitro.ncc.data.NccApiException
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccFilterChip
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccSheetScaffold
import it.selvitro.ncc.design.NccTextField
import it.selvitro.ncc.design.nccTextStyle
import it.selvitro.ncc.logic.LateMinutes

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * "Sono in ritardo": chip rapidi + input libero 5–120, invio tramite onSend, poi
 * conferma + "Chiudi". HTTP 409 → onRefused.
 */
@Composable
fun OwnerLateSheet(
  service: ServiceCard,
  onSend: suspend (minutes: Int) -> Unit,
  onSent: (minutes: Int) -> Unit,
  onRefused: () -> Unit,
  onDismiss: () -> Unit,
) {
  // Sopravvive alla rotazione insieme al foglio (niente input/stato persi).
  var minutes by rememberSaveable { mutableStateOf(10) }
  // Holds only the digits the user typed; while it is non-empty, no chip is shown as selected.
  var custom by rememberSaveable { mutableStateOf("") }
  // Stays null while the form is shown; once a send succeeds it holds the confirmed minutes and
  // switches the whole sheet to the confirmation view.
  var sent by rememberSaveable { mutableStateOf<Int?>(null) }
  // Uses plain remember, so the loading flag and the error message are reset when the sheet is
  // recreated, unlike the saveable values above.
  var sending by remember { mutableStateOf(false) }
  var error by remember { mutableStateOf<String?>(null) }
  val scope = rememberCoroutineScope()
  // Recomputed on every recomposition; null disables Invia and, once something is typed, shows the
  // range hint.
  val resolved = LateMinutes.resolve(minutes, custom)

  NccSheetScaffold(
    title = stringResource(R.string.ncc_late_title),
    onDismiss = onDismiss,
    primary = if (sent == null) {
      {
        NccButton(
          title = "Invia",
          style = NccButtonStyle.Navy,
          isLoading = sending,
          enabled = resolved != null,
          onClick = {
            if (resolved != null && !sending) {
              // The !sending check stops repeated taps from launching a second send while one is
              // in flight.
              sending = true
              error = null
              scope.launch {
                try {
                  // sent is set only after onSend returns, so a thrown error leaves the form and
                  // its input in place.
                  onSend(resolved)
                  sent = resolved
                  onSent(resolved)
                } catch (e: CancellationException) {
                  // On the JVM this is the same type as coroutine cancellation, so rethrowing
                  // keeps a cancelled scope from being shown as a network error.
                  throw e
                } catch (e: NccApiException.Server) {
                  // 409 → onRefused, altrimenti mostro il messaggio del server.
                  if (e.code == 409) onRefused() else error = e.message
                } catch (e: Exception) {
                  // Fallback text for exceptions that carry no message.
                  error = e.message ?: "Errore di rete."
                } finally {
                  // Clears the loading state on every path, including a 409 and cancellation.
                  sending = false
                }
              }
            }
          },
          testTag = "ncc-late-send",
        )
      }
    } else {
      {
        NccButton(title = "Chiudi", style = NccButtonStyle.Navy, onClick = onDismiss)
      }
    },
  ) {
    // Sottotitolo: "Corsa delle HH:MM · Guest".
    val sub = listOfNotNull(
      service.slotTime?.takeIf { it.isNotEmpty() }?.let { "Corsa delle $it" },
      service.guestName?.takeIf { it.isNotEmpty() },
    ).joinToString(" · ")
    // Empty when both slotTime and guestName are null or empty; for example, slotTime "18:30" with
    // no guest gives "Corsa delle 18:30".
    if (sub.isNotEmpty()) {
      Text(
        text = sub,
        style = nccTextStyle(14f, color = BkColor.muted),
      )
    }
    if (sent == null) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Tapping a chip clears custom, so the chip value becomes the one that resolve uses.
        LateMinutes.CHIPS.forEach { n ->
          NccFilterChip(
            label = "+$n",
            selected = minutes == n && custom.isEmpty(),
            onClick = { minutes = n; custom = "" },
            modifier = Modifier.weight(1f),
            testTag = "ncc-late-chip-$n",
          )
        }
      }
      // The input keeps only digits, at most three, so typing "1a25" stores "125"; resolve
      // enforces the 5–120 range.
      NccTextField(
        label = "Altri minuti (5–120)",
        value = custom,
        onValueChange = { v -> custom = v.filter { it.isDigit() }.take(3) },
        placeholder = "es. 25",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        testTag = "ncc-late-minutes",
      )
      // The hint appears only after the user has typed something, not for an empty field.
      if (custom.isNotBlank() && resolved == null) {
        Text(
          text = "Da 5 a 120 minuti.",
          style = nccTextStyle(13f, FontWeight.SemiBold, color = BkColor.danger),
        )
      }
      // Errore dell'invio.
      error?.let {
        Text(
          text = it,
          style = nccTextStyle(13f, FontWeight.SemiBold, color = BkColor.danger),
        )
      }
    } else {
      Text(
        text = stringResource(R.string.ncc_late_sent),
        style = nccTextStyle(15f, FontWeight.SemiBold, color = BkColor.ok),
      )
      // sent is non-null in this branch, so the pill always shows the confirmed minutes.
      NccPill("In ritardo ~${sent} min", BkChipTone.Amber, icon = NccIcons.clock)
    }
  }
}
