package it.selvitro.core.design

import androidx.compose.ui.graphics.Color

/** Color tone of a chip. */
enum class BkChipTone {
    /** Green tint. */
    Ok,

    /** Amber tint. */
    Amber,

    /** Azure tint. */
    Azure,

    /** Red tint. */
    Danger,

    /** Transparent with ink text. */
    Neutral,

    /** Transparent with faint text. */
    Muted,

    /** Teal tint. */
    Teal;

    /** Foreground (ink) color for this tone. */
    val foreground: Color
        get() = when (this) {
            // Each tone maps to exactly one BkColor token; adding an enum entry requires a branch
            // here and in background.
            Ok -> BkColor.ok
            Amber -> BkColor.amber
            Azure -> BkColor.azure
            Danger -> BkColor.danger
            Neutral -> BkColor.ink
            Muted -> BkColor.faint
            Teal -> BkColor.teal
        }

    /** Background (soft) color for this tone. */
    val background: Color
        get() = when (this) {
            Ok -> BkColor.okBg
            Amber -> BkColor.amberBg
            // Azure has no background token in BkColor, so its soft tint is derived here at alpha
            // 0.13, close to the 0.12 used by the other status backgrounds.
            Azure -> BkColor.azure.copy(alpha = 0.13f)
            Danger -> BkColor.dangerBg
            // Neutral and Muted share a transparent background and differ only in text color, ink
            // versus faint.
            Neutral -> Color.Transparent
            Muted -> Color.Transparent
            Teal -> BkColor.tealBg
        }
}
