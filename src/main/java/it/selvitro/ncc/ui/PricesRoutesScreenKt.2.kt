package it.selvitro.ncc.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.RouteRow
import it.selvitro.ncc.design.NccCheckState
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccCheckboxMark
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccPickerField
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.NccTextField
import it.selvitro.ncc.design.nccTextStyle

/** Net-to-gross factor applied to the netto prices. */
private const val PRICING_GROSS_FACTOR = 1.2

@Composable
private fun ColumnScope.PricingFormSheetContent(
    editing: RouteRow?,
    isNewPair: Boolean,
    orig: MutableState<String>,
    locations: List<RouteLocation>,
    dest: MutableState<String>,
    numberOnly: KeyboardOptions,
    bVal: MutableState<String>,
    mVal: MutableState<String>,
    bothWays: MutableState<Boolean>,
    creating: Boolean,
    createError: MutableState<String?>,
) {
    // An existing row keeps its endpoints fixed, so they are shown as a title instead of pickers.
    if (editing != null) {
        NccText(
            "${editing.fromName} → ${editing.toName}",
            style = nccTextStyle(
                size = 18f,
                weight = androidx.compose.ui.text.font.FontWeight.Bold,
                color = BkColor.azure,
            ),
        )
    } else {
        // An empty key means no origin is chosen yet, so the prompt is shown instead of a location
        // name.
        NccPickerField(
            label = "Da",
            value = if (orig.value.isEmpty()) "Scegli origine" else nameFor(locations, orig.value),
        ) { close ->
            locations.forEach { location ->
                NccText(
                    location.name,
                    modifier = Modifier.clickable {
                        // Storing the key, not the name, keeps the choice stable; the sheet closes
                        // right after, so one tap selects.
                        orig.value = location.key
                        close()
                    },
                )
            }
        }
        // Destination choices leave out the currently chosen origin, so a route cannot be picked
        // with the same place at both ends from this list.
        NccPickerField(
            label = "A",
            value = if (dest.value.isEmpty()) "Scegli destinazione" else nameFor(locations, dest.value),
        ) { close ->
            locations.filterNot { it.key == orig.value }.forEach { location ->
                NccText(
                    location.name,
                    modifier = Modifier.clickable {
                        dest.value = location.key
                        close()
                    },
                )
            }
        }
    }
    // Netto inputs; the gross derived ×1.2 is shown beneath each field once it parses.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            NccTextField(
                label = "Netto Berlina (€)",
                value = bVal.value,
                onValueChange = { bVal.value = it },
                placeholder = "Es. 120",
                icon = NccIcons.eurosign,
                iconTint = BkColor.ok,
                keyboardOptions = numberOnly,
            )
            // The gross hint appears only while the field parses to a number; an empty or
            // unparsable entry shows nothing. For example, netto 120 gives 120 × 1.2 = 144 for the
            // client.
            pricingParse(bVal.value)?.let {
                GrossHint("Cliente Berlina: ${pricingEur(it * PRICING_GROSS_FACTOR)}")
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            NccTextField(
                label = "Netto Minivan (€)",
                value = mVal.value,
                onValueChange = { mVal.value = it },
                placeholder = "Es. 150",
                icon = NccIcons.eurosign,
                iconTint = BkColor.ok,
                keyboardOptions = numberOnly,
            )
            // Same rule as the sedan field: netto 150 shows 150 × 1.2 = 180, and no hint while the
            // text does not parse.
            pricingParse(mVal.value)?.let {
                GrossHint("Minivan: ${pricingEur(it * PRICING_GROSS_FACTOR)}")
            }
        }
    }
    // "Also return" checkbox row; tapping anywhere on the row toggles it.
    Row(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .clickable(role = Role.Checkbox) { bothWays.value = !bothWays.value }
            .semantics { selected = bothWays.value }
            .testTag("pricing-also-return"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mark only mirrors bothWays; the enclosing row owns the toggle and the selected state
        // exposed to accessibility.
        NccCheckboxMark(if (bothWays.value) NccCheckState.On else NccCheckState.Off)
        NccText(
            pricingAlsoReturnTitle(creating),
            style = nccTextStyle(
                size = 15f,
                weight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                color = BkColor.ink,
            ),
        )
    }
    // Only routes missing from the catalogue get the approval warning.
    if (isNewPair) {
        NccNotice(
            tone = NccNoticeTone.Amber,
            icon = NccIcons.clock,
            body = "Tratta non in catalogo: verrà inviata in approvazione prima di andare live.",
        )
    }
    // A non-null error is shown as a danger notice; null hides it.
    createError.value?.let {
        NccNotice(tone = NccNoticeTone.Danger, icon = Icons.Filled.Warning, body = it)
    }
}
