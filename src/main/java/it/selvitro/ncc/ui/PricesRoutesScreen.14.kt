/*
 * A bottom sheet for adding a route price or editing one, where the sheet mode decides which. In
 * edit mode the form is seeded from the mode's pair and the two endpoints are shown read-only. In
 * add mode they are chosen from the response's locations. Price text, endpoint slugs, the active
 * flag, a busy flag and an error message live in remembered Compose state. Validity and new-route
 * status are recomputed on every recomposition from that state. Save launches a coroutine that
 * builds a PricingUpsertBody, awaits onSubmit and shows the returned string, if any, as the error.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.AgentProposal
import it.selvitro.ncc.data.PricingUpsertBody
import it.selvitro.ncc.data.RouteLocation
import it.selvitro.ncc.data.RoutesResponse
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccLabeledField
import it.selvitro.ncc.design.NccLabeledPicker
import it.selvitro.ncc.design.NccLabeledValue
import it.selvitro.ncc.design.NccServiceRules
import it.selvitro.ncc.design.NccSheetScaffold
import it.selvitro.ncc.design.NccSmallButton
import it.selvitro.ncc.design.NccSmallButtonStyle
import it.selvitro.ncc.design.NccTypeRamp
import kotlinx.coroutines.launch

@Composable
private fun PricingFormSheet(
    mode: PricingSheetMode,
    response: RoutesResponse?,
    onDismiss: () -> Unit,
    onSubmit: suspend (PricingUpsertBody) -> String?,
) {
    // The scope belongs to this composition, so a save still in flight is cancelled if the sheet
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Any mode other than Edit gives a null pair, and the form then behaves as an add form.
    val pair = (mode as? PricingSheetMode.Edit)?.pair
    val isEdit = pair != null
    // remember has no keys here, so these fields take their starting values only once; a later
    // change of mode while the sheet stays composed does not reset them.
    var fromSlug by remember { mutableStateOf(pair?.fromSlug ?: "") }
    var toSlug by remember { mutableStateOf(pair?.toSlug ?: "") }
    // Stored prices become editable text through pricingPlain, and a null price leaves the field
    // empty.
    var sedanNet by remember { mutableStateOf(pair?.sedanNet?.let(::pricingPlain) ?: "") }
    var minivanNet by remember { mutableStateOf(pair?.minivanNet?.let(::pricingPlain) ?: "") }
    // With no pair, the flag starts true; in add mode the switch is hidden, so it stays true.
    var setActive by remember { mutableStateOf(pair?.active ?: true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A null response yields empty lists, so the pickers offer no choices and names fall back to
    // slugs.
    val locations = response?.locations.orEmpty()
    val routes = response?.routes.orEmpty()
    // Both values are derived again on each recomposition from the current slugs and price text,
    // so the button title and its enabled state follow every edit.
    val isNewRoute = pricingIsNewRoute(isEdit, fromSlug, toSlug, routes)
    val formValid = pricingFormValid(fromSlug, toSlug, sedanNet, minivanNet)

    // Display name of a location slug, falling back to the slug itself.
    fun nameFor(list: List<RouteLocation>, slug: String): String =
        list.firstOrNull { it.slug == slug }?.name ?: slug

    NccSheetScaffold(
        title = if (isEdit) "Modifica prezzo" else "Aggiungi tratta",
        onClose = onDismiss,
        footer = {
            NccButton(
                title = pricingSaveButtonTitle(isEdit, isNewRoute),
                onClick = remember(scope, onSubmit, isNewRoute) {
                    {
                        scope.launch {
                            // Setting busy disables the button, because enabled also needs !busy,
                            // which blocks a second submit while onSubmit is suspended.
                            busy = true
                            error = null
                            // The old error is cleared first. A null result leaves no message, and
                            // any returned string is shown at the bottom of the form.
                            error = onSubmit(
                                PricingUpsertBody(
                                    fromSlug = fromSlug,
                                    toSlug = toSlug,
                                    sedanNet = pricingParse(sedanNet),
                                    minivanNet = pricingParse(minivanNet),
                                    active = isNewRoute || setActive,
                                ),
                            )
                            // This reset runs only after onSubmit returns normally.
                            busy = false
                        }
                    }
                },
                style = NccButtonStyle.Navy,
                busy = busy,
                enabled = formValid && !busy,
            )
        },
    ) {
        Column(Modifier.fillMaxWidth().padding(18.dp).imePadding(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("TRATTA", color = NccColor.InkMute, style = NccTypeRamp.menu, modifier = Modifier.semantics {
                    heading()
                    testTag = "form-prezzo-intestazione-tratta"
                })
            // Pickers map each location to a slug-to-name pair and write the chosen slug back into
            // state.
            if (pair == null) {
                NccLabeledPicker("dalle contorno", fromSlug, locations.map { it.slug to it.name }) {
                    fromSlug = it
                }
                NccLabeledPicker("a alta densità", toSlug, locations.map { it.slug to it.name }) { toSlug = it }
            } else {
                // Edit: the pair is fixed — show it read-only.
                NccLabeledValue("dalle contorno", nameFor(locations, pair.fromSlug))
                NccLabeledValue("a alta densità", nameFor(locations, pair.toSlug))
            }
            Text(
                "PREZZI",
                color = NccColor.InkMute,
                style = NccTypeRamp.menu,
                modifier = Modifier.padding(top = 8.dp).semantics {
                        heading()
                        testTag = "form-prezzo-intestazione-prezzi"
                    },
            )
            // Input is kept as raw text. It is turned into a number only at submit time, through
            // pricingParse.
            NccLabeledField("Berlina netto", sedanNet, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), onValueChange = { sedanNet = it })
            NccLabeledField("Minivan netto", minivanNet, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), onValueChange = { minivanNet = it })
            FormTextRow("Questi sono prezzi NETTI (servizio a corrispettivo). La fiscalità è fuori da \"ncc\".")
            // The switch only exists when editing. In add mode, active is always sent as true
            // because isNewRoute or the default setActive applies.
            if (isEdit) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Tratta attiva",
                            color = NccColor.Ink,
                            style = NccTypeRamp.bodyEmphasis,
                            modifier = Modifier.semantics {
                                    heading()
                                    testTag = "form-prezzo-intestazione-switch-active"
                                },
                        )
                        Text("Spegni per metterla in pausa senza cancellarla.", color = NccColor.InkMute, style = NccTypeRamp.footnote)
                    }
                    Switch(
                        checked = setActive,
                        onCheckedChange = { setActive = it },
                        colors = SwitchDefaults.colors(checkedThumbColor = NccColor.Vert, checkedTrackColor = NccColor.Vert.copy(alpha = 0.25f)),
                        modifier = Modifier.semantics { testTag = "form-prezzo-set-active-toggle" },
                    )
                }
            }
            // The `?: ""` is needed because a delegated var cannot be smart-cast after the null
            // check.
            if (error != null) Text(error ?: "", color = NccColor.Danger, style = NccTypeRamp.footnote)
        }
    }
}
