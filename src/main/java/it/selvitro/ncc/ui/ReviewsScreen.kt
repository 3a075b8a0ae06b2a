/*
 * Renders a screen of received reviews with a rating summary, and lets the user write or edit a
 * public reply on each review. ReviewsScreen keeps the list, summary, loading flag, screen error
 * and toast in remembered state. It loads them on entry and on pull-to-refresh through
 * loadReviews, and ReviewsItem picks a spinner, an error, the empty state or ReviewsBody from that
 * state. ReviewsBody lays out ReviewsSummaryCard and one ReviewRow per card; each ReviewRow owns
 * its own editing, draft, sending and error state, which ReviewRowBody and replyEditorContent read
 * and write. A reply reaches submitReply through the onSubmit callback, and submitReply reloads
 * the list, which resets the row's editor when card.reply changes.
 */
package it.selvitro.ncc.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.ReviewCard
import it.selvitro.ncc.data.ReviewsSummary
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccFont.Style.Body
import it.selvitro.ncc.design.NccFont.Style.Caption
import it.selvitro.ncc.design.NccFont.Style.Meta
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.nccTextStyle
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.filled.StarHalf
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.UriHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.ui.text.font.FontStyle
import it.selvitro.core.design.BkChipTone
import it.selvitro.ncc.design.NccAvatar
import it.selvitro.ncc.design.NccAvatarStyle
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccPill
import androidx.compose.material.icons.filled.Edit
import it.selvitro.ncc.design.NccRadius
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.outlined.Reviews
import androidx.compose.material3.CircularProgressIndicator
import it.selvitro.core.design.BkToastData
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccErrorState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.fillMaxSize
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.core.design.BkToast
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPushHeader

/**
 * Limits on the trimmed reply length; the counter, the field's hard cap, the validity check and
 * the error texts for reply_too_short and reply_too_long all rely on these two values.
 */
const val REVIEW_REPLY_MIN = 2
const val REVIEW_REPLY_MAX = 1000

/**
 * Counts the trimmed length, so surrounding spaces never count toward the limits: "  hi " has
 * length 2 and is valid, while " a " has length 1 and is not. Both bounds are inclusive.
 */
fun reviewReplyValid(text: String): Boolean {
    val len = text.trim().length
    return len in REVIEW_REPLY_MIN..REVIEW_REPLY_MAX
}

/** Messaggio leggibile per gli errori della risposta a una recensione. */
fun reviewReplyErrorMessage(raw: String?): String = when (raw) {
    "forbidden" -> "Non puoi rispondere a questa recensione."
    "not_found" -> "Recensione non trovata."
    "reply_too_short" -> "La risposta è troppo corta (minimo 2 caratteri)."
    "reply_too_long" -> "La risposta è troppo lunga (massimo 1000 caratteri)."
    "review_rejected" -> "Questa recensione è stata rifiutata: non si può rispondere."
    // A missing or empty message is treated as a network failure; any other unknown code falls
    // through to the else branch and is shown as it arrived.
    null, "" -> "Errore di rete. Riprova."
    else -> raw
}

/**
 * Formats in Italian with the Rome time zone, so an instant late in the evening in UTC can be
 * labelled with the next calendar day.
 */
private val reviewDateFormatter =
    DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ITALY).withZone(ZoneId.of("Europe/Rome"))

/** Data ISO formattata; se non è leggibile restituisce il testo originale. */
fun reviewDateLabel(iso: String?): String? = iso?.let {
    // Instant.parse only accepts an ISO instant with an offset or Z; any other text makes
    // runCatching fall back to the raw string. A null input yields null, and callers use that to
    // skip the label.
    runCatching { reviewDateFormatter.format(Instant.parse(it)) }.getOrElse { iso }
}

/**
 * Locale.ITALY gives a comma as the decimal separator, and the value is rounded to one digit: 4.66
 * becomes "4,7".
 */
fun reviewsAvgLabel(rating: Double): String = "%.1f".format(Locale.ITALY, rating)

