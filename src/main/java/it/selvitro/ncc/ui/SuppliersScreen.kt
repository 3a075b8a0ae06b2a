/*
 * Shows the supplier list loaded from NccApi and a sheet for adding or editing one supplier.
 * SuppliersScreen keeps the loaded list, loading flag, error text, open sheet and toast as
 * remembered state. load() refreshes that state on first display, on pull-to-refresh and on retry.
 * Tapping + or a row sets the sheet state, which opens SupplierFormSheet. Its submit callback
 * creates or updates the supplier, reloads the list and shows a toast, returning null on success
 * or an error message that the sheet displays.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.SupplierFull
import it.selvitro.ncc.data.SupplierUpsertBody
import it.selvitro.ncc.data.createSupplier
import it.selvitro.ncc.data.suppliersFull
import it.selvitro.ncc.data.updateSupplier
import it.selvitro.ncc.data.uploadMedia
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccBareTextField
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccFieldBox
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccSheetScaffold
import it.selvitro.ncc.design.NccSquareIconButton
import it.selvitro.ncc.design.NccToggleRow
import it.selvitro.ncc.design.nccTextStyle
import kotlinx.coroutines.launch

/**
 * Turns optional text into null when it is empty or only whitespace, so such fields are never sent
 * as blank strings: "  Rossi " becomes "Rossi", "   " becomes null.
 */
internal fun anagraficaTrimOrNull(value: String): String? =
    value.trim().takeIf { it.isNotEmpty() }

/**
 * The name is the only required field; whitespace alone counts as empty, and this check enables
 * the sheet's primary button.
 */
internal fun anagraficaNameValid(name: String): Boolean = name.trim().isNotEmpty()

/**
 * Yields null for empty or non-numeric text, so " 30 " gives 30 but "30gg" and "" give null; the
 * form sends whatever this returns.
 */
internal fun parsePaymentTerms(value: String): Int? = value.trim().toIntOrNull()

/**
 * For example, 30 becomes "30gg".
 */
internal fun paymentTermsChipText(days: Int): String = "${days}gg"

/**
 * Blank or null values are dropped before joining, so the separator appears only when both exist:
 * ("333", null) gives "333", and (null, "") gives "", which the row turns into no subtitle.
 */
internal fun entitySubtitle(phone: String?, email: String?): String =
    listOfNotNull(phone?.ifBlank { null }, email?.ifBlank { null }).joinToString(" · ")

/**
 * A null or blank URL falls back to a tile with the icon; otherwise the same icon is passed along
 * with the photo.
 */
internal fun entityLeading(photoUrl: String?, fallbackIcon: ImageVector): NccLeading =
    if (photoUrl.isNullOrBlank()) NccLeading.Tile(fallbackIcon, BkColor.azure, 0.6f)
    else NccLeading.Photo(photoUrl, fallbackIcon)

/**
 * Needs an NccApi for loading, saving and uploading; onBack is wired to the header's back action.
 */
