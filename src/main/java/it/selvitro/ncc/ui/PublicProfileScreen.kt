/*
 * Loads the account's public profile into editable form state, lets the user change it and sends
 * it back. PublicProfileScreen fetches the profile through the api and copies each field into its
 * own state holder. Saving turns those holders into a request with buildPublicProfileBody and then
 * reloads, so the form shows what the server returned. A changed email goes through a confirmation
 * dialog first. The header preview, logo field and reviews row receive the same MutableState
 * objects the form writes, so they update as the user types. A review summary is fetched
 * separately, and the layout switches between one column and two.
 */
package it.selvitro.ncc.ui

import it.selvitro.ncc.data.ProfileUpdateBody
import it.selvitro.ncc.data.ReviewsSummary
import java.util.Locale
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.PublicProfileData
import it.selvitro.ncc.data.publicProfile
import it.selvitro.ncc.data.updatePublicProfile
import it.selvitro.core.design.BkChipTone
import it.selvitro.ncc.design.NccCardTint
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccDims
import androidx.compose.ui.text.font.FontFamily
import it.selvitro.ncc.design.NccCardLabel
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccDateField
import it.selvitro.ncc.design.NccDateFieldStyle
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccInlineFieldRow
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.automirrored.filled.StarHalf
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.outlined.Reviews
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import it.selvitro.ncc.design.NccBareTextField
import it.selvitro.ncc.design.NccRadius

/**
 * Builds the update request from raw form values. The text fields that always exist are trimmed
 * and sent even when empty. A null expiry date is sent as an empty string. Phone and bio that are
 * blank after trimming become null, and so does a null or blank email. The avatar URL is passed
 * untouched. For example, phone "  " gives null, and a nccAuthExpiry of null gives "".
 */
fun buildPublicProfileBody(
    businessName: String,
    phone: String,
    bio: String,
    avatarUrl: String?,
    email: String?,
    vatNumber: String,
    companyCity: String,
    nccAuthNumber: String,
    nccAuthExpiry: String?,
    licenseNumber: String,
    licenseExpiry: String?,
    insuranceExpiry: String?,
): ProfileUpdateBody = ProfileUpdateBody(
    businessName = businessName.trim(),
    vatNumber = vatNumber.trim(),
    companyCity = companyCity.trim(),
    nccAuthNumber = nccAuthNumber.trim(),
    nccAuthExpiry = nccAuthExpiry?.trim().orEmpty(),
    licenseNumber = licenseNumber.trim(),
    licenseExpiry = licenseExpiry?.trim().orEmpty(),
    insuranceExpiry = insuranceExpiry?.trim().orEmpty(),
    phone = phone.trim().takeIf { it.isNotEmpty() },
    bio = bio.trim().takeIf { it.isNotEmpty() },
    avatarUrl = avatarUrl,
    email = email?.trim()?.takeIf { it.isNotEmpty() },
)

/**
 * Returns null when there is no summary, so the caller shows no subtitle. A total of zero or less
 * gives the "no reviews yet" text. Otherwise it gives the rating and a count with singular or
 * plural wording: rating 4.0 with total 1 gives "4,0 · 1 recensione".
 */
fun reviewsSummaryLabel(summary: ReviewsSummary?): String? {
    if (summary == null) return null
    if (summary.total <= 0) return "Nessuna recensione ancora"
    // Locale.ITALY makes the decimal separator a comma, and %.1f keeps one decimal digit.
    val rating = String.format(Locale.ITALY, "%.1f", summary.rating)
    return "$rating · ${if (summary.total == 1) "1 recensione" else "${summary.total} recensioni"}"
}

/**
 * Screen entry point. The profile and the review summary are requested once when it enters
 * composition. Every form field lives in local remembered state and is reset from the server after
 * each successful load.
 */
