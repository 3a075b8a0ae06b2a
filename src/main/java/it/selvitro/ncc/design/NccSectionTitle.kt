package it.selvitro.ncc.design

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import it.selvitro.core.design.BkColor

/** Titolo sezione in colore ink, marcato come heading per l'accessibilità. */
@Composable
fun NccSectionTitle(text: String, modifier: Modifier = Modifier) {
  // The heading semantics merge into the caller's modifier, so accessibility heading navigation
  // still works when a modifier is passed.
  NccText(text, modifier.semantics { heading() }, style = nccFont(NccFont.Style.Section, BkColor.Ink))
}
