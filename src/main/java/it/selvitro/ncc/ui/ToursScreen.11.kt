package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccTextField
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle

// This part of the ToursScreen file holds the body of the price sheet: the tour
// title and departure, the berlina and minivan price fields with their gross hints,
// the notice that the saved price is live and the error notice, if any.
@Composable
private fun ColumnScope.priceSheetBody(
  target: TourPriceTarget,
  options: KeyboardOptions,
  berlinaState: MutableState<String>,
  minivanState: MutableState<String>,
  errorState: MutableState<String?>,
) {
  // These delegate to the caller's states, so every edit writes back there and the caller reads
  // the current text when saving.
  var berlinaText by berlinaState
  var minivanText by minivanState
  // Read-only here; only the caller sets or clears the error.
  val error by errorState

  Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
    NccText(
      target.tour.title,
      style = nccTextStyle(fontSize = 18f, fontWeight = FontWeight.Bold, color = BkColor.azure),
    )
    NccText(
      target.departure.label,
      style = nccTextStyle(fontSize = 14f, fontWeight = FontWeight.Medium, color = BkColor.muted),
    )
  }

  // Both columns take weight 1f, so the berlina and minivan fields split the row width equally.
  Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      NccTextField(
        label = "Netto Berlina (€)",
        value = berlinaText,
        onValueChange = {
          berlinaText = it
        },
        placeholder = "Es. 200",
        leadingIcon = NccIcons.Eurosign,
        tint = BkColor.ok,
        keyboardOptions = options,
      )
      // Gross price preview: net plus 20%.
      pricingParse(berlinaText)?.let { GrossHint("Cliente Berlina: ${pricingEur(it * 1.2)}") }
    }
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      NccTextField(
        label = "Netto Minivan (€)",
        value = minivanText,
        onValueChange = {
          minivanText = it
        },
        placeholder = "Es. 260",
        leadingIcon = NccIcons.Eurosign,
        tint = BkColor.ok,
        keyboardOptions = options,
      )
      // Same 20% markup as the berlina hint, e.g. a net of 260 previews 312. The hint is omitted
      // whenever pricingParse returns null, so text it cannot read shows no gross line instead of
      // a wrong one.
      pricingParse(minivanText)?.let { GrossHint("Minivan: ${pricingEur(it * 1.2)}") }
    }
  }

  // Always shown, whatever the field contents or error state.
  NccNotice(
    tone = NccNoticeTone.Ok,
    icon = Icons.Filled.Verified,
    message = "Il prezzo salvato è già live sul sito: nessuna approvazione, il tour è già a catalogo.",
  )

  // The danger notice renders only while an error message is set.
  error?.let {
    NccNotice(
      tone = NccNoticeTone.Danger,
      icon = Icons.Filled.Warning,
      message = it,
    )
  }
}