/** Larghezza (0..1) di una barra della distribuzione rispetto al totale. */
fun reviewsDistFraction(count: Int, total: Int): Float =
    if (total <= 0) 0f else (count.toFloat() / total).coerceIn(0f, 1f)

/**
 * Only exactly 1 takes the singular; 0 gives "0 recensioni".
 */
fun reviewsTotalLabel(total: Int): String =
    if (total == 1) "1 recensione" else "$total recensioni"

/**
 * Same singular and plural rule as reviewsTotalLabel: only a count of 1 takes the singular.
 */
fun reviewsPublicLabel(publicCount: Int): String =
    if (publicCount == 1) "1 visibile sul sito" else "$publicCount visibili sul sito"

/**
 * Nota privacy sotto una recensione, solo testo per il venditore.
 * Dipende solo da [blockReason]; [moderationStatus] non viene usato.
 */
fun reviewPrivacyNote(blockReason: String?, moderationStatus: String?): String =
    if ((blockReason ?: "moderation") == "rating") {
        "Voto basso: conta nel tuo punteggio, sul sito si apre in fondo alla pagina."
    } else {
        "In attesa di moderazione: sarà visibile sul sito dopo il controllo."
    }

/** `Aggiorna` se esiste già una risposta, altrimenti `Pubblica`. */
fun reviewReplyButtonTitle(existingReply: String?): String =
    if (existingReply.isNullOrBlank()) "Pubblica risposta" else "Aggiorna risposta"

/** Nota di troncamento. `null` se tutte mostrate. */
fun reviewsTruncationNote(total: Int, shown: Int): String? =
    if (total > shown && shown > 0) "Mostrate le ultime $shown recensioni di $total." else null

/**
 * Una colonna di una disposizione a due colonne: indici pari a sinistra,
 * dispari a destra.
 */
fun <T> reviewsColumn(items: List<T>, left: Boolean): List<T> =
    items.filterIndexed { i, _ -> (i % 2 == 0) == left }

