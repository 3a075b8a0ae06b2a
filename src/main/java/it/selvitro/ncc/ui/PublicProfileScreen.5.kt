/*
 * Builds the public profile editor as one vertical column of sections: a live preview card, a
 * reviews group, a group that gets the API, a group of inline text fields and an optional amber
 * notice. All state is hoisted, so the caller owns every MutableState passed in. The photo,
 * business-name and bio states go both to the preview card and to the fields below, so one state
 * object drives each preview part and its input. Each input reads through a getter and writes
 * through a setter, and both are given the same state. The notice depends on the caller's
 * emailChanging flag and on the profile state.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Email
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.PublicProfileData
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccCardLabel
import it.selvitro.ncc.design.NccCardTint
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccInlineFieldRow
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone

// Body of the public profile screen: the client-view card, the reviews group, the
// API-backed group, the editable profile fields and the notice about the login email.
@Composable
private fun PublicProfileContent(
    api: NccApi,
    emailChanging: Boolean,
    layoutClass: NccLayoutClass,
    onAction: () -> Unit,
    photoState: MutableState<String?>,
    businessNameState: MutableState<String>,
    bioState: MutableState<String>,
    reviewsState: MutableState<Boolean>,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    profileState: MutableState<PublicProfileData?>,
) {
    // The outer 14dp spacing separates the sections, while each label-and-content pair below uses
    // 10dp, so a label sits closer to its own block than to the next section.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Card preview live
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NccCardLabel(text = "Come ti vedono i clienti", color = BkColor.Azure)
            // The padding comes from layoutClass, so the preview follows the screen's size class.
            // The content lambda gets the same states the fields below edit, so the card shows
            // edits on recomposition.
            NccCard(
                padding = NccDims.cardPadding(layoutClass),
                tint = NccCardTint.Azure,
                content = {
                    cardContent(layoutClass, photoState, businessNameState, bioState)
                },
            )
        }

        // Recensioni
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NccCardLabel(text = "Recensioni", color = BkColor.Azure)
            // This group holds a single item, which gets the screen's onAction callback together
            // with reviewsState.
            NccGroup(content = {
                item { reviewsItem(onAction, reviewsState) }
            })
        }

        // This is the only group that receives api, and it shares photoState with the preview
        // card.
        NccGroup(content = {
            item { contactItem(api, photoState) }
        })

        NccGroup(content = {
            item {
                NccInlineFieldRow(
                    icon = Icons.Outlined.Description,
                    label = "Ragione sociale *",
                ) {
                    InlineText(
                        value = businessName(businessNameState),
                        onValueChange = { setBusinessName(businessNameState, it) },
                    )
                }
            }
            item {
                NccInlineFieldRow(
                    icon = Icons.AutoMirrored.Outlined.Notes,
                    label = "Bio pubblica (max 600)",
                ) {
                    // An edit that would go past 600 characters is dropped whole, not truncated.
                    // For example, pasting 20 characters into a 590-character bio leaves the old
                    // text unchanged, so the limit in the label always holds.
                    InlineText(
                        value = bio(bioState),
                        onValueChange = { if (it.length <= 600) setBio(bioState, it) },
                        placeholder = "Racconta la tua attività ai clienti…",
                        singleLine = false,
                    )
                }
            }
            item {
                NccInlineFieldRow(
                    icon = NccIcons.phone,
                    label = "Telefono",
                ) {
                    // KeyboardType.Phone only picks the soft keyboard. Nothing here filters the
                    // characters, so any text reaches setPhone.
                    InlineText(
                        value = phone(phoneState),
                        onValueChange = { setPhone(phoneState, it) },
                        keyboardType = KeyboardType.Phone,
                    )
                }
            }
            item {
                // Email di LOGIN: cambiarla cambia l'accesso immediatamente.
                NccInlineFieldRow(
                    icon = Icons.Outlined.Email,
                    label = "Email di accesso",
                ) {
                    // This is the only field with a tag. As with the phone field, the keyboard
                    // type is a hint and does not validate the address.
                    InlineText(
                        value = email(emailState),
                        onValueChange = { setEmail(emailState, it) },
                        keyboardType = KeyboardType.Email,
                        tag = "profile-email",
                    )
                }
            }
        })

        // Both conditions must hold. While currentProfile yields null, no notice appears even if
        // emailChanging is true.
        if (emailChanging && currentProfile(profileState) != null) {
            NccNotice(
                tone = NccNoticeTone.Amber,
                text = "⚠️ Cambiando l'email, da subito accederai con quella nuova.",
            )
        }
    }
}
