/*
 * Compose screen that loads batch pricing data once, lets the user choose services, localities,
 * buy and sell periods and a destinations flag, and derives a plan from those choices on each
 * recomposition. The plan drives a footer whose action opens a preview sheet, and applying from
 * that sheet runs through applyBatchPricing with the current selections. Selections use
 * rememberSaveable and survive recreation, while loaded data, errors, preview visibility and the
 * apply flag use plain remember and start over. Helpers never own this state: they receive values
 * plus setter lambdas and write back through them.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.BatchPricingData
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPushHeader

/**
 * Applicazione a gruppi del listino (pagina dedicata): la configurazione produce un piano,
 * che si rivede in un'anteprima prima di applicarlo.
 */
@Composable
fun BatchPricingScreen(
    api: NccApi,
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(),
) {
    StatusBarIcons(dark = true)

    // Not saveable, so after recreation data is null again and the LaunchedEffect reload fills it.
    var data by remember { mutableStateOf<BatchPricingData?>(null) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Sets of ids stored as immutable sets: each change assigns a new set through the setter,
    // which is what triggers recomposition.
    var serviceIds by rememberSaveable { mutableStateOf(setOf<String>()) }
    var localityIds by rememberSaveable { mutableStateOf(setOf<String>()) }
    var buyPeriodId by rememberSaveable { mutableStateOf("") }
    var sellPeriodId by rememberSaveable { mutableStateOf("") }
    var allDestinations by rememberSaveable { mutableStateOf(true) }
    var showPreview by remember { mutableStateOf(false) }
    // Serves as the "apply in progress" flag: applyBatchPricing toggles it, PreviewSheet receives
    // it as batchRunning, and the dismiss lambda checks it.
    var commitChecked by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so loading starts once per entry into composition, not on later
    // recompositions.
    LaunchedEffect(Unit) {
        loadBatchPricing(loading, api, { loading = it }, { data = it }, { loadError = it })
    }

    val d = data
    // Recomputed from scratch on every recomposition; while data is null the plan is null, which
    // also makes bottom null and hides the footer.
    val plan = if (d != null) {
        computeBatchPlan(serviceIds, localityIds, allDestinations, d.existingPairs)
    } else null

    Box(Modifier.fillMaxSize()) {
        // Il pannello di configurazione scorre nel body come item; l'eventuale riquadro "Applica"
        // resta fisso in fondo alla pagina.
        NccPage(
            contentPadding = contentPadding,
            header = { NccPushHeader(title = "Listino a gruppi", onBack = onBack, caption = "Listino") },
            bottom = plan?.let { p ->
                @Composable {
                    // Apply is enabled only when the plan covers at least one item, e.g. total 0
                    // leaves the button disabled.
                    BatchFooter(plan = p, buyPeriodId = buyPeriodId, sellPeriodId = sellPeriodId,
                        canApply = p.total > 0, onApply = { showPreview = true })
                }
            },
            body = {
                item(key = "content") {
                    BatchPricingContent(d, api, loading, loadError, { loading = it }, { loadError = it }, { data = it },
                        serviceIds, { serviceIds = it }, localityIds, { localityIds = it },
                        buyPeriodId, { buyPeriodId = it }, sellPeriodId, { sellPeriodId = it },
                        allDestinations, { allDestinations = it })
                }
            },
        )

        // Toast flottante in basso, sopra il margine inferiore della pagina.
        val toastModifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = contentPadding.calculateBottomPadding() + 18.dp)
        // Dismissing clears the state, so a later toast value shows again.
        BkToast(toast, onDismiss = { toast = null }, modifier = toastModifier)
    }

    if (showPreview) {
        val d2 = d
        val p = plan
        // Mentre un'applicazione è in corso lo sheet non si chiude.
        if (d2 != null && p != null) {
            val locs = d2.locations
            val batchRunning = commitChecked
            PreviewSheet(p, locs, buyPeriodId, batchRunning,
                {
                    // Passes the live data state rather than the snapshot d2, along with current
                    // selections; results come back via setters for data, the running flag,
                    // preview visibility and the toast.
                    applyBatchPricing(scope, api, data, { data = it }, { commitChecked = it },
                        serviceIds, localityIds, buyPeriodId, sellPeriodId, allDestinations,
                        { showPreview = it }, { toast = it })
                },
                {
                    if (!commitChecked) {
                        showPreview = false
                    }
                })
        }
    }
}
