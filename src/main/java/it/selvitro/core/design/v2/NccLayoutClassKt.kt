@file:JvmName("NccLayoutClassKt")

package it.selvitro.core.design.v2

import androidx.compose.runtime.staticCompositionLocalOf

/** Breakpoint provided by NccTheme. Components read this to step their
 *  sizes up/down; never branch on device type. */
val LocalNccLayout = staticCompositionLocalOf { NccLayoutClass.Compact }

/**
 * Optional override for the layout class; null when no override is set.
 */
val LocalNccForcedLayout = staticCompositionLocalOf<NccLayoutClass?> { null }