// Lays out the reviews in one column, or in two beside each other on regular and wider
// layouts, with the summary card first and the truncation note last.
@Composable
private fun ReviewsBody(
    reviews: List<ReviewCard>,
    summary: ReviewsSummary?,
    onSubmit: suspend (ReviewCard, String) -> String,
) {
    // The layout class decides between one column and two, and it picks the spacing for the
    // current size class.
    val layout = nccLayout()

    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // In two-column mode the summary card sits at the top of the left column. This makes the
        // left column one item taller, which it already is when the review count is odd.
        if (layout.isRegularOrWider) {
            // Two columns side by side; the summary card leads the left one.
            Row(
                horizontalArrangement = Arrangement.spacedBy(layout.pick(16.dp, 20.dp, 24.dp)),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The summary card is skipped when there is no summary or it reports zero
                    // reviews.
                    if (summary != null && summary.total > 0) ReviewsSummaryCard(summary)
                    // key(card.id) ties each row's remembered editing, draft, sending and error
                    // state to its review. Without it, a reload that reorders the list would move
                    // an open editor or a draft onto another card.
                    reviewsColumn(reviews, left = true).forEach { card ->
                        key(card.id) { ReviewRow(card, { onSubmit(card, it) }) }
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    reviewsColumn(reviews, left = false).forEach { card ->
                        key(card.id) { ReviewRow(card, { onSubmit(card, it) }) }
                    }
                }
            }
        } else {
            // Single-column path: same rules as above, with the summary card first and then every
            // review in list order.
            if (summary != null && summary.total > 0) ReviewsSummaryCard(summary)
            reviews.forEach { card ->
                key(card.id) { ReviewRow(card, { onSubmit(card, it) }) }
            }
        }

        // The note compares the server total with the number of cards actually received, so it
        // shows only when the list was cut short.
        summary?.let { s ->
            reviewsTruncationNote(s.total, reviews.size)?.let { note ->
                NccText(
                    text = note,
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    textAlign = TextAlign.Center,
                    style = nccFont(NccFont.Style.Caption, BkColor.faint).copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}

@Composable
private fun ReviewsSummaryCard(summary: ReviewsSummary) {
    // Score on the left, rating distribution on the right.
    val nlc = nccLayout()
    // The URI handler is read during composition so that the click lambda below can use it later.
    val uriHandler = LocalUriHandler.current
    // Lays the card out as a fixed-width score column beside a weighted distribution column that
    // takes the remaining width.
    NccCard(padding = NccDims.cardPadding(nlc)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(nlc.pick(16.dp, 24.dp, 28.dp)),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The average is drawn in a large serif face whose size grows with the layout
                // class.
                NccText(
                    reviewsAvgLabel(summary.rating),
                    style = nccTextStyle(
                        size = nlc.pick(44f, 52f, 56f),
                        weight = FontWeight.Bold,
                        color = BkColor.ink,
                    ).copy(fontFamily = FontFamily.Serif),
                )
                // Five icons whose fill comes from summaryStarIcon, so a fractional average can
                // show a half star.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    (0 until 5).forEach { index ->
                        Icon(
                            imageVector = summaryStarIcon(index, summary.rating),
                            contentDescription = null,
                            modifier = Modifier.size(nlc.pick(16.dp, 18.dp, 19.dp)),
                            tint = BkColor.amber,
                        )
                    }
                }
                NccText(
                    reviewsTotalLabel(summary.total),
                    modifier = Modifier.padding(top = 4.dp),
                    style = nccTextStyle(
                        size = NccFont.size(Body, nlc),
                        weight = FontWeight.SemiBold,
                        color = BkColor.ink,
                    ),
                )
                // publicCount can be lower than total, because reviews that are not public still
                // count in the total.
                NccText(reviewsPublicLabel(summary.publicCount), style = nccFont(Caption, BkColor.muted))
                // Clickable link to the public page, shown only when a
                // non-blank URL is known.
                summary.siteUrl
                    ?.takeIf { it.isNotBlank() }
                    ?.let { url ->
                        val openPage: () -> Unit = remember(uriHandler, url) {
                            { runCatching { uriHandler.openUri(url) } }
                        }
                        // The whole row, text and icon together, is one click target with a button
                        // role, so accessibility services announce it as a button.
                        Row(
                            modifier = Modifier
                                .padding(top = 8.dp)
                                .clickable(role = Role.Button, onClick = openPage),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            NccText(
                                "Vedi la tua pagina pubblica",
                                style = nccTextStyle(
                                    size = NccFont.size(Meta, nlc),
                                    weight = FontWeight.SemiBold,
                                    color = BkColor.azure,
                                ),
                            )
                            // The icon is sized from the Meta text size minus 1dp, so it lines up
                            // with the link text beside it.
                            Icon(
                                imageVector = Icons.AutoMirrored.Outlined.OpenInNew,
                                contentDescription = null,
                                modifier = Modifier.size(NccFont.size(Meta, nlc).dp - 1.dp),
                                tint = BkColor.azure,
                            )
                        }
                    }
            }
            // The top padding lines the first bar up under the large score on the left.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(nlc.pick(8.dp, 10.dp, 11.dp)),
                horizontalAlignment = Alignment.Start,
            ) {
                // dist is read as ordered from five stars down: index 0 becomes the 5-star row and
                // index 4 the 1-star row. Every bar is scaled against summary.total.
                summary.dist.forEachIndexed { index, count ->
                    DistributionRow(5 - index, count, summary.total, nlc)
                }
            }
        }
    }
}

// Opens the link, ignoring any failure (e.g. no app able to handle it).
private fun openUriSafely(handler: UriHandler, url: String) {
    runCatching { handler.openUri(url) }
}

private val reviewsBold: FontWeight = FontWeight.SemiBold

/**
 * One histogram line: the star number, a track that fills in proportion to count over total, and
 * the raw count right-aligned in a fixed 28dp slot so the bars line up.
 */