@Composable
fun PublicProfileScreen(
    api: NccApi,
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(),
    onOpenReviews: () -> Unit = {},
) {
    StatusBarIcons(dark = false)
    val scope = rememberCoroutineScope()

    // The layout class is read once per composition. It chooses the single-column or two-column
    // arrangement, where the save button goes, and the logo size.
    val nlc = nccLayout()

    // Stato della schermata e del form.
    var profile by remember { mutableStateOf<PublicProfileData?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var loadFailed by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }

    // This field and a few below are kept as MutableState objects, not only as delegated vars,
    // because the objects themselves are handed to the header, logo and reviews composables. Those
    // composables read and write the same value the form uses.
    val businessNameState = remember { mutableStateOf("") }
    var businessName by businessNameState
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    val bioState = remember { mutableStateOf("") }
    var bio by bioState
    val avatarUrlState = remember { mutableStateOf<String?>(null) }
    var avatarUrl by avatarUrlState
    var vatNumber by remember { mutableStateOf("") }
    var companyCity by remember { mutableStateOf("") }
    var nccAuthNumber by remember { mutableStateOf("") }
    var nccAuthExpiry by remember { mutableStateOf<String?>(null) }
    var licenseNumber by remember { mutableStateOf("") }
    var licenseExpiry by remember { mutableStateOf<String?>(null) }
    var insuranceExpiry by remember { mutableStateOf<String?>(null) }
    var showEmailDialog by remember { mutableStateOf(false) }
    val reviewsSummaryState = remember { mutableStateOf<ReviewsSummary?>(null) }
    var reviewsSummary by reviewsSummaryState

    // Il cambio email e' un'operazione critica (cambia la chiave di
    // accesso) -> richiede conferma esplicita tramite dialog.
    val emailChanged = run {
        val current = email.trim().lowercase()
        val profileEmail = profile?.email?.trim()?.lowercase().orEmpty()
        current != profileEmail
    }

    // Each call clears the failure flag and shows the spinner, then replaces every form field with
    // the server's values. Any unsaved edits are discarded. If the request fails, the previous
    // profile and fields stay as they were and only the flags change.
    suspend fun load() {
        isLoading = true
        loadFailed = false
        runCatching { api.publicProfile() }
            .onSuccess { p ->
                profile = p
                businessName = p.businessName.orEmpty()
                phone = p.phone.orEmpty()
                email = p.email.orEmpty()
                bio = p.bio.orEmpty()
                avatarUrl = p.avatarUrl
                // Dati aziendali: si pre-compilano dal profilo.
                vatNumber = p.vatNumber.orEmpty()
                companyCity = p.companyCity.orEmpty()
                nccAuthNumber = p.nccAuthNumber.orEmpty()
                nccAuthExpiry = p.nccAuthExpiry
                licenseNumber = p.licenseNumber.orEmpty()
                licenseExpiry = p.licenseExpiry
                insuranceExpiry = p.insuranceExpiry
                isLoading = false
            }
            .onFailure {
                isLoading = false
                loadFailed = true
            }
    }

    // Salva i campi del form e, se riesce, ricarica il profilo.
    suspend fun save() {
        // Clears the previous save error and marks a save as running, which disables the save
        // button and changes its label.
        isSaving = true
        saveError = null
        runCatching {
            // Email is sent only when it differs from the loaded one. Otherwise null goes in, and
            // buildPublicProfileBody keeps it null.
            api.updatePublicProfile(
                buildPublicProfileBody(
                    businessName, phone, bio, avatarUrl, if (emailChanged) email else null, vatNumber, companyCity,
                    nccAuthNumber, nccAuthExpiry, licenseNumber, licenseExpiry, insuranceExpiry,
                ),
            )
        }
            .onSuccess {
                toast = BkToastData("Profilo salvato.")
                // The reload runs inside the save, so isSaving stays true until the fresh profile
                // has been applied.
                load()
            }
            .onFailure {
                // The exception message, which may be null, is kept and also shown in a danger
                // toast, with a fixed fallback text when it is null.
                saveError = it.message
                toast = BkToastData(it.message ?: "Impossibile salvare il profilo.", BkChipTone.Danger)
            }
        // Reached after both success and failure, so the button is always re-enabled.
        isSaving = false
    }

    // This effect and the review summary effect below are keyed on Unit, so each runs once while
    // the screen stays composed, independently and concurrently. A failed summary request leaves
    // the reviews row hidden.
    LaunchedEffect(Unit) { load() }

    // Riepilogo recensioni, best-effort: in caso di errore resta null.
    LaunchedEffect(Unit) { reviewsSummary = runCatching { api.getReviews().summary }.getOrNull() }

    // True only in the compact layout once the profile has loaded. It decides whether the save
    // button sits in the page footer (true) or under the company section in the wide layout.
    val showEmailAction = nlc == NccLayoutClass.Compact && !isLoading && !loadFailed

    // Il cambio email passa prima dal dialog di conferma.
    val saveAction = @Composable {
        // A changed email opens the confirmation dialog instead of saving. The save then starts
        // from the dialog's confirm button.
        Button(
            onClick = {
                if (emailChanged) showEmailDialog = true
                else scope.launch { save() }
            },
            enabled = !isSaving,
        ) { Text(if (isSaving) "Salvataggio…" else "Salva") }
    }

    // Shared by both layouts. The reviews group appears as soon as any summary has arrived,
    // including one with zero reviews, which shows the "no reviews yet" label.
    val publicSection = @Composable {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NccCardLabel("Come ti vedono i clienti", color = BkColor.azure)
            // The state objects are passed, not their values, so the preview reflects typing
            // immediately.
            NccCard(padding = NccDims.cardPadding(nlc), tint = NccCardTint.Azure) { PublicProfileHeader(nlc, avatarUrlState, businessNameState, bioState, this) }
            NccCardLabel("Profilo pubblico", color = BkColor.azure)
            NccGroup {
                // Writes to avatarUrlState, which the header preview above also reads.
                item { PublicProfileLogoField(api, avatarUrlState) }
                item { NccInlineFieldRow(icon = Icons.Outlined.Person, label = "Nome attività") { InlineText(businessName, { businessName = it }, placeholder = "Es. Autoservizi Rossi", testTag = "profile-business-name") } }
                item { NccInlineFieldRow(icon = Icons.Outlined.Phone, label = "Telefono") { InlineText(phone, { phone = it }, placeholder = "Es. +39 000 0000000", testTag = "profile-phone") } }
                // The label is recomputed from emailChanged on each keystroke, warning that the
                // new address still needs confirming.
                item { NccInlineFieldRow(icon = Icons.Outlined.Email, label = if (emailChanged) "Email (da confermare)" else "Email") { InlineText(email, { email = it }, placeholder = "Es. nome@example.example", testTag = "profile-email") } }
                item { NccInlineFieldRow(icon = Icons.Outlined.Info, label = "Bio") { InlineText(bio, { bio = it }, placeholder = "Descrivi il tuo servizio", testTag = "profile-bio") } }
            }
            reviewsSummary?.let {
                NccGroup { item { ReviewsRow(onOpenReviews, reviewsSummaryState) } }
            }
        }
    }

    val companySection = @Composable {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            NccCardLabel("Dati aziendali (visibili solo a te)", color = BkColor.azure)
            NccGroup {
                item { NccInlineFieldRow(icon = Icons.Outlined.Badge, label = "P. IVA", tint = NccColor.okInk) { InlineText(vatNumber, { vatNumber = it }, placeholder = "Es. 01234567890", monospace = true, testTag = "profile-vat-number") } }
                item { NccInlineFieldRow(icon = Icons.Outlined.PinDrop, label = "Città") { InlineText(companyCity, { companyCity = it }, placeholder = "Es. Sorrento", testTag = "profile-company-city") } }
                item { NccInlineFieldRow(icon = Icons.Outlined.Description, label = "Autorizzazione NCC — numero") { InlineText(nccAuthNumber, { nccAuthNumber = it }, placeholder = "Es. 123/2024", testTag = "profile-ncc-number") } }
                // Expiry dates are nullable strings. A null value reaches buildPublicProfileBody
                // and is sent as an empty string.
                item { NccDateField(label = "Autorizzazione NCC — scadenza", value = nccAuthExpiry, onValueChange = { nccAuthExpiry = it }, style = NccDateFieldStyle.Inline(icon = NccIcons.calendar, tint = BkColor.amber), testTag = "profile-ncc-expiry") }
                item { NccDateField(label = "Assicurazione — scadenza", value = insuranceExpiry, onValueChange = { insuranceExpiry = it }, style = NccDateFieldStyle.Inline(icon = Icons.Outlined.Shield, tint = NccColor.okInk), testTag = "profile-insurance-expiry") }
                // Every edit is upper-cased before it is stored, so typing "na12" keeps "NA12".
                item { NccInlineFieldRow(icon = Icons.Outlined.CreditCard, label = "Patente / CQC — numero") { InlineText(licenseNumber, { licenseNumber = it.uppercase() }, placeholder = "Es. NA1234567X", monospace = true, testTag = "profile-license-number") } }
                item { NccDateField(label = "Patente / CQC — scadenza", value = licenseExpiry, onValueChange = { licenseExpiry = it }, style = NccDateFieldStyle.Inline(icon = NccIcons.clock, tint = BkColor.amber), testTag = "profile-license-expiry") }
            }
        }
    }

    // The Box lets the toast overlay the page at the bottom.
    Box(Modifier.fillMaxSize()) {
        NccPage(
            header = { NccPushHeader(title = "Profilo pubblico", onBack = onBack, kicker = "Profilo") },
            contentPadding = contentPadding,
            footer = if (showEmailAction) saveAction else null,
            content = {
                item {
                    // The retry coroutine belongs to this item's composition scope, not to the
                    // screen-level scope used for saving.
                    val retryScope = rememberCoroutineScope()
                    // Loading takes precedence over failure, and both take precedence over the
                    // form. While either is showing, the footer also has no save button.
                    when {
                        isLoading -> Box(
                            Modifier.fillMaxWidth().padding(vertical = 48.dp),
                            contentAlignment = Alignment.Center,
                        ) { CircularProgressIndicator() }
                        loadFailed -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            NccText("Impossibile caricare i dati del profilo.")
                            TextButton(onClick = { retryScope.launch { load() } }) { Text("Riprova") }
                        }
                        nlc == NccLayoutClass.Compact -> Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            publicSection()
                            companySection()
                        }
                        // Layout largo: due colonne, il salvataggio resta nel contenuto.
                        else -> Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                            // Two equal-weight columns: public data on the left, company data on
                            // the right.
                            Column(Modifier.weight(1f)) { publicSection() }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                                companySection()
                                // In the wide layout showEmailAction is always false, so the save
                                // button is placed here.
                                if (!showEmailAction) saveAction()
                            }
                        }
                    }
                }
            })

        // Lifted by the caller's bottom padding plus 12dp so it clears any bottom bar. Dismissal
        // clears the toast state.
        BkToast(
            data = toast,
            onDismiss = { toast = null },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding() + 12.dp))
    }

    // Cancelling only closes the dialog. The edited email stays in the field and still counts as
    // changed.
    if (showEmailDialog) {
        AlertDialog(
            onDismissRequest = { showEmailDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showEmailDialog = false
                    scope.launch { save() }
                }) { Text("Conferma") }
            },
            dismissButton = {
                TextButton(onClick = { showEmailDialog = false }) { Text("Annulla") }
            },
            title = {
                NccText(
                    "Confermi la nuova email di accesso?\n" + email.trim(),
                    style = nccTextStyle(17f, FontWeight.Bold, BkColor.ink),
                )
            },
            text = { Text("La nuova email sarà usata per accedere.") },
            containerColor = BkColor.card,
        )
    }
}

