/*
 * Wraps the sheet state's hide call in a suspending action, so callers can await the sheet hiding.
 */
package it.selvitro.ncc.ui.chat

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
@Suppress("FunctionName")
internal fun NccChatThreadSheetDismiss(state: SheetState): suspend () -> Unit = { state.hide() }
