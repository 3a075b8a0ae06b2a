/*
 * Shared building blocks for the NCC screens, each a composable that reads the current layout
 * class once through nccLayout() and derives its type sizes and paddings from it. Most of them map
 * a small tone or size enum onto colours and NccFont styles, then lay out NccText, icons and
 * caller slots in Rows and Columns. NccErrorState builds on NccEmptyState, and NccListRow hands
 * its lead to the private LeadingView. NccSheetScaffold picks a bottom sheet or a centred dialog
 * from the layout class, and both routes render the same SheetBody, so header, scrolling body and
 * fixed footer look alike on phone and tablet.
 */
package it.selvitro.ncc.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import it.selvitro.core.design.BkColor
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Riquadro importo con etichetta sopra. Il valore è una stringa già
 * formattata, tabulare a peso 800.
 */
@Composable
fun NccAmountHero(
    label: String,
    amount: String,
    modifier: Modifier = Modifier,
    tone: NccAmountTone = NccAmountTone.Ink,
    size: NccAmountSize = NccAmountSize.L,
    badge: (@Composable () -> Unit)? = null,
    caption: String? = null,
) {
    // The layout class is read once and passed to every NccFont.size call below, so the label and
    // the amount scale together.
    val l = nccLayout()
    val color = when (tone) {
        NccAmountTone.Ink -> BkColor.ink
        NccAmountTone.Amber -> NccColor.amberText
        NccAmountTone.Ok -> NccColor.okInk
        NccAmountTone.Azure -> BkColor.azure
    }
    val style = when (size) {
        NccAmountSize.XL -> NccFont.Style.AmountXL
        NccAmountSize.L -> NccFont.Style.AmountL
        NccAmountSize.M -> NccFont.Style.AmountM
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The label is one point smaller than the Body size for this layout: if Body were 15f, the
        // label would be 14f. It turns amber only for the Amber tone and is muted for every other
        // tone.
        NccText(
            label,
            style = nccTextStyle(
                NccFont.size(NccFont.Style.Body, l) - 1f,
                FontWeight.SemiBold,
                if (tone == NccAmountTone.Amber) NccColor.amberText else BkColor.muted,
            ),
        )
        // The optional badge sits between the label and the amount, so it also gets the 6dp
        // spacing on both sides.
        badge?.invoke()
        // The amount is held to a single line so a long figure never wraps. Tabular digits keep
        // its width steady as the value changes.
        NccText(
            amount,
            maxLines = 1,
            style = nccTextStyle(NccFont.size(style, l), FontWeight.ExtraBold, color, tabular = true),
        )
        caption?.let { NccText(it, style = nccFont(NccFont.Style.Caption, BkColor.muted)) }
    }
}

/**
 * Riquadro informativo (callout): icona, testo e una capsula [accessory]
 * opzionale a destra.
 */
@Composable
fun NccNotice(
    tone: NccNoticeTone,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    text: String? = null,
    accessory: @Composable RowScope.() -> Unit = {},
) {
    val l = nccLayout()
    // Each tone picks a card tint and, in the next when, a matching ink. Adding a tone means
    // extending both whens, or the code will not compile.
    val card = when (tone) {
        NccNoticeTone.Info -> NccCardTint.Azure
        NccNoticeTone.Amber -> NccCardTint.Amber
        NccNoticeTone.Danger -> NccCardTint.Danger
        NccNoticeTone.Ok -> NccCardTint.Green
    }
    val ink = when (tone) {
        NccNoticeTone.Info -> BkColor.azure
        NccNoticeTone.Amber -> NccColor.amberText
        NccNoticeTone.Danger -> BkColor.danger
        NccNoticeTone.Ok -> NccColor.okInk
    }
    NccCard(modifier, padding = 12.dp, tint = card) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon?.let {
                // The icon is 4dp larger than the Body size: a Body of 15f gives a 19dp icon. It
                // has no content description, so the text carries the meaning.
                Icon(
                    it,
                    null,
                    Modifier.size(NccFont.size(NccFont.Style.Body, l).dp + 4.dp),
                    tint = ink,
                )
            }
            text?.let {
                // With weight(1f, fill = false), the text can take up to all the width left after
                // the icon and accessory, but it does not stretch. A short text leaves the
                // accessory right next to it instead of pushed to the far edge.
                NccText(
                    it,
                    Modifier.weight(1f, fill = false),
                    style = nccTextStyle(
                        NccFont.size(NccFont.Style.Meta, l) + 1f,
                        FontWeight.SemiBold, ink,
                    ),
                )
            }
            // The accessory is composed last, so it sits at the right of the text. When no text is
            // given, it follows the icon directly.
            accessory()
        }
    }
}

