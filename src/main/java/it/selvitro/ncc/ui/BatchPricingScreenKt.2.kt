package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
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
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.BatchPricingData
import it.selvitro.ncc.design.NccCheckState
import it.selvitro.ncc.design.NccCheckboxMark
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

// Batch pricing screen: a selectable leaf row,
// a few small state setters used by the screen, and a generic rethrow helper.

@Composable
private fun LeafRow(name: String, selected: Boolean, onToggle: () -> Unit) {
    val nlc = nccLayout()
    // A short hairline sits in the chevron column before the checkbox.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = nlc.pick(38.dp, 40.dp, 40.dp))
            .clickable(onClick = onToggle, onClickLabel = null, role = Role.Checkbox)
            .semantics { this.selected = selected }
            .testTag("batch-leaf"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Width is CHEVRON_COLUMN / 2 - 4.dp, so 28 / 2 - 4 = 10dp; with the row's 10dp spacing
        // the checkbox starts 20dp in.
        Box(
            Modifier
                .width(CHEVRON_COLUMN / 2 - 4.dp)
                .height(1.dp)
                .background(BkColor.line2)
        )
        // The mark only mirrors the state, because the row's clickable and semantics already
        // expose it as a checkbox with its selected flag.
        NccCheckboxMark(state = if (selected) NccCheckState.On else NccCheckState.Off)
        // With one line at most, a long name cannot make the row taller.
        NccText(
            name,
            maxLines = 1,
            style = nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc) + 0.5f, color = BkColor.ink)
        )
        // The weighted spacer takes whatever width is left after the hairline, mark and name.
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Changing this also changes the hairline width, which is derived from it.
 */
private val CHEVRON_COLUMN = 28.dp

/**
 * Each setter replaces the whole value, so a selection change has to assign a new set, not edit
 * the old one.
 */
private fun setPricingData(state: MutableState<BatchPricingData?>, value: BatchPricingData?) { state.value = value }
private fun setTreeSelection2(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setTreeSelection5(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setPricingString8(state: MutableState<String>, value: String) { state.value = value }
private fun setPricingSet11(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setPricingSet14(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setPricingString17(state: MutableState<String?>, value: String?) { state.value = value }
private fun setPricingString20(state: MutableState<String?>, value: String?) { state.value = value }
private fun setToastData32(state: MutableState<BkToastData?>, value: BkToastData?) { state.value = value }

/** Re-throws [t] unchanged, typed as [T]. */
@Suppress("TooGenericExceptionThrown", "TooGenericExceptionCaught", "UNCHECKED_CAST")
private fun <T : Throwable> rethrow(t: Throwable): Nothing = throw t as T
