@file:JvmName("NccLayoutClassKt")

package it.selvitro.core.design.v2

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Responsive breakpoint buckets. This is a WIDTH bucket, not a device type.
 * Components reach this via [LocalNccLayout].
 */
enum class NccLayoutClass {
    /**
     * Declaration order is load-bearing: isRegularOrWider compares ordinals, so buckets must stay
     * listed narrowest to widest.
     */
    Compact,
    Regular,
    Wide,
    ExtraWide;

    /**
     * True once the class is at least [Regular], so components don't have to
     * re-derive the breakpoint edges.
     */
    val isRegularOrWider: Boolean get() = this >= Regular

    /**
     * Per-class value ladder for responsive tokens. Call sites name one
     * value per class and let the enum drive the choice. [extraWide] defaults
     * to [wide] so tokens that only vary across the first three buckets don't
     * have to spell it.
     */
    fun <T> pick(compact: T, regular: T, wide: T, extraWide: T = wide): T = when (this) {
        Compact -> compact
        Regular -> regular
        Wide -> wide
        ExtraWide -> extraWide
    }

    companion object {
        /**
         * Upper bounds are exclusive, e.g. 699 is Compact, 700 Regular, 1099 Regular, 1100 Wide,
         * 1500 ExtraWide.
         */
        fun of(widthDp: Int): NccLayoutClass = when {
            widthDp < 700 -> Compact
            widthDp < 1100 -> Regular
            widthDp < 1500 -> Wide
            else -> ExtraWide
        }
    }
}

/** Breakpoint provided by NccTheme. Components read this to step their
 *  sizes up/down; never branch on device type. */
val LocalNccLayout = staticCompositionLocalOf { NccLayoutClass.Compact }

/**
 * Optional override for the layout class; null when no override is set.
 */
val LocalNccForcedLayout = staticCompositionLocalOf<NccLayoutClass?> { null }
