package it.selvitro.ncc.ui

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
import androidx.compose.material.icons.outlined.Star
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
import it.selvitro.ncc.data.ReviewsSummary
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

@Composable
fun PublicProfileScreen(
    api: NccApi,
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(),
    onOpenReviews: () -> Unit = {},
) {
    StatusBarIcons(dark = false)
    val scope = rememberCoroutineScope()

    val nlc = nccLayout()

    // Stato della schermata e del form.
    var profile by remember { mutableStateOf<PublicProfileData?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var loadFailed by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }

    var businessName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var bio by remember { mutableStateOf("") }
    var avatarUrl by remember { mutableStateOf<String?>(null) }
    var vatNumber by remember { mutableStateOf("") }
    var companyCity by remember { mutableStateOf("") }
    var nccAuthNumber by remember { mutableStateOf("") }
    var nccAuthExpiry by remember { mutableStateOf<String?>(null) }
    var licenseNumber by remember { mutableStateOf("") }
    var licenseExpiry by remember { mutableStateOf<String?>(null) }
    var insuranceExpiry by remember { mutableStateOf<String?>(null) }
    var showEmailDialog by remember { mutableStateOf(false) }
    var reviewsSummary by remember { mutableStateOf<ReviewsSummary?>(null) }

    // Il cambio email e' un'operazione critica (cambia la chiave di
    // accesso) -> richiede conferma esplicita tramite dialog.
    val emailChanged = run {
        // Case and surrounding spaces are ignored, so an edit that only changes capitals or adds
        // spaces does not count as a change and skips the dialog. Before the profile loads,
        // profileEmail is "", so an empty field is not a change either.
        val current = email.trim().lowercase()
        val profileEmail = profile?.email?.trim()?.lowercase().orEmpty()
        current != profileEmail
    }

    suspend fun load() {
        // loadFailed is cleared up front so that a retry shows the spinner instead of the old
        // error.
        isLoading = true
        loadFailed = false
        // On failure the form fields keep their previous values. Only the flags change, so a retry
        // that succeeds replaces them all.
        runCatching { api.getProfile() }
            .onSuccess { p ->
                profile = p
                businessName = p.companyName.orEmpty()
                phone = p.contactPhone.orEmpty()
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
                // isLoading is cleared only after every field has been assigned, so the form never
                // renders half-filled.
                isLoading = false
            }
            .onFailure {
                isLoading = false
                loadFailed = true
            }
    }

    // Salva i campi del form e, se riesce, ricarica il profilo.
    suspend fun save() {
        isSaving = true
        saveError = null
        runCatching {
            // The email is passed only when emailChanged is true and null otherwise. The other
            // text fields are always sent trimmed.
            api.updateProfile(
                companyName = businessName.trim(),
                contactPhone = phone.trim(),
                email = if (emailChanged) email.trim() else null,
                bio = bio.trim(),
                avatarUrl = avatarUrl,
                vatNumber = vatNumber.trim(),
                companyCity = companyCity.trim(),
                nccAuthNumber = nccAuthNumber.trim(),
                nccAuthExpiry = nccAuthExpiry,
                licenseNumber = licenseNumber.trim(),
                licenseExpiry = licenseExpiry,
                insuranceExpiry = insuranceExpiry,
            )
        }
            .onSuccess {
                toast = BkToastData(title = "Profilo salvato.", subtitle = null)
                // The reload overwrites every form field with the values the server returns. It
                // also sets isLoading, so the spinner replaces the form until it finishes. If this
                // reload fails, the error view is shown even though the save went through.
                load()
            }
            .onFailure {
                saveError = it.message
                toast = BkToastData(title = "Impossibile salvare il profilo.", subtitle = it.message)
            }
        // This runs on both paths, but only after the reload inside onSuccess has finished. The
        // button therefore stays disabled for the whole save-and-reload sequence.
        isSaving = false
    }

    // This is keyed on Unit, so it runs once when the screen enters composition. The reviews
    // summary is fetched in its own effect, so a reviews failure cannot affect the profile load.
    LaunchedEffect(Unit) { load() }

    // Riepilogo recensioni, best-effort: in caso di errore resta null.
    LaunchedEffect(Unit) { reviewsSummary = runCatching { api.getReviews().summary }.getOrNull() }

    // In Compact layouts the save button goes in the page actions slot, and only once a profile is
    // loaded. In every other layout it is placed in the second column instead.
    val showEmailAction = nlc == NccLayoutClass.Compact && !isLoading && !loadFailed

    // Il cambio email passa prima dal dialog di conferma.
    val saveAction = @Composable {
        // A changed email opens the confirmation dialog rather than saving, and the dialog's
        // confirm button starts the save. The button is disabled while a save runs, so a second
        // tap cannot start another one.
        Button(
            onClick = {
                if (emailChanged) showEmailDialog = true
                else scope.launch { save() }
            },
            enabled = !isSaving,
        ) { Text(if (isSaving) "Salvataggio…" else "Salva") }
    }

    val publicSection = @Composable {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NccCardLabel("Profilo pubblico", color = BkColor.azure)
            NccGroup {
                item { NccInlineFieldRow(icon = Icons.Outlined.Person, label = "Nome attività") { InlineText(businessName, { businessName = it }, placeholder = "Es. Autoservizi Rossi", testTag = "profile-business-name") } }
                item { NccInlineFieldRow(icon = Icons.Outlined.Phone, label = "Telefono") { InlineText(phone, { phone = it }, placeholder = "Es. +39 000 0000000", testTag = "profile-phone") } }
                item { NccInlineFieldRow(icon = Icons.Outlined.Email, label = if (emailChanged) "Email (da confermare)" else "Email") { InlineText(email, { email = it }, placeholder = "Es. nome@example.example", testTag = "profile-email") } }
                item { NccInlineFieldRow(icon = Icons.Outlined.Info, label = "Bio") { InlineText(bio, { bio = it }, placeholder = "Descrivi il tuo servizio", testTag = "profile-bio") } }
            }
            // The reviews row is shown only when the summary request succeeded.
            reviewsSummary?.let { summary ->
                NccGroup {
                    item {
                        NccInlineFieldRow(icon = Icons.Outlined.Star, label = "Recensioni") {
                            TextButton(onClick = onOpenReviews) { Text("${summary.average} · ${summary.count}") }
                        }
                    }
                }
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
                item { NccDateField(label = "Autorizzazione NCC — scadenza", value = nccAuthExpiry, onValueChange = { nccAuthExpiry = it }, style = NccDateFieldStyle.Inline(icon = NccIcons.calendar, tint = BkColor.amber), testTag = "profile-ncc-expiry") }
                item { NccDateField(label = "Assicurazione — scadenza", value = insuranceExpiry, onValueChange = { insuranceExpiry = it }, style = NccDateFieldStyle.Inline(icon = Icons.Outlined.Shield, tint = NccColor.okInk), testTag = "profile-insurance-expiry") }
                // The license number is uppercased on every keystroke, so the state never holds
                // lowercase letters.
                item { NccInlineFieldRow(icon = Icons.Outlined.CreditCard, label = "Patente / CQC — numero") { InlineText(licenseNumber, { licenseNumber = it.uppercase() }, placeholder = "Es. NA1234567X", monospace = true, testTag = "profile-license-number") } }
                item { NccDateField(label = "Patente / CQC — scadenza", value = licenseExpiry, onValueChange = { licenseExpiry = it }, style = NccDateFieldStyle.Inline(icon = NccIcons.clock, tint = BkColor.amber), testTag = "profile-license-expiry") }
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        NccPage(
            header = { NccPushHeader(title = "Profilo pubblico", onBack = onBack, eyebrow = "Profilo") },
            contentPadding = contentPadding,
            actions = if (showEmailAction) saveAction else null,
            content = {
                item {
                    // This scope belongs to this item's composition, so a pending retry is
                    // cancelled if the item leaves composition.
                    val retryScope = rememberCoroutineScope()
                    // The branch order matters. The spinner wins over the error, and the form
                    // appears only after a load has succeeded, so its fields are already filled.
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
                            Column(Modifier.weight(1f)) { publicSection() }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                                companySection()
                                // This branch is reached only when the layout is not Compact,
                                // which makes showEmailAction false here. The save button
                                // therefore always appears inside the content on wide layouts.
                                if (!showEmailAction) saveAction()
                            }
                        }
                    }
                }
            })

        BkToast(
            data = toast,
            onDismiss = { toast = null },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding() + 12.dp))
    }

    // The dialog sits outside the Box and shows the trimmed email, which is the value save()
    // sends.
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
