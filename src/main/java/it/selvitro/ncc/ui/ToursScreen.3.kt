package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.TourCatalogEntry
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPushHeader

@Composable
fun ToursScreen(api: NccApi, onBack: () -> Unit, contentPadding: PaddingValues = PaddingValues()) {
    StatusBarIcons(false)
    val tours = remember { mutableStateOf<List<TourCatalogEntry>?>(null) }
    val operatorRegion = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val sheetTarget = remember { mutableStateOf<TourPriceTarget?>(null) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    // Only the selection is saveable; the catalogue state resets on recreation and is fetched
    // again.
    val selection = rememberSaveable { mutableStateOf(emptySet<String>()) }

    LaunchedEffect(Unit) {
        // tours is still null on first entry, so this passes true; the refresh lambda below passes
        // false.
        load(api, isLoading, tours, operatorRegion, errorMessage, tours.value == null)
    }

    val list = tours.value
    Box(Modifier.fillMaxSize()) {
        NccPage(
            // Refresh is offered only once the catalogue has been loaded.
            onRefresh = if (list != null) {
                // remember(api) keeps one lambda across recompositions, so NccPage gets a new
                // onRefresh only when api changes.
                remember(api) {
                    suspend { load(api, isLoading, tours, operatorRegion, errorMessage, false) }
                }
            } else {
                null
            },
            contentPadding = contentPadding,
            header = {
                NccPushHeader("Tours", onBack, actionLabel = "Listino")
            }
        ) {
            item(key = "content") {
                tourItems(list, selection, api, operatorRegion, sheetTarget, isLoading, errorMessage, tours)
            }
        }
        // Drawn after the page so it sits above it; a 56dp bottom inset places it at 74dp.
        BkToast(
            toast.value,
            { toast.value = null },
            Modifier.align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding() + 18.dp)
        )
    }

    // The sheet exists only while a target is set; the captured target makes submit use the entry
    // the sheet opened with.
    sheetTarget.value?.let { target ->
        TourPriceSheet(
            target,
            { sheetTarget.value = null },
            { price, secondPrice ->
                submit(api, sheetTarget, isLoading, tours, operatorRegion, errorMessage, toast, target, price, secondPrice)
            }
        )
    }
}
