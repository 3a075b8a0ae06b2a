package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor

private val CHEVRON_COLUMN = 28.dp

// ─── Region rendering ───
//
// Each province of a region renders as a NodeHeader (province-level toggle +
// expand) and, when expanded, a Guided block of LeafRows for its locations.

@Composable
private fun treeSelectorRegion(
    r: BatchRegion,
    allCodes: Set<String>,
    select: (Set<String>) -> Unit,
    expanded: MutableState<Set<String>>,
) {
    for (p in r.provinces) {
        // The key joins the region and province names behind a "P|" prefix, so same-named
        // provinces in different regions expand independently.
        val pKey = "P|${r.name}|${p.name}"
        val pExp = pKey in expanded.value
        NodeHeader(
            name = p.name,
            slugs = p.slugs,
            selected = allCodes,
            expanded = pExp,
            level = 1,
            onToggle = { select(batchToggle(p.slugs, allCodes)) },
            onExpand = { expanded.value = if (pExp) expanded.value - pKey else expanded.value + pKey },
        )
        if (pExp) {
            // A half-column indent starts the locations right at the guide line, which also sits
            // at half the chevron column.
            Guided(indent = CHEVRON_COLUMN / 2) {
                for (l in p.locations) {
                    val sel = l.slug in allCodes
                    // Toggles only this location's slug and hands select a new set, leaving
                    // allCodes unchanged.
                    LeafRow(name = l.name, selected = sel, onClick = {
                        val s = l.slug
                        select(if (s in allCodes) allCodes - s else allCodes + s)
                    })
                }
            }
        }
    }
}

/**
 * Vertical guide line + indented content block. The vertical line sits
 * under the parent's chevron column so nested rows visually "hang" from
 * the parent's left edge.
 */
@Composable
private fun Guided(indent: Dp = CHEVRON_COLUMN, content: @Composable () -> Unit) {
    // The outer Box takes the Column's size, so matchParentSize stretches the guide line to the
    // full height of the nested rows.
    Box {
        // Vertical guide line flush with the parent's chevron centre
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(start = CHEVRON_COLUMN / 2, top = 4.dp, bottom = 4.dp)
        ) {
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(BkColor.Line2)
            )
        }
        // Content is inset by indent, while the guide line's position does not depend on it.
        Column(modifier = Modifier.padding(start = indent)) {
            content()
        }
    }
}
