/*
 * Holds the light palette as fixed Color values in one singleton; other design code reads them
 * directly, as BkChipTone does when mapping each tone to a foreground and background. The lower
 * block adds getter-only aliases that return the same values under other names, so both spellings
 * give one color.
 */
package it.selvitro.core.design

import androidx.compose.ui.graphics.Color

/**
 * SelviTro design tokens (light palette).
 */
object BkColor {
    // Structural
    val bg = Color(0xFFEDF1F8)
    val bg2 = Color(0xFFE7EDF6)
    val screen = Color(0xFFFAFCFE)
    val screen2 = Color(0xFFF3F7FC)
    val card = Color(0xFFFFFFFF)
    val card2 = Color(0xFFF1F5FB)
    val line = Color(0x211B3E6F) // rgba(27,62,111,0.13)
    val line2 = Color(0x381B3E6F) // rgba(27,62,111,0.22)

    // Accent / brand
    val azure = Color(0xFF2E7CF6)
    val azure2 = Color(0xFF1E63D8)
    val glow = Color(0x402E7CF6) // rgba(46,124,246,0.25)

    // Text
    val ink = Color(0xFF0B1F3B)
    val muted = Color(0xFF5E6B85)
    val faint = Color(0xFF94A3BD)

    // Status
    val amber = Color(0xFFE8930C)
    /**
     * Color(0xAARRGGBB) puts alpha first, so each Bg tint reuses its base color's RGB at low
     * opacity.
     */
    val amberBg = Color(0x1FE8930C) // rgba(232,147,12,0.12)
    val amberInk = Color(0xFF261802)
    val ok = Color(0xFF1FA971)
    val okBg = Color(0x1F1FA971) // rgba(31,169,113,0.12)
    val danger = Color(0xFFE05252)
    val dangerBg = Color(0x1AE05252) // rgba(224,82,82,0.10)
    val teal = Color(0xFF0E9AA7)
    val tealBg = Color(0x1F0E9AA7) // rgba(14,154,167,0.12)
    val violet = Color(0xFF7C5CE0)

    /** Primary gradient stops. */
    val primaryGradient: List<Color> = listOf(Color(0xFF3E92F5), Color(0xFF2E7CF6))

    val fieldBg = Color(0xFFF3F6FB)
    val ghostBg = Color(0xCCEDF2FA) // rgba(237,242,250,0.8)
    val segBg = Color(0xE6E6ECF5) // rgba(230,236,245,0.9)

    // Capitalised names the screens read; same values as above.
    @get:JvmName("AzureAlias") val Azure get() = azure
    @get:JvmName("MutedAlias") val Muted get() = muted
    @get:JvmName("InkAlias") val Ink get() = ink
    @get:JvmName("AmberAlias") val Amber get() = amber
    @get:JvmName("OkAlias") val Ok get() = ok
    @get:JvmName("FaintAlias") val Faint get() = faint
    @get:JvmName("DangerAlias") val Danger get() = danger
    @get:JvmName("LineAlias") val Line get() = line
    @get:JvmName("Line2Alias") val Line2 get() = line2
    @get:JvmName("Card2Alias") val Card2 get() = card2
    val purple get() = violet
    val muted2 get() = faint
    val hairline get() = line
    val graphite get() = muted
    val rentSoft get() = teal

    /**
     * Nested grouping, read as BkColor.neutral.ink800 and BkColor.neutral.muted.
     */
    object neutral {
        val ink800 get() = ink
        /**
         * Qualified as BkColor.muted because a bare muted here would refer to this property
         * itself.
         */
        val muted get() = BkColor.muted
    }
}
