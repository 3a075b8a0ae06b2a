/*
 * Renders a document-number text input by delegating to the shared NccTextField with most of its
 * options fixed, leaving only label, value, placeholder, change handler and test tag to the
 * caller.
 */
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

/**
 * The field keeps no state of its own: it shows whatever value the caller passes and reports each
 * edit through onChange, so the caller must store the new text and pass it back or the typed
 * characters will not appear.
 */
@Composable
private fun DocNumberField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    testTag: String,
) {
    // Settings fixed here: full width, no helper or error text, always enabled, plain text
    // keyboard. With no focus requester or onNext handler, this field cannot take focus from code
    // or move focus to the next field.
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