@Composable
fun SuppliersScreen(
    api: NccApi,
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(),
) {
    StatusBarIcons(dark = false)

    // null means no successful load yet, which is different from an empty list; the when block
    // below relies on this to choose between the error state and the empty state.
    var suppliers by remember { mutableStateOf<List<SupplierFull>?>(null) }
    // Starts true so the spinner shows before the first load finishes.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // null means no sheet is open; Add opens a create form, and Edit carries the supplier to
    // update.
    var sheet by remember { mutableStateOf<SupplierSheet?>(null) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }

    // On failure the last loaded list is kept; the error is shown only when nothing was loaded yet.
    suspend fun load(showLoading: Boolean) {
        if (showLoading) isLoading = true
        // The whole right side runs before the assignment, so the null check in onFailure sees the
        // list from before this call. A successful empty result replaces the list and clears the
        // error.
        suppliers = runCatching { api.suppliersFull().suppliers }
            .onSuccess { errorMessage = null }
            .onFailure { if (suppliers == null) errorMessage = it.message ?: "Errore di caricamento." }
            .getOrNull() ?: suppliers
        // Cleared after both success and failure, because runCatching absorbs the exception.
        isLoading = false
    }

    // The Unit key runs the first load once when the screen enters composition.
    LaunchedEffect(Unit) { load(showLoading = true) }

    Box(Modifier.fillMaxSize()) {
        NccPage(
            contentPadding = contentPadding,
            onRefresh = { load(showLoading = false) },
            header = {
                NccPushHeader(
                    title = "Fornitori",
                    onBack = onBack,
                    backLabel = "Profilo",
                    trailing = {
                        NccSquareIconButton(
                            icon = NccIcons.plus,
                            onClick = { sheet = SupplierSheet.Add },
                            contentDescription = "Aggiungi fornitore",
                            testTag = "suppliers-add",
                        )
                    },
                )
            },
        ) {
            item {
                val list = suppliers
                val err = errorMessage
                // Branch order matters. The error shows only when nothing was ever loaded. The
                // spinner shows only while loading with nothing to display, so a refresh keeps the
                // current rows visible. An empty list that has finished loading falls through to
                // the empty state.
                when {
                    list == null && err != null -> NccErrorState(
                        title = "Impossibile caricare i fornitori",
                        message = err,
                        onRetry = { load(showLoading = true) },
                        modifier = Modifier.padding(top = 40.dp),
                    )
                    isLoading && list.isNullOrEmpty() -> AnagraficaSpinner()
                    !list.isNullOrEmpty() -> NccGroup {
                        for (full in list) {
                            item {
                                // Each row captures its own SupplierFull, so the sheet edits
                                // exactly that supplier.
                                SupplierRow(full, onClick = { sheet = SupplierSheet.Edit(full) })
                            }
                        }
                    }
                    else -> NccEmptyState(
                        icon = NccIcons.building,
                        title = "Nessun fornitore",
                        message = "Aggiungi agenzie e partner col + in alto: li ritrovi nei form corsa e in Contabilità.",
                        modifier = Modifier.padding(top = 20.dp),
                    )
                }
            }
        }
        // Placed over the page and lifted 12dp above the bottom content padding.
        BkToast(
            data = toast,
            onDismiss = { toast = null },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding() + 12.dp),
        )
    }

    // The sheet is composed only while sheet is non-null, so dismissing it removes the form and
    // its remembered field values.
    sheet?.let { current ->
        val existing = (current as? SupplierSheet.Edit)?.value
        SupplierFormSheet(
            full = existing,
            onDismiss = { sheet = null },
            onSubmit = { body ->
                try {
                    // An existing supplier is updated by its id; otherwise a new one is created
                    // with the same body.
                    if (existing != null) api.updateSupplier(existing.id, body) else api.createSupplier(body)
                    // Reload runs before the toast. Because load catches its own failures, a
                    // failed reload keeps the old list and does not turn the save into an error.
                    load(showLoading = false)
                    toast = BkToastData(
                        message = if (existing == null) "Fornitore aggiunto" else "Fornitore aggiornato",
                        tone = BkChipTone.Ok,
                    )
                    // null tells the sheet the save succeeded, so it closes.
                    null
                } catch (e: Exception) {
                    // Any exception from create, update or reload becomes text that the sheet
                    // shows, with "Errore" when the exception has no message.
                    e.message ?: "Errore"
                }
            },
            onUpload = { file -> api.uploadMedia(file).url },
        )
    }
}

@Composable
private fun SupplierRow(full: SupplierFull, onClick: () -> Unit) {
    NccListRow(
        leading = entityLeading(full.photoUrl, NccIcons.building),
        title = full.name,
        subtitle = entitySubtitle(full.phone, full.email).ifEmpty { null },
        dimmed = full.archived,
        chevron = true,
        onClick = onClick,
        trailing = {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The archived pill comes before the payment-terms pill, which shows only when
                // terms are set.
                if (full.archived) {
                    NccPill("archiviato", tone = BkChipTone.Muted)
                }
                full.paymentTermsDays?.let { days ->
                    NccPill(paymentTermsChipText(days), tone = BkChipTone.Azure)
                }
            }
        },
    )
}

/**
 * onSubmit returns null on success or an error message to display; onUpload turns a chosen file
 * string into the URL stored as photoUrl.
 */