@Composable
private fun DistributionRow(star: Int, count: Int, total: Int, layout: NccLayoutClass) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.width(30.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
            NccText(
                star.toString(),
                style = nccTextStyle(NccFont.size(NccFont.Style.Meta, layout), reviewsBold, BkColor.ink, true),
            )
            // The star icon is 1 unit smaller than the Caption size, so it sits level with the
            // digit beside it.
            Icon(Icons.Filled.Star, null, Modifier.size((NccFont.size(NccFont.Style.Caption, layout) - 1).dp), tint = BkColor.amber)
        }
        Box(
            modifier = Modifier.weight(1f).height(6.dp).background(BkColor.line.copy(alpha = BkColor.line.alpha * 0.6f), CircleShape),
        ) {
            // The inner bar fills a fraction of the track's width; with total 12 and count 3 the
            // fraction is 0.25, so a quarter of the track is amber.
            Box(
                modifier = Modifier.fillMaxHeight().fillMaxWidth(reviewsDistFraction(count, total)).background(BkColor.amber, CircleShape),
            )
        }
        NccText(
            count.toString(),
            modifier = Modifier.width(28.dp),
            textAlign = TextAlign.End,
            style = nccTextStyle(NccFont.size(NccFont.Style.Caption, layout), reviewsBold, BkColor.muted, true),
        )
    }
}

private fun summaryStarIcon(index: Int, rating: Double): ImageVector {
    // full is the rating this star needs to count as whole, so index 0 needs about 1.0 and index 4
    // about 5.0.
    val full = index + 1.0
    return when {
        // A star is full when the rating is within 0.25 below its threshold, half when within
        // 0.75, and empty otherwise. Example with rating 3.6: index 3 (full 4) gives half, because
        // 3.6 is at least 3.25 but below 3.75; index 4 (full 5) gives an empty star.
        rating >= full - 0.25 -> Icons.Filled.Star
        rating >= full - 0.75 -> Icons.AutoMirrored.Filled.StarHalf
        else -> Icons.Filled.StarBorder
    }
}

// Reply editor of a review row: title with character counter, the reply field,
// its error message and the reply actions.
@Composable
private fun replyEditorContent(
    nlc: NccLayoutClass,
    draft: MutableState<String>,
    card: ReviewCard,
    editing: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    error: MutableState<String>,
    scope: CoroutineScope,
    onSubmit: suspend (String) -> String,
    innerBox: ColumnScope
) {
    // The header row holds the title, which takes the free width, and the live character counter.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The title says "Modifica risposta" only while editing a reply that already exists; a
        // first reply shows "Rispondi pubblicamente".
        val title = if (isReplyEditorOpen(editing) && card.reply != null) "Modifica risposta" else "Rispondi pubblicamente"
        val size = NccFont.size(NccFont.Style.Meta, nlc)
        NccText(
            title, Modifier.weight(1f),
            style = nccTextStyle(size + 1f, FontWeight.Bold, BkColor.ink)
        )
        // The counter shows the untrimmed length against 1000. It turns red only when something is
        // typed but the trimmed text is still under 2 characters, for example " a " (length 3,
        // trimmed 1).
        NccText(
            replyText(draft).length.toString() + "/$REVIEW_REPLY_MAX",
            style = nccTextStyle(
                NccFont.size(NccFont.Style.Caption, nlc), FontWeight.SemiBold,
                if (replyText(draft).trim().length < REVIEW_REPLY_MIN && replyText(draft).length > 0) BkColor.danger else BkColor.faint
            )
        )
    }
    val shape = RoundedCornerShape(10.dp)
    val draftText = replyText(draft)
    // The field is locked while a send is in flight, so the text being sent cannot change under
    // it.
    val fieldEnabled = !isSending(sending)
    val style = nccTextStyle(NccFont.size(NccFont.Style.Body, nlc), color = BkColor.ink)
    val color = SolidColor(BkColor.azure)
    val sizedModifier = Modifier.fillMaxWidth().heightIn(min = 84.dp)
    val framedModifier = sizedModifier.background(Color.White, shape).border(1.dp, BkColor.line2, shape)
    val fieldModifier = framedModifier.padding(12.dp, 10.dp)
    // Input is cut to REVIEW_REPLY_MAX on every change, so a long paste keeps only its first 1000
    // characters and the draft can never exceed the cap.
    BasicTextField(
        draftText, { newText: String -> setReplyText(draft, newText.take(REVIEW_REPLY_MAX)) }, fieldModifier, fieldEnabled,
        textStyle = style, cursorBrush = color
    )
    // An empty error string means no error, and replyError maps it to null, so nothing is drawn.
    val errorText = replyError(error)
    if (errorText != null) {
        NccText(
            errorText,
            style = nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc), FontWeight.SemiBold, BkColor.danger)
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Cancel appears only when editing an existing reply. It closes the editor and clears the
        // error but keeps the draft text; for a first reply the editor stays open and has no
        // cancel.
        if (isReplyEditorOpen(editing) && card.reply != null) {
            NccText(
                "Annulla",
                Modifier.clickable(role = Role.Button) {
                    setReplyEditorOpen(editing, false)
                    setReplyError(error, null)
                }.padding(vertical = 8.dp),
                style = nccTextStyle(NccFont.size(NccFont.Style.Body, nlc), FontWeight.SemiBold, BkColor.azure)
            )
        }
        // The spacer pushes the send button to the right edge whether or not the cancel link is
        // shown.
        Spacer(Modifier.weight(1f))
        val buttonTitle = reviewReplyButtonTitle(card.reply)
        // The callback is rebuilt only when draft, scope, onSubmit or editing change, not on every
        // recomposition.
        val onSend = remember(draft, scope, onSubmit, editing) {
            ReviewRowSendAction(scope, draft, onSubmit, sending, error, editing)
        }
        // The sending flag is passed to the button, and the button is enabled only while the
        // trimmed draft is between 2 and 1000 characters and no send is running.
        NccButton(
            buttonTitle, onSend, NccButtonStyle.Azure,
            Modifier.widthIn(max = nlc.pick(220.dp, 240.dp, 260.dp)),
            Icons.AutoMirrored.Filled.Send,
            isSending(sending),
            reviewReplyValid(replyText(draft)) && !isSending(sending)
        )
    }
}

