/*
 * Renders an amber card listing rate proposals that still await a decision, with one tappable row
 * per proposal. For each row the current and proposed rates give a delta, and that delta picks the
 * accent colour and the direction arrow. A tap passes the proposal to onConfirm and a long press
 * passes it to onReject. While decidingProposal is non-null every row is disabled, so no new
 * decision can start from this card until the caller clears it. twoPane only changes how the
 * caption breaks.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.AgentProposal
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccCardTint
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

// ── Proposte dell'agente ─────────────────────────────────────────────────────

@Composable
private fun AgentProposalsCard(
    proposals: List<AgentProposal>,
    decidingProposal: String?,
    twoPane: Boolean,
    onConfirm: (AgentProposal) -> Unit,
    onReject: (AgentProposal) -> Unit,
) {
    // The layout value is read once and passed to every size lookup below, so the padding and all
    // text sizes follow the same layout.
    val nlc = nccLayout()
    // Padding is the standard card padding reduced by 2 dp.
    NccCard(
        modifier = Modifier.testTag("pricing-proposte-agente"),
        padding = NccDims.cardPadding(nlc) - 2.dp,
        tint = NccCardTint.Amber
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            NccText(
                text = "✨",
                style = TextStyle(fontSize = 14.sp)
            )
            NccText(
                text = "Proposte dell'agente",
                style = nccTextStyle(
                    size = NccFont.size(NccFont.Style.CardTitle, nlc),
                    weight = FontWeight.SemiBold,
                    color = NccColor.PriceCardInk,
                ),
            )
            // The weighted spacer takes the free width, which pushes the pill to the trailing edge
            // of the header row.
            Spacer(Modifier.weight(1f))
            NccPill(
                label = "da confermare",
                tint = NccCardTint.Amber
            )
        }
        // In two-pane mode the caption gets a forced line break after the first clause; in
        // single-pane mode the layout wraps it.
        NccText(
            text = if (twoPane) {
                "Basate sulle prenotazioni recenti e sul mercato,\nnon sono ancora applicate. Confermi o scarti con un tap."
            } else {
                "Basate sulle prenotazioni recenti e sul mercato, non sono ancora applicate. Confermi o scarti con un tap."
            },
            style = nccTextStyle(
                size = NccFont.size(NccFont.Style.Caption, nlc),
                color = NccColor.PriceCardInk.copy(alpha = 0.65f),
            ),
        )
        proposals.forEach { p ->
            val current = p.currentAdr
            val suggested = p.proposedAdr
            // With no current rate the delta falls back to 0. For example, current 120 and
            // proposed 135 give a delta of 15, so isUp is true; current 120 and proposed 120 give
            // 0, so isUp is false.
            val delta = if (current != null) suggested - current else 0
            val isUp = delta > 0

            // A missing current rate wins first; otherwise a rise gets the ok colour and any delta
            // of zero or less gets the muted colour. The same accent tints the side bar and the
            // arrow.
            val accent = when {
                current == null -> BkColor.neutral.ink800
                isUp -> BkColor.ok
                else -> BkColor.neutral.muted
            }
            // Any delta of zero or less gets the down arrow, the same as a drop.
            val arrow = when {
                current == null -> "→"
                isUp -> "↑"
                else -> "↓"
            }

            // The current-rate clause is left out when there is no current rate, so the label then
            // names only the suggested rate. The label also tells screen-reader users about tap
            // and long press.
            val semanticLabel = "Proposta di tariffa per ${p.shortLabel()}: " +
                (current?.let { "corrente $it euro, " } ?: "") +
                "suggerita $suggested euro. Tocca per confermare, tieni premuto per scartare."

            // Merging descendants makes the row read as one node using semanticLabel. Clicks are
            // enabled only while decidingProposal is null.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) {
                        @Suppress("AccessibilityContentProperty")
                        contentDescription = semanticLabel
                    }
                    .testTag("pricing-proposta-${p.startIso}")
                    .combinedClickable(
                        enabled = decidingProposal == null,
                        onClick = { onConfirm(p) },
                        onLongClick = { onReject(p) },
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // A thin 2 by 28 dp bar in the accent colour marks the direction of the change.
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(28.dp)
                        .background(accent),
                )
                Column(modifier = Modifier.weight(1f)) {
                    NccText(
                        text = if (p.endIso == p.startIso) {
                            // Any dots in the weekday-format output are removed before display.
                            VtDate.format(p.startIso, VtDate.FMT_WEEKDAY_NUM).replace(".", "")
                        } else {
                            "${VtDate.format(p.startIso, VtDate.FMT_DAY_NUM)} – ${VtDate.format(p.endIso, VtDate.FMT_DAY_MONTH)}"
                        },
                        style = nccTextStyle(
                            size = NccFont.size(NccFont.Style.Mono, nlc),
                            weight = FontWeight.SemiBold,
                            mono = true,
                        ),
                    )
                    // The second line shows the proposal's reason text in muted ink.
                    NccText(
                        text = p.reason_txt,
                        style = nccTextStyle(
                            size = NccFont.size(NccFont.Style.MicroLabel, nlc),
                            color = NccColor.PriceCardInk.copy(alpha = 0.65f),
                        ),
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    // A present current rate is drawn struck through, next to the suggested rate;
                    // a missing one shows a dash with no decoration.
                    NccText(
                        text = if (current != null) "$current €" else "—",
                        style = nccTextStyle(
                            size = NccFont.size(NccFont.Style.Mono, nlc),
                            color = NccColor.PriceCardInk.copy(alpha = 0.65f),
                            mono = true,
                            decoration = if (current != null) TextDecoration.LineThrough else TextDecoration.None,
                        ),
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The suggested rate is the bold, full-ink figure and is always shown.
                        NccText(
                            text = "$suggested €",
                            style = nccTextStyle(
                                size = NccFont.size(NccFont.Style.Action, nlc),
                                weight = FontWeight.Bold,
                                color = NccColor.PriceCardInk,
                                mono = true,
                            ),
                        )
                        // The arrow appears only when a current rate exists, so a proposal without
                        // one shows the suggested rate alone.
                        if (current != null) {
                            NccText(
                                text = arrow,
                                style = nccTextStyle(
                                    size = NccFont.size(NccFont.Style.Pill, nlc),
                                    color = accent,
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}
