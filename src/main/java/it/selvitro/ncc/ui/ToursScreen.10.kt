package it.selvitro.ncc.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccPriceChip
import it.selvitro.ncc.design.NccSheetScaffold
import it.selvitro.ncc.design.nccLayout
import kotlinx.coroutines.launch

/**
 * Price chip for a departure: shows the net price, or the "da prezzare"
 * placeholder when there is no net price yet.
 */
@Composable
private fun TourPriceChip(
    label: String,
    net: Double?,
) {
    // A null net price shows the "da prezzare" text instead of an amount.
    NccPriceChip(
        label,
        net?.pricingEur(),
        emptyText = "da prezzare",
        tappable = true,
        compact = nccLayout() == NccLayoutClass.Compact,
    )
}

/**
 * Sheet for pricing a departure with sedan and minivan net prices. The submit
 * button stays disabled while the form is invalid or a save is running.
 */
@Composable
private fun TourPriceSheet(
    target: TourPriceTarget,
    onDismiss: () -> Unit,
    onSubmit: suspend (sedan: Double?, minivan: Double?) -> String?,
) {
    // The save coroutine lives in this sheet's composition scope.
    val scope = rememberCoroutineScope()
    val departure = target.departure
    // Fields start from the saved net prices, or blank when a price is missing.
    var sedan by remember { mutableStateOf(departure.sedanNet?.pricingPlain() ?: "") }
    var minivan by remember { mutableStateOf(departure.minivanNet?.pricingPlain() ?: "") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Validity is recomputed from the current text on every recomposition. The departure's active
    // flag is passed through to the check.
    val canSubmit = tourPriceFormValid(
        sedanNet = sedan,
        minivanNet = minivan,
        wasActive = departure.active,
    )
    val keyboard = KeyboardOptions(keyboardType = KeyboardType.Decimal)

    NccSheetScaffold(
        title = "Prezza partenza",
        onClose = onDismiss,
        footer = {
            NccButton(
                text = "Salva e pubblica",
                onClick = {
                    scope.launch {
                        busy = true
                        // Both fields are trimmed before parsing. onSubmit returns an error
                        // message or null, so a successful save also clears any earlier error.
                        error = onSubmit(sedan.trim().pricingNumber(), minivan.trim().pricingNumber())
                        busy = false
                    }
                },
                style = NccButtonStyle.Navy,
                loading = busy,
                enabled = canSubmit && !busy,
            )
        },
        content = {
            tourPriceSheetColumn(target, keyboard, sedan, minivan, error, { sedan = it }, { minivan = it })
        },
    )
}