// Content of a single review card: guest header with rating and date, route and
// driver, comment, guest location, privacy notice and the reply area.
@Composable
private fun ReviewRowBody(
  card: ReviewCard,
  nlc: NccLayoutClass,
  replyEditor: @Composable () -> Unit,
  editing: MutableState<Boolean>,
  replyDraft: MutableState<String>,
  replyError: MutableState<String>,
) {
  // The card stacks, in this order: header, route and driver, comment, location, privacy notice
  // and reply area.
  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
      NccAvatar(card.guestName, size = nlc.pick(44.dp, 48.dp, 52.dp), style = NccAvatarStyle.Soft)
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
          NccText(
            card.guestName,
            Modifier.weight(1f),
            style = nccTextStyle(NccFont.size(NccFont.Style.RowTitle, nlc) + 1, FontWeight.Bold, BkColor.ink),
          )
          // Reviews that are not public are flagged here and again by the amber notice further
          // down.
          if (!card.isPublic) {
            NccPill("Non pubblica", BkChipTone.Amber, icon = Icons.Outlined.VisibilityOff)
          }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
          // The per-review stars use a rounded whole rating rather than half stars: 3.5 rounds to
          // 4 filled stars and 3.4 to 3.
          val stars = Math.round(card.rating).toInt()
          Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            for (i in 0 until 5) {
              Icon(
                if (i < stars) Icons.Filled.Star else Icons.Filled.StarBorder,
                null,
                Modifier.size(nlc.pick(13.dp, 14.dp, 15.dp)),
                tint = if (i < stars) BkColor.amber else BkColor.line2,
              )
            }
          }
          // The date label is skipped when createdAt is null; a string that cannot be parsed is
          // shown as it is.
          reviewDateLabel(card.createdAt)?.let {
            NccText(it, maxLines = 1, style = nccFont(NccFont.Style.Caption, BkColor.muted))
          }
        }
      }
    }

    // Blank route or driver values are treated as absent, and the row is drawn only when at least
    // one of them has text.
    val route = card.route?.takeIf { it.isNotBlank() }
    val driverName = card.driverName?.takeIf { it.isNotBlank() }
    if (route != null || driverName != null) {
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (route != null) {
          NccText(
            route,
            Modifier.weight(1f),
            style = nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc), FontWeight.SemiBold, BkColor.muted),
          )
        } else {
          // With no route, this spacer takes the free width so the driver pill still sits at the
          // right edge.
          Spacer(Modifier.weight(1f))
        }
        if (driverName != null) {
          NccPill(driverName, BkChipTone.Neutral, icon = Icons.Filled.Person)
        }
      }
    }

    // A blank comment is replaced by an italic placeholder, so each card always has a body line.
    val comment = card.comment?.takeIf { it.isNotBlank() }
    if (comment != null) {
      NccText(comment, style = nccTextStyle(NccFont.size(NccFont.Style.Body, nlc), color = BkColor.ink))
    } else {
      NccText(
        "Nessun commento scritto.",
        style = nccFont(NccFont.Style.Meta, BkColor.faint).copy(fontStyle = FontStyle.Italic),
      )
    }

    // The location line is drawn only when guestLocation has non-blank text.
    card.guestLocation?.takeIf { it.isNotBlank() }?.let { location ->
      Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(NccIcons.mappin, null, Modifier.size(14.dp), tint = BkColor.muted)
        NccText(location, style = nccFont(NccFont.Style.Caption, BkColor.muted))
      }
    }

    // The privacy note is shown only for reviews that are not public, and its text depends on
    // publicBlockReason.
    if (!card.isPublic) {
      NccNotice(
        NccNoticeTone.Amber,
        icon = NccIcons.clock,
        text = reviewPrivacyNote(card.publicBlockReason, card.moderationStatus),
      )
    }

    // Reply area: editor while editing, the existing reply, the editor when a reply
    // is allowed, otherwise a note that replying is not possible.
    val reply = card.reply?.takeIf { it.isNotEmpty() }
    when {
      // The order of the branches matters. An open editor wins over an existing reply, which is
      // how "Modifica" swaps the reply panel for the editor. An empty reply string counts as no
      // reply, and that falls through to the editor when canReply is true.
      editing.value -> replyEditor()
      reply != null -> InnerBox {
        ownReplyContent(card, reply, nlc, replyDraft, editing, replyError)
      }
      card.canReply -> replyEditor()
      else -> NccText(
        "Non \u00e8 possibile rispondere a questa recensione.",
        style = nccFont(NccFont.Style.Caption, BkColor.faint),
      )
    }
  }
}

