package it.selvitro.core.design.v2

import androidx.compose.ui.unit.dp

/** Spacing scale. Page gutter. */
object NccSpacing {
    /**
     * Single token; same gutter applies at every layout class.
     */
    val page = 20.dp
    @get:JvmName("PageAlias") val Page get() = page
}
