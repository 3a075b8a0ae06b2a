/*
 * Shows the operator's client registry and lets the user add or edit clients in a bottom sheet.
 * ClientsScreen owns the list state, loads it through reload and picks an error, spinner, empty or
 * list view from it. Reload runs on first composition, on pull-to-refresh, on retry and after each
 * successful save. ClientFormSheet edits its own copy of the fields and hands a ClientUpsertBody
 * to onSubmit. onSubmit returns null on success, which closes the sheet, or a message to show
 * inside it.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.ClientRow
import it.selvitro.ncc.data.ClientUpsertBody
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.createClient
import it.selvitro.ncc.data.operatorClients
import it.selvitro.ncc.data.updateClient
import it.selvitro.ncc.data.uploadMedia
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccPushHeader
import it.selvitro.ncc.design.NccSheetScaffold
import it.selvitro.ncc.design.NccSquareIconButton
import it.selvitro.ncc.design.NccToggleRow
import kotlinx.coroutines.launch

@Composable
fun ClientsScreen(
    api: NccApi,
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    StatusBarIcons(dark = false)
    // Null means no load has succeeded yet, while an empty list means the load succeeded with no
    // clients; the two cases lead to different views below.
    var rows by remember { mutableStateOf<List<ClientRow>?>(null) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Null means no sheet is open; Add opens an empty form and Edit carries the row being edited.
    var sheet by remember { mutableStateOf<ClientSheet?>(null) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }

    // Only the first load passes showSpinner = true; refreshes pass false so the current list
    // stays visible while fetching.
    suspend fun reload(showSpinner: Boolean) {
        if (showSpinner) loading = true
        runCatching { api.operatorClients().clients }
            .onSuccess {
                rows = it
                loadError = null
            }
            .onFailure { if (rows == null) loadError = it.message ?: "Errore di caricamento." }
        // Loading is cleared after both success and failure, so the spinner never stays on after
        // an error.
        loading = false
    }

    // Keyed on Unit, so it runs once when the screen enters composition.
    LaunchedEffect(Unit) { reload(true) }

    Box(Modifier.fillMaxSize()) {
        NccPage(
            contentPadding = contentPadding,
            onRefresh = { reload(false) },
            header = {
                NccPushHeader(
                    title = "Clienti",
                    onBack = onBack,
                    backLabel = "Profilo",
                    trailing = {
                        NccSquareIconButton(
                            icon = NccIcons.plus,
                            onClick = { sheet = ClientSheet.Add },
                            contentDescription = "Aggiungi cliente",
                            testTag = "clients-add",
                        )
                    },
                )
            },
        ) {
            // Local copy of the state so the checks in the when branches can smart-cast it.
            val current = rows
            item {
                when {
                    // The error view appears only when there is no data at all; with rows present,
                    // errors stay hidden.
                    current == null && loadError != null -> NccErrorState(
                        title = "Impossibile caricare i clienti",
                        message = loadError,
                        onRetry = { reload(false) },
                        modifier = Modifier.padding(top = 40.dp),
                    )
                    // The spinner shows only when there is nothing to list; for example, a refresh
                    // with 3 rows already loaded keeps those rows on screen.
                    loading && (current == null || current.isEmpty()) -> AnagraficaSpinner()
                    // This branch covers both a null and an empty list once the error and spinner
                    // cases have been ruled out.
                    current.isNullOrEmpty() -> NccEmptyState(
                        icon = Icons.Outlined.Group,
                        title = "Nessun cliente in anagrafica",
                        message = "Salva i clienti abituali col + in alto: nome, telefono, note e foto.",
                        modifier = Modifier.padding(top = 20.dp),
                    )
                    else -> NccGroup {
                        current.forEach { row ->
                            item { ClientListRow(row, onClick = { sheet = ClientSheet.Edit(row) }) }
                        }
                    }
                }
            }
        }
        // The toast sits over the page, 12dp above the bottom content padding.
        BkToast(
            data = toast,
            onDismiss = { toast = null },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding() + 12.dp),
        )
    }

    (sheet as? ClientSheet)?.let { active ->
        val existing = (active as? ClientSheet.Edit)?.value
        // A null existing row puts the form in add mode.
        ClientFormSheet(
            row = existing,
            onDismiss = { sheet = null },
            onSubmit = { body ->
                try {
                    // The row's id chooses update over create, so an edit never creates a
                    // duplicate record.
                    if (existing != null) api.updateClient(existing.id, body)
                    else api.createClient(body)
                    // Reload runs before the toast so the list already shows the saved values.
                    // Reload catches its own failures, so this success path still completes.
                    reload(false)
                    toast = BkToastData(
                        if (existing == null) "Cliente aggiunto" else "Cliente aggiornato",
                        BkChipTone.Ok,
                    )
                    // Returning null tells the sheet the save succeeded.
                    null
                } catch (e: Exception) {
                    // Any exception from create, update or reload becomes a message for the sheet,
                    // with "Errore" used when the exception has no message.
                    e.message ?: "Errore"
                }
            },
            onUpload = { sourceUri -> api.uploadMedia(sourceUri).url },
        )
    }
}

@Composable
private fun ClientListRow(row: ClientRow, onClick: () -> Unit) {
    // An empty subtitle string becomes null so the row has no subtitle line. Archived clients are
    // dimmed and marked with a pill.
    NccListRow(
        title = row.name,
        leading = entityLeading(row.photoUrl, Icons.Outlined.Person),
        subtitle = entitySubtitle(row.phone, row.email).ifEmpty { null },
        dimmed = row.archived,
        chevron = true,
        onClick = onClick,
        trailing = {
            if (row.archived) NccPill("archiviato", BkChipTone.Muted)
        },
    )
}

@Composable
private fun ClientFormSheet(
    row: ClientRow?,
    onDismiss: () -> Unit,
    onSubmit: suspend (ClientUpsertBody) -> String?,
    onUpload: suspend (String) -> String,
) {
    // Fields are seeded from the row once by remember; in add mode they start blank, and archived
    // starts false.
    var name by remember { mutableStateOf(row?.name ?: "") }
    var phone by remember { mutableStateOf(row?.phone ?: "") }
    var email by remember { mutableStateOf(row?.email ?: "") }
    var notes by remember { mutableStateOf(row?.notes ?: "") }
    var photoUrl by remember { mutableStateOf(row?.photoUrl) }
    var archived by remember { mutableStateOf(row?.archived ?: false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    NccSheetScaffold(
        title = if (row == null) "Nuovo cliente" else "Modifica cliente",
        onDismiss = onDismiss,
        primary = {
            NccButton(
                title = if (row == null) "Aggiungi cliente" else "Salva",
                onClick = {
                    scope.launch {
                        // Setting saving disables the button and shows its loading state, which
                        // blocks a second submit while this one runs. The old error is cleared
                        // before each attempt.
                        saving = true
                        error = null
                        // The name is trimmed, and blank phone, email or notes are sent as null;
                        // for example, a phone of "  " becomes null.
                        val result = onSubmit(
                            ClientUpsertBody(
                                name = name.trim(),
                                phone = phone.ifBlank { null },
                                email = email.ifBlank { null },
                                notes = notes.ifBlank { null },
                                photoUrl = photoUrl,
                                archived = archived,
                            ),
                        )
                        // On success the sheet is dismissed, so saving is not reset. On failure
                        // the button is enabled again and the message is shown in the notice
                        // below.
                        if (result == null) onDismiss() else {
                            saving = false
                            error = result
                        }
                    }
                },
                style = NccButtonStyle.Navy,
                isLoading = saving,
                enabled = anagraficaNameValid(name) && !saving,
            )
        },
    ) {
        // The photo field gets onUpload, which the screen maps from a source URI to the uploaded
        // media URL.
        NccPhotoField(
            label = "Foto",
            value = photoUrl,
            onValueChange = { photoUrl = it },
            onUpload = onUpload,
            testTag = "client-photo",
        )
        AnagraficaField("Nome *", name, onChange = { name = it })
        AnagraficaField("Telefono", phone, onChange = { phone = it }, keyboard = KeyboardType.Phone)
        AnagraficaField("Email", email, onChange = { email = it }, keyboard = KeyboardType.Email)
        AnagraficaField("Note", notes, onChange = { notes = it })
        // The archive toggle exists only when editing, so a new client is always sent with
        // archived = false.
        if (row != null) {
            NccGroup {
                item { NccToggleRow("Archiviato", archived, onCheckedChange = { archived = it }) }
            }
        }
        // The save error shows at the bottom of the form until the next attempt clears it.
        error?.let { NccNotice(NccNoticeTone.Danger, text = it, icon = Icons.Filled.Error) }
    }
}