/**
 * Shows the saved reply with its date. When replying is allowed it also offers an edit action that
 * copies the reply into the draft, clears the row's error and opens the editor.
 */
@Composable
private fun ColumnScope.ownReplyContent(
    card: ReviewCard,
    text: String,
    nlc: NccLayoutClass,
    replyDraft: MutableState<String>,
    replySheetOpen: MutableState<Boolean>,
    replyError: MutableState<String>,
) {
    // The owner's own reply — inset azure panel.
    Row(verticalAlignment = Alignment.CenterVertically) {
        NccText(
            "La tua risposta",
            modifier = Modifier.weight(1f),
            style = nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc) + 1, FontWeight.Bold, BkColor.Ink),
        )
        // Without canReply the reply is still shown, but it cannot be edited.
        if (card.canReply) {
            Row(
                modifier = Modifier.clickable(
                    role = Role.Button,
                    onClick = {
                        // Edit: prefill the draft with the current reply,
                        // clear any error and open the reply sheet.
                        replyDraft.value = text
                        replyError.value = ""
                        replySheetOpen.value = true
                    },
                ),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Edit, contentDescription = null, modifier = Modifier.size(15.dp), tint = BkColor.Azure)
                NccText(
                    "Modifica",
                    style = nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc), FontWeight.SemiBold, BkColor.Azure),
                )
            }
        }
    }
    // replyAt goes through the same date formatting as createdAt, and the label is skipped when
    // replyAt is null.
    reviewDateLabel(card.replyAt)?.let {
        NccText(it, style = nccFont(NccFont.Style.Caption, BkColor.Muted))
    }
    NccText(
        text,
        style = nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc) + 1, color = BkColor.Ink),
    )
}

/**
 * A tinted, bordered panel shared by the saved reply and the reply editor, so both look the same.
 */
