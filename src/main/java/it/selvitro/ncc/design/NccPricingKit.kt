/*
 * Composables for a pricing screen: an accordion card with a rotating chevron, a search field with
 * a clear button, a label-and-price chip and a checkbox mark. None of them holds state of its own.
 * The caller owns the expanded flag, the field text and the check state, and receives changes
 * through `onToggle` and `onChange`. Most sizes come from passing three candidate values to `pick`
 * on the layout that `nccLayout()` returns, so spacing follows whatever layout is current.
 */
package it.selvitro.ncc.design

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor

/**
 * Card a fisarmonica: l'intestazione cliccabile alterna `expanded`, il
 * contenuto compare sotto un separatore con animazione verticale.
 */
@Composable
fun NccAccordionCard(
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    tint: NccCardTint = NccCardTint.Plain,
    testTag: String? = null,
    header: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card gets 0.dp as its second argument, and the header row below sets its own padding.
    val nlc = nccLayout()
    NccCard(modifier, 0.dp, tint) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = onToggle)
                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
                .padding(
                    horizontal = nlc.pick(14.dp, 16.dp, 18.dp),
                    vertical = nlc.pick(12.dp, 13.dp, 14.dp),
                ),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A weight of 1f lets the header take all the remaining width, which keeps the chevron
            // pinned to the end of the row.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                header()
            }
            NccDisclosureChevron(expanded)
        }
        // The same `expanded` flag drives the chevron and this block. Because the separator sits
        // inside the animated column, it appears and disappears together with the content.
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            Column {
                NccSeparator()
                content()
            }
        }
    }
}

/** Chevron verso il basso, ruotato di 180° quando la sezione è aperta. */
@Composable
fun NccDisclosureChevron(expanded: Boolean, modifier: Modifier = Modifier) {
    val nlc = nccLayout()
    // The content description is null because the header row already carries the button role. The
    // rotation switches between 0° and 180° at once, with no animation.
    Icon(
        NccIcons.ChevronDown,
        null,
        modifier
            .size(nlc.pick(20.dp, 20.dp, 22.dp))
            .rotate(if (expanded) 180f else 0f),
        tint = BkColor.Muted,
    )
}

/** Campo di ricerca con lente e pulsante per svuotare il testo. */
@Composable
fun NccSearchField(
    placeholder: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    testTag: String? = null,
) {
    val nlc = nccLayout()
    // One shape serves both the background and the border, so their corners line up.
    val shape = RoundedCornerShape(NccRadius.tile)
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = nlc.pick(46.dp, 48.dp, 50.dp))
            .background(Color.White, shape)
            .border(1.dp, BkColor.Line2, shape)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            NccIcons.Magnifyingglass,
            null,
            Modifier.size(nlc.pick(21.dp, 22.dp, 23.dp)),
            tint = BkColor.Muted,
        )
        NccBareTextField(
            value,
            onChange,
            Modifier.weight(1f).then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
            placeholder,
            nccTextStyle(NccFont.size(NccFont.Style.Body, nlc), color = BkColor.Ink),
        )
        // pulsante "Svuota" solo con testo presente
        if (value.isNotEmpty()) {
            // The 32dp box gives the 18dp icon a larger tap area. Clearing only sends "" to the
            // caller, and the button disappears once the caller passes the empty value back.
            Box(
                Modifier
                    .size(32.dp)
                    .clickable(onClickLabel = "Svuota", role = Role.Button) { onChange("") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(NccIcons.XmarkCircleFill, "Svuota", Modifier.size(18.dp), tint = BkColor.Faint)
            }
        }
    }
}

/**
 * Chip etichetta + prezzo. Senza valore mostra `missing` (ambra se
 * `missingIsWarning`); `stacked` impila etichetta e valore in colonna.
 */
@Composable
fun NccPriceChip(
    label: String,
    value: String?,
    modifier: Modifier = Modifier,
    missing: String = "\u2014",
    missingIsWarning: Boolean = false,
    stacked: Boolean = false,
) {
    val nlc = nccLayout()
    // Label and value are built as lambdas so the same content can be placed in either the Column
    // or the Row below.
    val valueText = @Composable {
        NccText(
            value ?: missing,
            softWrap = false,
            maxLines = 1,
            style = nccTextStyle(
                NccFont.size(NccFont.Style.Meta, nlc),
                if (value != null) FontWeight.Bold else FontWeight.SemiBold,
                when {
                    // Example: a value of "45 €" is shown bold in azure. A null value with
                    // `missingIsWarning` shows `missing` semibold in amber, and a null value
                    // without it is shown semibold in the faint color.
                    value != null -> BkColor.Azure
                    missingIsWarning -> NccColor.AmberText
                    else -> BkColor.Faint
                },
                true,
            ),
        )
    }
    val labelText = @Composable {
        NccText(
            label,
            softWrap = false,
            maxLines = 1,
            style = nccTextStyle(NccFont.size(NccFont.Style.Caption, nlc), FontWeight.Medium, BkColor.Muted),
        )
    }
    val chipModifier = modifier
        .background(BkColor.Azure.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
        .padding(
            horizontal = nlc.pick(8.dp, 10.dp, 12.dp),
            vertical = if (stacked) 5.dp else nlc.pick(5.dp, 6.dp, 7.dp),
        )
    if (stacked) {
        Column(chipModifier, verticalArrangement = Arrangement.spacedBy(1.dp)) {
            labelText()
            valueText()
        }
    } else {
        Row(
            chipModifier,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            labelText()
            valueText()
        }
    }
}

/** Casella di spunta: piena azzurra se On/Partial, bordata se Off. */
@Composable
fun NccCheckboxMark(
    state: NccCheckState,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
) {
    // The corner radius is a quarter of the size and the icon is four fifths of it, so at 20dp
    // that gives a 5dp radius and a 16dp icon.
    val shape = RoundedCornerShape(size * 0.25f)
    // Partial counts as filled, so it shares On's azure fill and border and differs only in its
    // minus icon.
    val filled = state != NccCheckState.Off
    Box(
        modifier
            .size(size)
            .background(if (filled) BkColor.Azure else Color.White, shape)
            .border(1.5.dp, if (filled) BkColor.Azure else BkColor.Line2, shape),
        contentAlignment = Alignment.Center,
    ) {
        when (state) {
            NccCheckState.On -> Icon(NccIcons.Checkmark, null, Modifier.size(size * 0.8f), tint = Color.White)
            NccCheckState.Partial -> Icon(NccIcons.Minus, null, Modifier.size(size * 0.8f), tint = Color.White)
            // Off draws only the white box with its border.
            NccCheckState.Off -> {}
        }
    }
}
