package it.selvitro.ncc.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccCheckState
import it.selvitro.ncc.design.NccCheckboxMark
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

/** Larghezza della colonna della freccia. */
private val CHEVRON_COLUMN = 28.dp

/**
 * Intestazione espandibile di un albero selezionabile. La freccia apre/chiude e la riga
 * intera (checkbox + nome + conteggio) applica/rimuove la selezione cumulativa dei figli.
 */
@Composable
private fun NodeHeader(
    name: String,
    slugs: List<String>,
    selection: Set<String>,
    isOpen: Boolean,
    level: Int,
    onToggleSelect: () -> Unit,
    onToggleOpen: () -> Unit,
) {
    val layout = nccLayout()
    val state = batchCheckState(slugs, selection)
    val rowHeight = layout.pick(40.dp, 42.dp, 42.dp)
    // Counts each listed slug found in the selection, so duplicate slugs count once per entry. An
    // empty list shows "0/0".
    val selected = slugs.count { it in selection }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The chevron has its own click target, separate from the selection row, so opening or
        // closing never changes the selection. Its height matches the row's minimum height.
        Box(
            modifier = Modifier
                .size(CHEVRON_COLUMN, rowHeight)
                .clickable(
                    onClickLabel = if (isOpen) "Chiudi" else "Apri",
                    role = Role.Button,
                    onClick = onToggleOpen,
                )
                .testTag("batch-node-toggle"),
            contentAlignment = Alignment.Center,
        ) {
            // No content description here because the Box's click label already announces the
            // action. The rotation is 0 when open and -90 degrees when closed.
            Icon(
                NccIcons.chevronDown,
                null,
                Modifier.size(16.dp).rotate(if (isOpen) 0f else -90f),
                BkColor.muted,
            )
        }
        // The row takes all remaining width. Its minimum height equals the chevron column's, but
        // it can grow taller.
        Row(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = rowHeight)
                .clickable(role = Role.Checkbox, onClick = onToggleSelect)
                .testTag("batch-node-select"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NccCheckboxMark(state)
            // The weight keeps the count visible on the right when a long name is cut to one line.
            NccText(
                name,
                Modifier.weight(1f),
                maxLines = 1,
                style = nccTextStyle(
                    size = NccFont.size(NccFont.Style.Meta, layout) + 1,
                    weight = if (level == 0) FontWeight.Bold else FontWeight.SemiBold,
                    color = BkColor.ink,
                ),
            )
            // The count is faint only when nothing is selected. Monospaced digits keep its width
            // steady as the numbers change.
            NccText(
                "$selected/${slugs.size}",
                style = nccTextStyle(
                    size = NccFont.size(NccFont.Style.Caption, layout),
                    weight = FontWeight.SemiBold,
                    color = if (state == NccCheckState.Off) BkColor.faint else BkColor.azure,
                    mono = true,
                ),
            )
        }
    }
}
