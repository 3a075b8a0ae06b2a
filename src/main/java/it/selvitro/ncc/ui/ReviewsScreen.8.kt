package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.ReviewCard
import it.selvitro.ncc.design.NccAvatar
import it.selvitro.ncc.design.NccAvatarStyle
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccTextStyle

// Content of a single review card: guest header with rating and date, route and
// driver, comment, guest location, privacy notice and the reply area.
@Composable
private fun ReviewRowBody(
  card: ReviewCard,
  nlc: NccLayoutClass,
  replyEditor: @Composable () -> Unit,
  editing: MutableState<Boolean>,
  replyDraft: MutableState<*>,
  replySending: MutableState<*>,
) {
  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
      NccAvatar(card.guestName, size = nlc.pick(44.dp, 48.dp, 52.dp), style = NccAvatarStyle.Soft)
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
          // The guest name is drawn one size step larger than a normal row title.
          NccText(
            card.guestName,
            Modifier.weight(1f),
            style = nccTextStyle(NccFont.size(NccFont.Style.RowTitle, nlc) + 1, FontWeight.Bold, BkColor.ink),
          )
          // A non-public review shows both this pill and the privacy notice below.
          if (!card.isPublic) {
            NccPill("Non pubblica", BkChipTone.Amber, icon = Icons.Outlined.VisibilityOff)
          }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
          // Half-way ratings round up, so 3.5 fills four stars and 3.49 fills three. A rating
          // above 5 fills all five, and anything below 0.5 fills none.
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
          // No date caption is shown when the label cannot be produced.
          reviewDateLabel(card.createdAt)?.let {
            NccText(it, maxLines = 1, style = nccFont(NccFont.Style.Caption, BkColor.muted))
          }
        }
      }
    }

    // Blank strings count as absent, so an empty route or driver name shows no row.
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
          // Without a route, this spacer keeps the driver pill pushed to the trailing edge.
          Spacer(Modifier.weight(1f))
        }
        if (driverName != null) {
          NccPill(driverName, BkChipTone.Neutral, icon = Icons.Filled.Person)
        }
      }
    }

    val comment = card.comment?.takeIf { it.isNotBlank() }
    if (comment != null) {
      NccText(comment, style = nccTextStyle(NccFont.size(NccFont.Style.Body, nlc), color = BkColor.ink))
    } else {
      // A missing or blank comment is shown as an italic placeholder rather than leaving a gap.
      NccText(
        "Nessun commento scritto.",
        style = nccFont(NccFont.Style.Meta, BkColor.faint).copy(fontStyle = FontStyle.Italic),
      )
    }

    card.guestLocation?.takeIf { it.isNotBlank() }?.let { location ->
      Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(NccIcons.mappin, null, Modifier.size(14.dp), tint = BkColor.muted)
        NccText(location, style = nccFont(NccFont.Style.Caption, BkColor.muted))
      }
    }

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
      // Order matters. While editing, the editor replaces the existing reply. An existing reply is
      // shown even when canReply is true. The editor appears for a new reply only when there is
      // none. The reply is kept when merely non-empty, so a whitespace-only reply still counts as
      // present.
      editing.value -> replyEditor()
      reply != null -> InnerBox {
        ReviewReplyBlock(card, reply, nlc, replyDraft, editing, replySending)
      }
      card.canReply -> replyEditor()
      else -> NccText(
        "Non \u00e8 possibile rispondere a questa recensione.",
        style = nccFont(NccFont.Style.Caption, BkColor.faint),
      )
    }
  }
}
