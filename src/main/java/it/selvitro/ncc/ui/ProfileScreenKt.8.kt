/*
 * Reads and writes the remembered text and flag state of the documents form sheet through one-line
 * accessors, and starts the form's save by launching a coroutine in a scope the caller supplies.
 * Each accessor touches only the MutableState it is handed.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.ProfileData
import it.selvitro.ncc.design.NccBareTextField
import it.selvitro.ncc.design.NccFieldBox
import it.selvitro.ncc.design.nccTextStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Readers and writer for the remembered state of the documents form sheet.
private fun documentsFormSheetText1(s: MutableState<String>): String = s.value
/**
 * Returns whatever the setter below last stored in the same warned state.
 */
private fun documentsFormSheetFlag16(warned: MutableState<Boolean>): Boolean = warned.value
private fun documentsFormSheetText4(s: MutableState<String>): String = s.value
private fun documentsFormSheetText7(s: MutableState<String>): String = s.value
private fun documentsFormSheetText10(s: MutableState<String>): String = s.value
private fun documentsFormSheetText13(s: MutableState<String>): String = s.value
/**
 * Writes straight into the shared state, so later reads of this holder see the new value.
 */
private fun setDocumentsFormSheetFlag17(warned: MutableState<Boolean>, value: Boolean) { warned.value = value }
private fun documentsFormSheetText19(s: MutableState<String>): String = s.value

// Starts the save of the documents form in the given scope.
private fun documentsFormSheetSubmit(
    scope: CoroutineScope,
    d: ProfileData,
    upsert: () -> Unit,
    setEmployeeSignature: Function2<*, *, *>,
    docTypeKey: MutableState<String>,
    docNumber: MutableState<String>,
    issuingAuthority: MutableState<String>,
    validUntil: MutableState<String>,
    docNotes: MutableState<String>,
    warned: MutableState<Boolean>,
    extraText: MutableState<String>
) {
    // launch returns at once without waiting for the block to finish. The block is built from the
    // MutableState holders themselves, not snapshots of their values, and runs as a child of the
    // scope, so cancelling the scope also cancels the save.
    scope.launch(block = documentsFormSheetBlock(d, upsert, setEmployeeSignature, docTypeKey, docNumber, issuingAuthority, validUntil, docNotes, warned, extraText))
}
