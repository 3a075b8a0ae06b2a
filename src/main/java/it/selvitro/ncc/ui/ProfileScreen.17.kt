package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.ncc.data.DocumentsUpdateBody
import it.selvitro.ncc.data.ProfileData
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccDateField
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccSheetScaffold
import it.selvitro.ncc.design.NccTextField
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun DocumentsFormSheet(
    profile: ProfileData,
    onDismiss: () -> Unit,
    onSubmit: suspend (DocumentsUpdateBody) -> String,
) {
    val scope = rememberCoroutineScope()
    // Fields are seeded from the profile once, on first composition; a later profile change does
    // not reset what was typed.
    val nccNumber = remember { mutableStateOf(profile.nccAuthNumber ?: "") }
    val nccExpiry = remember { mutableStateOf<String?>(profile.nccAuthExpiry) }
    val licenseNumber = remember { mutableStateOf(profile.licenseNumber ?: "") }
    val licenseExpiry = remember { mutableStateOf<String?>(profile.licenseExpiry) }
    val insuranceExpiry = remember { mutableStateOf<String?>(profile.insuranceExpiry) }
    val isSubmitting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    NccSheetScaffold(
        title = "Modifica documenti",
        onDismiss = onDismiss,
        footer = {
            NccButton(
                "Salva documenti",
                {
                    submitDocuments(
                        scope, profile, onDismiss, onSubmit,
                        nccNumber, nccExpiry, licenseNumber, licenseExpiry, insuranceExpiry,
                        isSubmitting, error,
                    )
                },
                NccButtonStyle.Navy,
                loading = isSubmitting.value,
                enabled = !isSubmitting.value,
                testTag = "documents-save",
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NccSectionTitle("Autorizzazione NCC")
            DocNumberField(
                "Numero autorizzazione",
                nccNumber.value,
                { nccNumber.value = it },
                "Es. 123/2024",
                "documents-ncc-number",
            )
            NccDateField(
                "Scadenza autorizzazione",
                nccExpiry.value,
                { nccExpiry.value = it },
                testTag = "documents-ncc-expiry",
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NccSectionTitle("Patente di guida")
            // Locale.ROOT keeps the case mapping the same on every device locale, so a letter like
            // "i" never turns into a locale-specific capital.
            DocNumberField(
                "Numero patente",
                licenseNumber.value,
                // License numbers are kept upper case
                { licenseNumber.value = it.uppercase(Locale.ROOT) },
                "Es. NA1234567X",
                "documents-license-number",
            )
            NccDateField(
                "Scadenza patente",
                licenseExpiry.value,
                { licenseExpiry.value = it },
                testTag = "documents-license-expiry",
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NccSectionTitle("Assicurazione")
            NccDateField(
                "Scadenza assicurazione",
                insuranceExpiry.value,
                { insuranceExpiry.value = it },
                testTag = "documents-insurance-expiry",
            )
        }
        // The notice stays until the next save attempt clears it.
        error.value?.let {
            NccNotice(NccNoticeTone.Danger, icon = Icons.Filled.Error, message = it)
        }
    }
}

/**
 * Plain single-line text field with no helper, error or focus chaining.
 */
@Composable
private fun DocNumberField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    testTag: String,
) {
    NccTextField(
        value = value,
        onChange = onChange,
        label = label,
        placeholder = placeholder,
        modifier = Modifier.fillMaxWidth(),
        helper = null,
        error = null,
        enabled = true,
        keyboard = KeyboardType.Text,
        focusRequester = null,
        onNext = null,
        testTag = testTag,
    )
}

/**
 * Values are read once here, so later edits while a request is in flight do not change the body
 * already built.
 */
private fun submitDocuments(
    scope: CoroutineScope,
    profile: ProfileData,
    onDismiss: () -> Unit,
    onSubmit: suspend (DocumentsUpdateBody) -> String,
    nccNumber: MutableState<String>,
    nccExpiry: MutableState<String?>,
    licenseNumber: MutableState<String>,
    licenseExpiry: MutableState<String?>,
    insuranceExpiry: MutableState<String?>,
    isSubmitting: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val nccNum = nccNumber.value
    val nccExp = nccExpiry.value
    val licNum = licenseNumber.value
    val licExp = licenseExpiry.value
    val insExp = insuranceExpiry.value
    // Numbers go as null when blank or equal to the profile's value, so an unchanged or cleared
    // number is never sent. Expiry dates are always sent as they stand, null included.
    val body = DocumentsUpdateBody(
        nccAuthNumber = nccNum.takeIf { it.isNotBlank() && nccNum != profile.nccAuthNumber },
        nccAuthExpiry = nccExp?.toString(),
        licenseNumber = licNum.takeIf { it.isNotBlank() && licNum != profile.licenseNumber },
        licenseExpiry = licExp?.toString(),
        insuranceExpiry = insExp?.toString(),
    )
    // The flag and the cleared error are set inside the coroutine, so the button turns to loading
    // only once it starts.
    scope.launch {
        isSubmitting.value = true
        error.value = null
        // Any exception from onSubmit becomes a failure here; the returned string is not used.
        val result = runCatching { onSubmit(body) }
        isSubmitting.value = false
        // The sheet closes only on success; on failure it stays open with the fields as typed and
        // the error shown.
        result.fold(
            onSuccess = { onDismiss() },
            onFailure = { error.value = it.message ?: "Operazione non riuscita." },
        )
    }
}
