package it.selvitro.ncc.ui

/**
 * Whether a glyph draws bare or inside a filled / ringed disc.
 */
enum class NotificationGlyphShape { Plain, FilledDisc, Ring }