@Composable
private fun SupplierFormSheet(
    full: SupplierFull?,
    onDismiss: () -> Unit,
    onSubmit: suspend (SupplierUpsertBody) -> String?,
    onUpload: suspend (String) -> String,
) {
    val scope = rememberCoroutineScope()
    // Each field is seeded once from full, with null values shown as "", when the sheet enters
    // composition.
    val name = remember { mutableStateOf(full?.name.orEmpty()) }
    val contact = remember { mutableStateOf(full?.contact.orEmpty()) }
    val phone = remember { mutableStateOf(full?.phone.orEmpty()) }
    val email = remember { mutableStateOf(full?.email.orEmpty()) }
    val iban = remember { mutableStateOf(full?.iban.orEmpty()) }
    // Payment terms are kept as raw text and parsed only on submit.
    val paymentTermsDays = remember { mutableStateOf(full?.paymentTermsDays?.toString().orEmpty()) }
    val notes = remember { mutableStateOf(full?.notes.orEmpty()) }
    val photoUrl = remember { mutableStateOf(full?.photoUrl) }
    val archived = remember { mutableStateOf(full?.archived ?: false) }
    // saving disables the primary button and shows its loading state, preventing a second submit
    // while one is running.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    NccSheetScaffold(
        title = if (full == null) "Nuovo fornitore" else "Modifica fornitore",
        onDismiss = onDismiss,
        primary = {
            NccButton(
                title = if (full == null) "Aggiungi fornitore" else "Salva",
                style = NccButtonStyle.Navy,
                isLoading = saving,
                enabled = anagraficaNameValid(name.value) && !saving,
                onClick = {
                    scope.launch {
                        // Clears the previous error before each attempt.
                        saving = true; error = null
                        // With a null result, the let is skipped and onDismiss closes the sheet.
                        // With a message, the let stores it as the error, returns Unit, and the
                        // sheet stays open. archived is sent as null when creating a supplier.
                        onSubmit(
                            SupplierUpsertBody(
                                name = name.value.trim(),
                                contact = anagraficaTrimOrNull(contact.value),
                                notes = anagraficaTrimOrNull(notes.value),
                                phone = anagraficaTrimOrNull(phone.value),
                                email = anagraficaTrimOrNull(email.value),
                                iban = anagraficaTrimOrNull(iban.value),
                                paymentTermsDays = parsePaymentTerms(paymentTermsDays.value),
                                photoUrl = photoUrl.value?.ifBlank { null },
                                archived = if (full != null) archived.value else null,
                            ),
                        )?.let { error = it } ?: onDismiss()
                        saving = false
                    }
                },
            )
        },
    ) {
        NccPhotoField(
            label = "Foto / logo",
            value = photoUrl.value,
            onValueChange = { photoUrl.value = it },
            onUpload = onUpload,
            testTag = "supplier-photo",
        )
        // The asterisk matches anagraficaNameValid, the only field checked before saving.
        AnagraficaField("Nome *", name.value, { name.value = it })
        AnagraficaField("Referente", contact.value, { contact.value = it })
        AnagraficaField("Telefono", phone.value, { phone.value = it }, keyboard = KeyboardType.Phone)
        AnagraficaField("Email", email.value, { email.value = it }, keyboard = KeyboardType.Email)
        // The IBAN is uppercased while it is typed, so the submitted value is uppercase too.
        AnagraficaField("IBAN", iban.value, { iban.value = it.uppercase() })
        AnagraficaField(
            "Termini di pagamento (giorni)",
            paymentTermsDays.value,
            { paymentTermsDays.value = it },
            keyboard = KeyboardType.Number,
        )
        AnagraficaField("Note", notes.value, { notes.value = it })
        // The archive toggle exists only when editing, which matches the body sending null for
        // archived on create.
        if (full != null) {
            NccGroup {
                item { NccToggleRow(title = "Archiviato", checked = archived.value, onCheckedChange = { archived.value = it }) }
            }
        }
        // Shows the last submit error below the fields until the next attempt clears it.
        error?.let {
            NccNotice(tone = NccNoticeTone.Danger, icon = Icons.Filled.Error, text = it)
        }
    }
}

/**
 * A stateless text field: the caller holds the value and applies changes in onChange; the keyboard
 * type only picks the on-screen keyboard and does not validate input.
 */
@Composable
internal fun AnagraficaField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    NccFieldBox(label = label) {
        NccBareTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            style = nccTextStyle(size = 16f, weight = FontWeight.SemiBold, color = BkColor.ink),
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        )
    }
}

/**
 * A centered loading spinner with top padding, used while the list is empty and a load is running.
 */
@Composable
internal fun AnagraficaSpinner() {
    Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(26.dp), color = BkColor.azure, strokeWidth = 2.dp)
    }
}
