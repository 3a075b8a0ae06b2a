package it.selvitro.ncc.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Dimensioni comuni adaptive. */
object NccSize {
  /** Bottoni primari (conclusive/CTA) */
  fun button(c: NccLayoutClass): Dp = c.pick(52.dp, 52.dp, 56.dp)
  /** Bottoni piccoli secondari */
  fun smallButton(c: NccLayoutClass): Dp = c.pick(36.dp, 38.dp, 40.dp)
  /** Altezza pill */
  fun pillHeight(c: NccLayoutClass): Dp = c.pick(26.dp, 28.dp, 30.dp)
  /** Tile/bottoni icona */
  fun iconTile(c: NccLayoutClass): Dp = c.pick(36.dp, 40.dp, 44.dp)
  /** Riga lista: minimo tocco */
  fun rowMin(c: NccLayoutClass): Dp = c.pick(52.dp, 56.dp, 60.dp)
  /** Chiavi brand/marca */
  fun brandKey(c: NccLayoutClass): Dp = c.pick(30.dp, 34.dp, 40.dp)
  /** Contatori/bottoni square */
  fun squareButton(c: NccLayoutClass): Dp = c.pick(44.dp, 44.dp, 48.dp)
  /** Controlli prominenti */
  fun prominentControl(c: NccLayoutClass): Dp = c.pick(52.dp, 56.dp, 60.dp, 64.dp)
  /** Testo del controllo prominente */
  fun prominentText(c: NccLayoutClass): Float = c.pick(16f, 17f, 18f, 19f)
}
