package it.selvitro.ncc.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class NccLayoutClass {
    Compact,
    Regular,
    Wide,
    ExtraWide;

    /**
     * Relies on declaration order: Compact < Regular < Wide < ExtraWide, so adding or reordering
     * entries changes this check.
     */
    val isRegularOrWider: Boolean get() = this >= Regular

    @JvmName("isRegularOrWiderCall") fun isRegularOrWider(): Boolean = isRegularOrWider

    fun <T> pick(compact: T, regular: T, wide: T, xwide: T? = null): T = when (this) {
        Compact -> compact
        Regular -> regular
        Wide -> wide
        // Callers that give no xwide value get the wide one, so only three values are needed
        // in the common case.
        ExtraWide -> xwide ?: wide
    }

    companion object {
        /**
         * Bounds are exclusive upper limits: 699.9dp is Compact, 700dp is Regular, 1100dp is Wide
         * and 1500dp or more is ExtraWide.
         */
        fun of(width: Dp): NccLayoutClass = when {
            width < 700.dp -> Compact
            width < 1100.dp -> Regular
            width < 1500.dp -> Wide
            else -> ExtraWide
        }
    }
}
