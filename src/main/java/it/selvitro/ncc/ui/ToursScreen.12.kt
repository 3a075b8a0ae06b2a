package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.TourCatalogEntry
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle

// Small muted hint shown under a price field.
@Composable
private fun GrossHint(text: String) {
    NccText(
        text,
        Modifier.padding(start = 2.dp),
        style = nccTextStyle(13f, FontWeight.Medium, BkColor.Muted),
    )
}

private fun setCatalog(state: androidx.compose.runtime.MutableState<List<TourCatalogEntry>>, list: List<TourCatalogEntry>) {
    state.value = list
}

private fun setQuery(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}

private fun setRegion(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}

/**
 * A null target is accepted and clears the current price target.
 */
private fun setPriceTarget(
    state: androidx.compose.runtime.MutableState<TourPriceTarget?>,
    target: TourPriceTarget?,
) {
    state.value = target
}

/**
 * Takes a non-null toast, so this can only show a toast. Clearing it needs a direct write of null
 * to the state.
 */
private fun setToast(
    state: androidx.compose.runtime.MutableState<BkToastData?>,
    data: BkToastData
) {
    state.value = data
}

/**
 * The whole set is replaced. Readers of the state see a change only through a new assignment like
 * this one.
 */
private fun setSelectedIds(state: androidx.compose.runtime.MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

private fun setPriceInput(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}

private fun setPriceLabel(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}

/**
 * Unlike the other setters this one is internal, so other code in the module can also write the
 * note.
 */
internal fun setPriceNote(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}