@Composable
private fun InnerBox(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BkColor.Azure.copy(alpha = 0.05f), RoundedCornerShape(NccRadius.Tile))
            .border(1.dp, BkColor.Azure.copy(alpha = 0.18f), RoundedCornerShape(NccRadius.Tile))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/**
 * Loads the reviews and their summary into state.
 * @return whether the load succeeded (so the caller can pick its toast).
 */
private suspend fun loadReviews(
    api: NccApi,
    reviews: MutableState<List<ReviewCard>>,
    summary: MutableState<ReviewsSummary?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>
): Boolean {
    // The spinner shows only when no reviews are on screen yet; a refresh with a filled list keeps
    // the list visible instead of replacing it with a spinner.
    loading.value = reviews.value.isEmpty()
    // A stale error is cleared before the request, so a retry that succeeds leaves no error
    // behind.
    error.value = null
    val result = runCatching { api.getReviews() }
    if (result.isSuccess) {
        val response = result.getOrThrow()
        // On success both the list and the summary are replaced; on failure both keep their
        // previous values.
        reviews.value = response.reviews
        summary.value = response.summary
    }
    // Reviews already on screen stay; the error is shown only when there is nothing to show.
    val failure = result.exceptionOrNull()
    // With reviews already loaded, a failed refresh only shows up in the return value; the error
    // screen appears only when the list is empty.
    if (failure != null && reviews.value.isEmpty()) {
        error.value = failure.message ?: "Errore di caricamento."
    }
    // loading is reset on both paths, so the spinner always ends after one call.
    loading.value = false
    return result.isSuccess
}

/**
 * Sends the trimmed reply, then reloads the reviews. Returns an error string to surface
 * in the card, else null. The reply and the reload share one try.
 */
private suspend fun submitReply(
    api: NccApi,
    reviews: MutableState<List<ReviewCard>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    summary: MutableState<ReviewsSummary?>,
    toast: MutableState<BkToastData?>,
    card: ReviewCard,
    text: String
): String? {
    try {
        // The trimmed text is sent, which matches the trimmed length that reviewReplyValid checks.
        // The reload starts only after the server accepts the reply.
        api.replyToReview(card.id, text.trim())
        // loadReviews catches failures of getReviews itself and reports them through its return
        // value, so the catch below sees failures of replyToReview. Because the list is not empty
        // here, a failed reload leaves the current cards and no screen error.
        val published = loadReviews(api, reviews, summary, loading, error)
        // The reply is already accepted at this point. A failed reload therefore gives an amber
        // toast that asks for a pull-to-refresh, not an error.
        toast.value = if (published) BkToastData("Risposta pubblicata", BkChipTone.Ok) else BkToastData("Risposta inviata — tira giù per aggiornare", BkChipTone.Amber)
        return null
    } catch (e: Exception) {
        // The exception message is expected to be a server code such as "forbidden" and is mapped
        // to user-facing text; a null message becomes the network-error text.
        return reviewReplyErrorMessage(e.message)
    }
}

/**
 * List item showing a spinner while loading, the error with a retry, the empty state,
 * or the reviews with their summary.
 */
@Composable
private fun LazyItemScope.ReviewsItem(
    api: NccApi,
    reviews: MutableState<List<ReviewCard>>,
    summary: MutableState<ReviewsSummary?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    toast: MutableState<BkToastData?>
) {
    // The error is read once into a local so that the branch test and the text shown use the same
    // value.
    val messageFromState = error.value
    // The branches are checked in priority order: loading, then error, then empty list, then
    // content.
    if (loading.value) {
        Box(
            Modifier.fillMaxWidth().padding(top = 60.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = BkColor.Azure, strokeWidth = 2.dp)
        }
    } else if (messageFromState != null) {
        // The retry reloads into the same state objects, and the error clears as soon as the
        // reload starts. It is remembered per api, so a new closure is built only when the api
        // changes.
        val retry: suspend () -> Unit = remember(api) {
            { loadReviews(api, reviews, summary, loading, error) }
        }
        NccErrorState(
            "Impossibile caricare",
            messageFromState,
            retry,
            Modifier.padding(top = 24.dp)
        )
    } else if (reviews.value.isEmpty()) {
        NccEmptyState(
            Icons.Outlined.Reviews,
            "Nessuna recensione ancora",
            Modifier.padding(top = 24.dp),
            "Quando un ospite ti recensirà, la troverai qui e potrai rispondere pubblicamente."
        )
    } else {
        // submitReply returns null on success; orEmpty turns that into "", so each row's onSubmit
        // gets "" for success and a message otherwise.
        val onReply: suspend (ReviewCard, String) -> String = remember(api) {
            { card, text -> submitReply(api, reviews, loading, error, summary, toast, card, text).orEmpty() }
        }
        ReviewsBody(reviews.value, summary.value, onReply)
    }
}