/**
 * Stato vuoto centrato: glifo, titolo, istruzione.
 */
@Composable
fun NccEmptyState(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    message: String? = null,
) {
    val l = nccLayout()
    // The box spans the full width and centres a column capped at 360dp. On wide screens the block
    // stays narrow and centred, with 24dp above and below.
    Box(modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 360.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 56dp circle filled with azure at 10% alpha frames a 26dp azure icon.
            Box(
                Modifier
                    .size(56.dp)
                    .background(BkColor.azure.copy(alpha = 0.10f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, null, Modifier.size(26.dp), tint = BkColor.azure)
            }
            NccText(
                title,
                style = nccTextStyle(
                    NccFont.size(NccFont.Style.CardTitle, l), FontWeight.SemiBold, BkColor.ink,
                ),
                textAlign = TextAlign.Center,
            )
            message?.let {
                NccText(
                    it,
                    style = nccTextStyle(
                        NccFont.size(NccFont.Style.Meta, l) + 1f,
                        color = BkColor.muted,
                    ),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Stato d'errore: [NccEmptyState] con un'azione "Riprova" che lancia
 * [onRetry] in una coroutine. La coroutine non si annulla quando il riprova
 * sostituisce questo stato con il caricamento.
 */
@Composable
fun NccErrorState(
    title: String,
    message: String?,
    onRetry: suspend () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scope is tied to this composable's place in the composition. The button below launches
    // into it, and each tap starts its own coroutine.
    val scope = rememberCoroutineScope()
    Column(
        modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        NccEmptyState(NccIcons.wifiSlash, title, message = message)
        // Arguments are positional: label, click handler, style, modifier and leading icon. The
        // button is capped at 240dp so it does not stretch across wide screens.
        NccButton(
            "Riprova",
            { scope.launch { withContext(NonCancellable) { onRetry() } } },
            NccButtonStyle.Outline,
            Modifier.widthIn(max = 240.dp),
            NccIcons.arrowClockwise,
        )
    }
}

/** Riga del riquadro di dettaglio: etichetta + valore ai lati. */
@Composable
fun NccDetailRow(
    icon: ImageVector,
    iconColor: Color,
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = BkColor.ink,
) {
    val l = nccLayout()
    // The vertical padding comes from l.pick, so the row height follows the layout class.
    Row(
        modifier
            .fillMaxWidth()
            .padding(vertical = l.pick(9.dp, 10.dp, 11.dp)),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The glyph is 3 points above the Body size and drawn inside a fixed 22dp frame, so labels
        // line up even when the glyphs differ.
        NccGlyph(icon, iconColor, (NccFont.size(NccFont.Style.Body, l) + 3f).dp, frame = 22.dp)
        NccText(
            label,
            style = nccTextStyle(
                NccFont.size(NccFont.Style.Meta, l) + 1f, FontWeight.Medium, BkColor.ink,
            ),
        )
        // Together with the two 10dp spacings of the Row, this spacer leaves 22dp between the
        // label and the value.
        Spacer(Modifier.width(2.dp))
        // Only the value is weighted, so the Row measures the label at its natural width first.
        // The value then fills what remains, right-aligned, and wraps there if it is long.
        NccText(
            value,
            Modifier.weight(1f),
            style = nccTextStyle(NccFont.size(NccFont.Style.Meta, l) + 1f, color = valueColor),
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Riga di lista: lead, titolo (fino a due righe), sottotitolo opzionale e
 * slot a destra.
 *
 * [onClick] rende la riga un bottone con `Role.Button`; [dimmed] spegne
 * il titolo.
 */
@Composable
fun NccListRow(
    leading: NccLeading,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    dimmed: Boolean = false,
    chevron: Boolean = false,
    titleColor: Color? = null,
    onClick: (() -> Unit)? = null,
    accessory: (@Composable () -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val l = nccLayout()
    // Without onClick, the row gets no click handling and no button role at all.
    val clickable = if (onClick != null) {
        Modifier.clickable(onClick = onClick, role = Role.Button)
    } else {
        Modifier
    }
    // clickable comes before heightIn and padding, so the whole padded area, at least
    // NccSize.rowMin tall, responds to touch.
    Row(
        modifier
            .fillMaxWidth()
            .then(clickable)
            .heightIn(min = NccSize.rowMin(l))
            .padding(horizontal = l.pick(14.dp, 16.dp, 18.dp), vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Il lead non si restringe mai: è il titolo ad andare a capo.
        LeadingView(leading, l)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // dimmed wins over titleColor: a dimmed row is muted whatever colour is passed.
            // Otherwise the title uses titleColor, or ink when it is null.
            val titleBase = NccFont.of(
                NccFont.Style.RowTitle, l, color = if (dimmed) BkColor.muted else (titleColor ?: BkColor.ink),
            )
            NccText(
                title,
                style = titleBase,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle uses the same two-line limit and ellipsis as the title, so a row shows
            // at most four lines of text plus the accessory.
            subtitle?.let {
                NccText(
                    it,
                    style = nccFont(NccFont.Style.Meta, BkColor.muted),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            accessory?.invoke()
        }
        // Trailing content and the chevron share a nested Row, which keeps them 8dp apart rather
        // than the outer 12dp. The chevron always comes last.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            trailing()
            if (chevron) NccChevron()
        }
    }
}

/**
 * LeadingView draws the lead of a list row, picking a tile, circle, bare glyph, avatar, photo or
 * nothing according to the NccLeading subtype.
 */
@Composable
private fun LeadingView(leading: NccLeading, l: NccLayoutClass) {
    // The icon tile size is the default for both Tile and a Circle that has no size of its own.
    val tile = NccSize.iconTile(l)
    when (leading) {
        is NccLeading.Tile -> NccIconTile(leading.icon, leading.color, tile, glyph = leading.glyph)
        is NccLeading.Circle -> Box(
            Modifier
                .size(leading.size ?: tile)
                .background(leading.color.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is half the circle: a 44dp circle holds a 22dp icon.
            Icon(
                leading.icon,
                null,
                Modifier.size((leading.size ?: tile) * 0.5f),
                tint = leading.color,
            )
        }
        is NccLeading.BareIcon -> NccGlyph(
            leading.icon,
            leading.color,
            l.pick(23.dp, 24.dp, 25.dp),
            frame = 26.dp,
        )
        is NccLeading.Avatar -> NccAvatar(
            leading.name,
            size = l.pick(40.dp, 44.dp, 48.dp),
        )
        is NccLeading.Photo -> {
            // The photo is a landscape rectangle whose width and height both follow the layout
            // class through l.pick.
            val w = l.pick(56.dp, 60.dp, 64.dp)
            val h = l.pick(40.dp, 43.dp, 46.dp)
            val shape = RoundedCornerShape(10.dp)
            // The fallback is a composable lambda so the same faint glyph can be shown in two
            // cases: when there is no url and after a load error.
            val fallback = @Composable {
                Icon(leading.fallbackIcon, null, Modifier.size(18.dp), BkColor.faint)
            }
            Box(
                Modifier
                    .size(w, h)
                    .clip(shape)
                    .background(BkColor.card2),
                contentAlignment = Alignment.Center,
            ) {
                // Se il caricamento fallisce si torna al glifo; lo stato si
                // azzera quando cambia l'url.
                var fallen by remember(leading.url) { mutableStateOf(false) }
                // A null url goes straight to the fallback without starting a load.
                if (leading.url == null || fallen) {
                    fallback()
                } else {
                    // Crop with fillMaxSize fills the rounded box completely. The clip applied
                    // earlier trims the image to the 10dp corners.
                    AsyncImage(
                        model = leading.url,
                        contentDescription = null,
                        onError = { fallen = true },
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
        // None composes nothing, so the row's first spacing goes straight to the title column.
        NccLeading.None -> Unit
    }
}

/**
 * Guscio di foglio con titolo.
 *
 * - telefono ([NccLayoutClass.Compact]): `ModalBottomSheet` ancorato in basso;
 * - altrimenti: `Dialog` centrato, largo al massimo 560dp. Con
 *   `usePlatformDefaultWidth = false` e `decorFitsSystemWindows = false` le
 *   insets sono gestite da `systemBarsPadding` e `imePadding`, più un margine
 *   minimo di `24.dp`.
 *
 * [primary] occupa il piede, diviso da un filo. [trailing] siede a destra del
 * titolo.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NccSheetScaffold(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {},
    primary: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only Compact takes the bottom-sheet route. Every other layout class gets the centred dialog.
    val l = nccLayout()
    if (l == NccLayoutClass.Compact) {
        // skipPartiallyExpanded makes the sheet open fully and never stop at a half-height state.
        val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = state,
            containerColor = BkColor.screen,
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        ) { SheetBody(title, onDismiss, modifier.navigationBarsPadding(), trailing, primary, content) }
    } else {
        // Both routes send their dismiss request to the same onDismiss as the close button in
        // SheetBody.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            // BoxWithConstraints is used so that maxHeight reports the height left after system
            // bars, keyboard and the 24dp margin, which the sheet box reads below.
            BoxWithConstraints(
                Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .imePadding()
                    // Margine minimo attorno al foglio.
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                val shape = RoundedCornerShape(20.dp)
                // The order matters: widthIn before fillMaxWidth caps the sheet at 560dp while
                // letting it shrink on narrower windows. Clipping happens before the background,
                // so both follow the 20dp corners.
                Box(
                    Modifier
                        .widthIn(max = 560.dp)
                        .fillMaxWidth()
                        // L'altezza massima è quella disponibile dopo le insets
                        // e la tastiera.
                        .heightIn(max = maxHeight)
                        .clip(shape)
                        .background(BkColor.screen, shape),
                ) {
                    // Here the caller's modifier is passed unchanged, while the bottom-sheet route
                    // adds navigationBarsPadding to it.
                    SheetBody(title, onDismiss, modifier, trailing, primary, content)
                }
            }
        }
    }
}

/**
 * Corpo del foglio, condiviso fra telefono e tablet.
 */
@Composable
private fun SheetBody(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier,
    trailing: @Composable RowScope.() -> Unit,
    primary: (@Composable () -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer column has no weight or scroll of its own. Only the body column below scrolls, so
    // the handle, header and footer stay in place.
    NccMeasuresLayout(modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Maniglia.
            Box(
                Modifier
                    .padding(top = 10.dp, bottom = 12.dp)
                    .size(width = 44.dp, height = 4.dp)
                    .background(BkColor.line2, CircleShape),
            )

            // Titolo e pulsante di chiusura.
            Row(
                Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The title fills the row's spare width and is marked as a heading for
                // accessibility services. Trailing content and the close button keep their own
                // sizes at the right.
                NccText(
                    title,
                    style = nccTextStyle(20f, FontWeight.Bold, BkColor.ink),
                    modifier = Modifier.weight(1f).semantics { heading() },
                )
                // Trailing content sits between the title and the close button, sharing the row's
                // 12dp spacing.
                trailing()
                // clip comes before clickable so the press ripple stays inside the 32dp circle.
                // The test tag lets UI tests find the close control.
                Box(
                    Modifier
                        .size(32.dp)
                        .background(BkColor.card2, CircleShape)
                        .clip(CircleShape)
                        .clickable(onClick = onDismiss, role = Role.Button, onClickLabel = "Chiudi")
                        .testTag("sheet-close"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon repeats the "Chiudi" label as its content description, alongside
                    // the click label on the box.
                    Icon(NccIcons.xmark, "Chiudi", Modifier.size(16.dp), tint = BkColor.muted)
                }
            }

            // Corpo scorrevole; il primario resta fuori.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                content = content,
            )

            // Piede fisso: filo e primario.
            if (primary != null) {
                // The footer is drawn outside the scrolling column, so the primary action stays
                // visible however long the content is. The body column's weight(1f, fill = false)
                // gives the body only the leftover height.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(BkColor.screen),
                ) {
                    NccSeparator()
                    // align centres the footer content when the sheet is wider than the 560dp cap,
                    // matching the header and body widths.
                    Box(
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .widthIn(max = 560.dp)
                            .fillMaxWidth()
                            .padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 8.dp),
                    ) { primary() }
                }
            }
        }
    }
}
