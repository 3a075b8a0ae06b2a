package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccSeparator
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout

// Tree selector of the batch pricing screen: lists the regions with their slugs,
// lets each region node be opened or closed and shows how many slugs are selected.

@Composable
@Suppress("CyclomaticComplexMethod", "LongMethod")
private fun TreeSelector(
    stepBadge: String,
    title: String,

    regions: List<BatchRegion>,
    selection: Set<String>,
    onSelectionChange: (Set<String>) -> Unit,
) {
    val nlc = nccLayout()
    // Keys ("R|" + region name) of the region nodes that are currently open.
    val checked = rememberSaveable { mutableStateOf<Set<String>>(emptySet()) }
    // Expansion state handed to the region detail.
    val expanded = rememberSaveable { mutableStateOf<Set<String>>(emptySet()) }
    // Counts per region, so a slug listed under two regions counts twice, and selected slugs that
    // belong to no region are not counted. Example: regions [a, b] and [c] with selection {a, c,
    // z} give 2.
    val selectedCount = regions.sumOf { p -> p.slugs.count { it in selection } }
    NccCard(contentPadding = 0.dp) {
        val cardPad = NccDims.cardPadding(nlc)
        Row(modifier = Modifier.padding(horizontal = cardPad, vertical = nlc.pick(14.dp, 15.dp, 16.dp)), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            StepBadge(stepBadge)
            NccText(title, modifier = Modifier.weight(1f), style = nccFont(NccFont.Style.CardTitle, BkColor.ink))
            // The pill is hidden when nothing is selected.
            if (selectedCount > 0) NccPill("$selectedCount selez.", tone = BkChipTone.Azure)
        }
        NccSeparator()
        Column(modifier = Modifier.padding(horizontal = nlc.pick(8.dp, 10.dp, 12.dp), vertical = 8.dp)) {
            regions.forEach { region ->
                val rk = "R|${region.name}"
                val rOpen = rk in checked.value
                // Open state is keyed by region name, so regions that share a name open and close
                // together. The toggle flips the key using rOpen as read in this composition.
                NodeHeader(region.name, region.slugs, selection, rOpen, 0, onToggleAll = { onSelectionChange(batchToggle(region.slugs, selection)) }, onToggleOpen = { checked.value = if (rOpen) checked.value - rk else checked.value + rk })
                // The detail is composed only while the region is open.
                if (rOpen) Guided { RegionDetail(region, selection, onSelectionChange, expanded) }
            }
        }
    }
}
