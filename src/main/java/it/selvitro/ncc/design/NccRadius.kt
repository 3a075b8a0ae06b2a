package it.selvitro.ncc.design

import androidx.compose.ui.unit.dp

/** Raggi — radius 16 carte, 12 tile, 18 chip. */
object NccRadius {
  /**
   * Chips use the largest radius, 18, against 16 for cards.
   */
  val card = 16.dp
  val tile = 12.dp
  val chip = 18.dp
  @get:JvmName("TileAlias") val Tile get() = tile
}