/** Recensioni ricevute con il riepilogo; tira giù per aggiornare, rispondi da ogni scheda. */
@Composable
fun ReviewsScreen(api: NccApi, onBack: () -> Unit, contentPadding: PaddingValues = PaddingValues()) {
    // Requests light status bar icons for this screen.
    StatusBarIcons(dark = false)
    // The screen's state lives here and is handed down as MutableState objects, so loadReviews and
    // submitReply can update it from coroutines.
    val reviews = remember { mutableStateOf<List<ReviewCard>>(emptyList()) }
    val summary = remember { mutableStateOf<ReviewsSummary?>(null) }
    // loading starts true so the first frame shows a spinner instead of a flash of the empty state
    // before the first load begins.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    // Keyed on Unit, so the first load runs once when the screen enters composition and is not
    // restarted on recomposition.
    LaunchedEffect(Unit) { loadReviews(api, reviews, summary, loading, error) }
    Box(Modifier.fillMaxSize()) {
        // The refresh runs the same load as on entry; because loading stays false when cards
        // exist, the pull gesture does not swap the list for a spinner.
        NccPage(
            onRefresh = { loadReviews(api, reviews, summary, loading, error) },
            contentPadding = contentPadding,
            header = { NccPushHeader(title = "Recensioni", onBack = onBack) },
        ) {
            // The whole screen body is a single lazy item, so the reviews are laid out by
            // ReviewsBody and not by the lazy list.
            item { ReviewsItem(api, reviews, summary, loading, error, toast) }
        }
        // The toast is laid over the page at the bottom, lifted by the page's bottom padding plus
        // 12dp. Dismissing it clears the toast state.
        BkToast(
            data = toast.value,
            onDismiss = { toast.value = null },
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = contentPadding.calculateBottomPadding() + 12.dp),
        )
    }
}

/** Una recensione con la risposta e l'editor per rispondere o modificarla. */
@Composable
private fun ReviewRow(card: ReviewCard, onSubmit: suspend (String) -> String) {
    // The coroutine scope is tied to this row, and it is passed on for building the send action.
    val nlc = nccLayout()
    val scope = rememberCoroutineScope()
    // A new or changed reply closes the editor and empties the draft.
    val editing = remember(card.id, card.reply) { mutableStateOf(false) }
    val draft = remember(card.id, card.reply) { mutableStateOf("") }
    // sending and error are not keyed to the reply, so they outlive the editor reset caused by a
    // changed card.reply.
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    NccCard(padding = NccDims.cardPadding(nlc)) {
        ReviewRowBody(
            card, nlc,
            { InnerBox { replyEditorContent(nlc, draft, card, editing, sending, error, scope, onSubmit, this) } },
            editing, draft, error,
        )
    }
}

/**
 * Thin accessors over the row's state. The error slot stores "" for no error, and replyError and
 * setReplyError convert that to and from null.
 */
private fun isReplyEditorOpen(s: MutableState<Boolean>): Boolean = s.value
private fun setReplyEditorOpen(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun replyText(s: MutableState<String>): String = s.value
private fun setReplyText(s: MutableState<String>, v: String) { s.value = v }
private fun isSending(s: MutableState<Boolean>): Boolean = s.value
private fun replyError(s: MutableState<String>): String? = s.value.ifEmpty { null }
private fun setReplyError(s: MutableState<String>, v: String?) { s.value = v.orEmpty() }