// Profile header: logo preview beside the business name and bio.
@Composable private fun PublicProfileHeader(
    nlc: NccLayoutClass,
    logoState: MutableState<String?> ,
    nameState: MutableState<String> ,
    bioState: MutableState<String> ,
    nccCard: ColumnScope,
) {
    // Reads the shared states on each recomposition, so the name, bio and logo track the form as
    // it is edited.
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The tile size comes from the layout class through pick, with one of the three sizes
        // shown here.
        PreviewLogo(
            url = logoState.value ,
            side = nlc.pick(80.dp, 88.dp, 96.dp),
        )
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only an empty name falls back to the placeholder. A name made only of spaces is
            // shown as it is.
            val name = nameState.value.ifEmpty { "La tua attività" }
            NccText(
                name,
                style = nccTextStyle(
                    size = NccFont.size(NccFont.Style.CardTitle, nlc) + 1f,
                    weight = FontWeight.Bold,
                    color = BkColor.ink,
                ),
            )
            val bio = bioState.value
            // Long bios are cut to four lines with an ellipsis, so the preview card keeps a
            // bounded height.
            NccText(
                bio.ifEmpty { "La bio comparirà qui." },
                style = nccTextStyle(
                    size = NccFont.size(NccFont.Style.Meta, nlc) + 1f,
                    color = BkColor.muted,
                ),
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * The subtitle comes from reviewsSummaryLabel. With no summary or zero reviews, trailing is an
 * empty composable, so no stars are drawn.
 */
@Composable private fun ReviewsRow(onClick: () -> Unit , summaryState: MutableState<ReviewsSummary?> ) {
    val summary = summaryState.value
    NccListRow(
        leading = NccLeading.BareIcon(Icons.Outlined.Reviews, BkColor.amber),
        title = "Recensioni e risposte",
        modifier = Modifier.testTag("profile-reviews-row"),
        subtitle = reviewsSummaryLabel(summary),
        chevron = true,
        onClick = onClick,
        trailing =
            // Star mini-row, shown only when there are reviews.
            // Tre stati distinti: intera riempita, mezza come metà-vuota,
            // vuota come bordo.
            if (summary == null || summary.total <= 0) {
                {}
            } else {
                {
                    Row(
                        Modifier.padding(top = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Always five icons. starKind turns each index and the rating into full,
                        // half or empty, and each kind maps to its own star icon.
                        repeat(5) { i ->
                            val s = starKind(i, summary.rating)
                            Icon(
                                imageVector =
                                    when (s) {
                                        StarKind.Full -> Icons.Filled.Star
                                        StarKind.Half -> Icons.AutoMirrored.Filled.StarHalf
                                        StarKind.Empty -> Icons.Filled.StarBorder
                                    },
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = BkColor.amber,
                            )
                        }
                    }
                }
            },
    )
}

/// Logo / foto pubblica upload field.
@Composable private fun PublicProfileLogoField(api: NccApi , logoState: MutableState<String?> ) {
    // The value-change lambda is remembered so it stays the same across recompositions. The upload
    // lambda is remembered keyed on api, so a different api instance produces a new one. Writing
    // logoState here also refreshes the header preview.
    NccPhotoField(
        label = "Logo / foto pubblica",
        value = logoState.value,
        onValueChange = remember { { v: String -> logoState.value = v } },
        onUpload = remember<suspend (String) -> String?>(api) { { image -> uploadPublicMedia(api, image) } },
        style = NccPhotoFieldStyle.Row,
        testTag = "profile-logo",
    )
}

@Composable
private fun PreviewLogo(url: String?, side: Dp) {
    // Clip, white background and border all use the same tile radius, so the image and the frame
    // share one shape.
    Box(
        Modifier.size(side).clip(RoundedCornerShape(NccRadius.Tile)).background(Color.White, RoundedCornerShape(NccRadius.Tile)).border(1.dp, BkColor.Line, RoundedCornerShape(NccRadius.Tile)),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            AsyncImage(url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = androidx.compose.ui.layout.ContentScale.Crop)
        } else {
            // With no URL a placeholder icon fills 36% of the tile, for example 28.8dp in an 80dp
            // tile.
            Icon(NccIcons.CarSide, contentDescription = null, Modifier.size(side * 0.36f), tint = BkColor.Faint)
        }
    }
}

/** Inline edit: bare text field with semibold text. */
@Composable
private fun InlineText(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String = "",
    keyboard: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    caps: Boolean = false,
    monospace: Boolean = false,
    testTag: String? = null,
) {
    // The test tag is added only when one is given. A null fontFamily keeps the inherited font,
    // and caps switches the keyboard to all capitals.
    NccBareTextField(
        value, onChange,
        Modifier.fillMaxWidth().let { if (testTag != null) it.testTag(testTag) else it },
        placeholder,
        LocalTextStyle.current.copy(fontWeight = FontWeight.SemiBold, fontFamily = if (monospace) FontFamily.Monospace else null),
        KeyboardOptions(
            capitalization = if (caps) KeyboardCapitalization.Characters else KeyboardCapitalization.None,
            keyboardType = keyboard,
        ),
        singleLine = singleLine,
    )
}
