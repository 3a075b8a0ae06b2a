package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.RouteRow
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccPriceChip
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

@Composable private fun RouteTile() {
    val layout = nccLayout()
    Box(Modifier.size(32.dp).background(BkColor.azure.copy(alpha = 0.08f), RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) {
        // The tile stays 32dp on every layout. Only the icon size changes per layout class, from
        // 17dp to 19dp.
        Icon(Icons.Outlined.DirectionsCar, null, Modifier.size(layout.pick(17.dp, 18.dp, 19.dp)), tint = BkColor.azure)
    }
}

// Origin in bold, then a smaller arrow and destination one point below the row title size.
@Composable private fun RouteTitle(row: RouteRow, modifier: Modifier = Modifier) {
    val size = NccFont.size(NccFont.Style.RowTitle, nccLayout())
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = BkColor.ink, fontWeight = FontWeight.Bold)) { append(row.fromName) }
        withStyle(SpanStyle(color = BkColor.muted, fontSize = nccTextStyle(size - 1).fontSize)) { append(" → ") }
        withStyle(SpanStyle(color = BkColor.ink.copy(alpha = 0.8f), fontSize = nccTextStyle(size - 1).fontSize, fontWeight = FontWeight.Medium)) { append(row.toName) }
    }
    // The base style sets the full row-title size. Only the arrow and destination spans override
    // it, so the origin keeps that size.
    NccText(text, modifier = modifier, style = nccTextStyle(size))
}

@Composable private fun ApprovalPill(row: RouteRow) {
    // Only the exact, case-sensitive "pending" and "rejected" values get a pill. Any other status
    // draws nothing, so the row stays unmarked.
    when (row.approvalStatus) {
        "pending" -> NccPill("in approvazione", BkChipTone.Amber)
        "rejected" -> NccPill("rifiutata", BkChipTone.Danger)
        else -> {}
    }
}

@Composable private fun RowChevron() {
    Icon(NccIcons.chevronRight, null, Modifier.size(18.dp), tint = BkColor.faint)
}

@Composable private fun PricingChip(label: String, net: Double?) {
    // A null net price is passed through as null instead of being formatted. The chip uses its
    // compact form only on the Compact layout class.
    NccPriceChip(label, net?.let { pricingEur(it) }, compact = nccLayout() == NccLayoutClass.Compact)
}
