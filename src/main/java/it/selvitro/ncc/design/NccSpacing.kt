/*
 * Holds the page padding of 20 dp, plus an uppercase alias.
 */
package it.selvitro.ncc.design

import androidx.compose.ui.unit.dp

/** Spaziatura — padding pagina 20. */
object NccSpacing {
  val page = 20.dp
  @get:JvmName("PageAlias") val Page get() = page
}
