/*
 * Provides the shared page scaffolding for NCC screens. NccPage and NccPageColumn place a header,
 * content and an optional footer inside screen-coloured space and apply the same side, top and
 * bottom padding. The side padding comes from nccPageSidePadding, and each page draws a status-bar
 * veil over the top inset. The footer sits outside the scrolling area and takes over the bottom
 * inset. NccTwoPane and NccResponsiveCard switch between stacked and side-by-side layouts, and
 * NccResponsiveCard publishes its choice through LocalNccCardIsHorizontal so its children can read
 * it.
 */
package it.selvitro.ncc.design

import androidx.compose.runtime.MutableState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import kotlinx.coroutines.launch

/** Esegue [action] tenendo acceso lo stato di refresh per tutta la sua durata. */
private suspend fun refreshAction(action: suspend () -> Unit, refreshing: MutableState<Boolean>) {
    // The flag is set before the call and cleared in finally, so an exception or a cancellation of
    // action still turns the indicator off.
    refreshing.value = true
    try {
        action()
    } finally {
        refreshing.value = false
    }
}

/**
 * Defaults to false when nothing provides it; NccResponsiveCard provides the horizontal-or-stacked
 * result for everything inside its card.
 */
val LocalNccCardIsHorizontal = compositionLocalOf { false }
/**
 * Returns the same CompositionLocal object as LocalNccCardIsHorizontal; the JvmName only gives
 * this getter its own JVM method name.
 */
@get:JvmName("localNccCardIsHorizontalAlias") val localNccCardIsHorizontal get() = LocalNccCardIsHorizontal

// Centra il contenuto quando lo spazio supera la larghezza massima, poi aggiunge il gutter.
fun nccPageSidePadding(available: Dp, width: NccPageWidth, layout: NccLayoutClass): Dp {
    // When maxWidth returns Dp.Infinity, no centering applies and only the gutter is used.
    val max = NccDims.maxWidth(width, layout)
    // Example: with 1000dp available and an 800dp maximum, each side gets (1000 − 800) / 2 = 100dp
    // plus the gutter; with 700dp available, the extra is 0.
    val extra = if (max != Dp.Infinity && available > max) (available - max) / 2 else 0.dp
    return extra + NccDims.gutter(layout)
}

/**
 * Superficie standard delle pagine NCC: safe area, padding laterale e spaziatura tra sezioni.
 */
@Composable
fun NccPage(
    modifier: Modifier = Modifier,
    width: NccPageWidth = NccPageWidth.Page,
    onRefresh: (suspend () -> Unit)? = null,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(),
    header: @Composable () -> Unit = {},
    footer: (@Composable () -> Unit)? = null,
    content: LazyListScope.() -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The pull callback reads onRefresh through this state, so it always calls the latest lambda
    // passed in, without re-creating PullToRefreshBox.
    val latestRefresh = rememberUpdatedState(onRefresh)
    // This is local to the page, so the spinner reflects only refreshes started by pulling here.
    val isRefreshing = remember { mutableStateOf(false) }
    val layoutDirection = LocalLayoutDirection.current

    NccMeasuresLayout(
        modifier
            .fillMaxSize()
            .background(BkColor.screen),
    ) {
        val layout = nccLayout()
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val side = nccPageSidePadding(maxWidth, width, layout)
            Column(Modifier.fillMaxSize()) {
                // When onRefresh is null, a pull launches nothing and the indicator stays off.
                PullToRefreshBox(
                    isRefreshing = isRefreshing.value,
                    onRefresh = {
                        latestRefresh.value?.let { refresh ->
                            scope.launch {
                                // Same try/finally pattern as refreshAction: the spinner stops
                                // even when refresh throws or the scope is cancelled.
                                isRefreshing.value = true
                                try {
                                    refresh()
                                } finally {
                                    isRefreshing.value = false
                                }
                            }
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    // List items get the layout gutter by default; the header overrides it with
                    // 0dp just below.
                    CompositionLocalProvider(LocalNccPageGutter provides NccDims.gutter(layout)) {
                        // The top padding is 8dp plus the inset. The bottom padding adds the inset
                        // only when there is no footer, because PageFooter already pads by it. The
                        // 28dp is always added.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = state,
                            contentPadding = PaddingValues(
                                start = contentPadding.calculateStartPadding(layoutDirection) + side,
                                top = 8.dp + contentPadding.calculateTopPadding(),
                                end = contentPadding.calculateEndPadding(layoutDirection) + side,
                                bottom = 28.dp + if (footer == null) contentPadding.calculateBottomPadding() else 0.dp,
                            ),
                            verticalArrangement = Arrangement.spacedBy((NccDims.sectionSpacing(layout) - 6.dp)),
                        ) {
                            // A fixed key and contentType keep the header as a stable first item
                            // ahead of whatever content() adds.
                            item(key = "ncc-page-header", contentType = "ncc-page-header") {
                                CompositionLocalProvider(LocalNccPageGutter provides 0.dp) { header() }
                            }
                            content()
                        }
                    }
                }
                // weight(1f) on the refresh box leaves the footer its natural height below the
                // list, padded with the same side value as the content.
                footer?.let { PageFooter(side, contentPadding.calculateBottomPadding(), it) }
            }
            // Drawn after the Column inside BoxWithConstraints, so it sits on top of content
            // scrolled under the top inset.
            NccStatusBarVeil(contentPadding.calculateTopPadding())
        }
    }
}

/**
 * Variante di NccPage su una Column scorrevole: stessa gerarchia della LazyColumn
 * (header, contenuto, footer) e stessi padding.
 */
@Composable
fun NccPageColumn(
    modifier: Modifier = Modifier,
    width: NccPageWidth = NccPageWidth.Page,
    contentPadding: PaddingValues = PaddingValues(),
    header: @Composable () -> Unit = {},
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val layoutDirection = LocalLayoutDirection.current
    NccMeasuresLayout(
        modifier
            .fillMaxSize()
            .background(BkColor.screen),
    ) {
        val layout = nccLayout()
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val side = nccPageSidePadding(maxWidth, width, layout)
            Column(Modifier.fillMaxSize()) {
                // Padding is applied after verticalScroll, so it belongs to the scrolled content
                // and scrolls with it, matching the LazyColumn contentPadding. This variant has no
                // pull-to-refresh.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(
                            start = contentPadding.calculateStartPadding(layoutDirection) + side,
                            top = 8.dp + contentPadding.calculateTopPadding(),
                            end = contentPadding.calculateEndPadding(layoutDirection) + side,
                            bottom = 28.dp + if (footer == null) contentPadding.calculateBottomPadding() else 0.dp,
                        ),
                    verticalArrangement = Arrangement.spacedBy((NccDims.sectionSpacing(layout) - 6.dp)),
                ) {
                    // The header gets a 0dp gutter and the content gets the layout gutter, as in
                    // the lazy version.
                    CompositionLocalProvider(LocalNccPageGutter provides 0.dp) { header() }
                    CompositionLocalProvider(LocalNccPageGutter provides NccDims.gutter(layout)) { content() }
                }
                footer?.let { PageFooter(side, contentPadding.calculateBottomPadding(), footer = it) }
            }
            NccStatusBarVeil(contentPadding.calculateTopPadding())
        }
    }
}

@Composable
fun NccStatusBarVeil(height: Dp) {
    // A zero or negative inset draws nothing.
    if (height <= 0.dp) return
    // The gradient runs from 0.97 alpha at the top to 0.88 at the bottom of the inset.
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .background(
                Brush.verticalGradient(
                    listOf(
                        BkColor.screen.copy(alpha = 0.97f),
                        BkColor.screen.copy(alpha = 0.88f),
                    ),
                ),
            ),
    )
}

@Composable
private fun PageFooter(side: Dp, bottomInset: Dp, footer: @Composable () -> Unit) {
    // The opaque screen background keeps the page from showing through the footer. The bottom
    // padding carries the inset that the scroll area dropped.
    Column(Modifier
        .fillMaxWidth()
        .background(BkColor.screen)
        .padding(bottom = bottomInset)
    ) {
        NccSeparator()
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = side, vertical = 14.dp),
        ) {
            footer()
        }
    }
}

@Composable
fun NccTwoPane(
    modifier: Modifier = Modifier,
    leadingFraction: Float = 0.42f,
    leadingWidth: Dp? = null,
    spacing: Dp = 20.dp,
    independentScroll: Boolean = false,
    left: @Composable ColumnScope.() -> Unit,
    right: @Composable ColumnScope.() -> Unit,
) {
    // The check runs before the layout branch, so a bad fraction throws IllegalArgumentException
    // even when the panes would be stacked.
    require(leadingFraction > 0f && leadingFraction < 1f) { "leadingFraction fuori da (0, 1): $leadingFraction" }
    val layout = nccLayout()
    // Below the regular class, both panes stack in one column with 16dp between them, and every
    // width argument is ignored.
    if (!layout.isRegularOrWider()) {
        Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            left()
            right()
        }
        return
    }
    if (independentScroll) {
        // Both panes fill the height, and leadingFraction is not used here. The leading pane
        // defaults to 340dp when leadingWidth is null.
        Row(modifier.fillMaxSize()) {
            Column(Modifier.width(leadingWidth ?: 340.dp).fillMaxHeight()) { left() }
            // This divider is 0.5dp wide and padded by spacing on both sides, so the panes end up
            // 2 × spacing + 0.5dp apart.
            Box(Modifier.padding(horizontal = spacing).width(0.5.dp).fillMaxHeight().background(BkColor.line))
            Column(Modifier.weight(1f).fillMaxHeight()) { right() }
        }
        return
    }
    val explicitWidth = leadingWidth
    if (explicitWidth != null) {
        // A fixed leading width takes priority over leadingFraction, and the trailing pane takes
        // the rest.
        Row(
            modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.width(explicitWidth), verticalArrangement = Arrangement.spacedBy(16.dp)) { left() }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) { right() }
        }
        return
    }
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(layout.pick(spacing, spacing, spacing + 4.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        // The weights split the remaining width; with the default 0.42, the panes take 42% and 58%
        // of the row after the gap.
        Column(Modifier.weight(leadingFraction), verticalArrangement = Arrangement.spacedBy(16.dp)) { left() }
        Column(Modifier.weight(1f - leadingFraction), verticalArrangement = Arrangement.spacedBy(16.dp)) { right() }
    }
}

/**
 * Both conditions must hold. Example: a regular layout with a 900dp card and the default 820dp
 * minimum gives true; an 800dp card gives false.
 */
fun nccResponsiveCardIsHorizontal(layout: NccLayoutClass, cardWidth: Dp, minHorizontalWidth: Dp): Boolean =
    layout.isRegularOrWider() && cardWidth >= minHorizontalWidth

/**
 * Card responsiva: stesso contenuto e stile, in colonna o su più colonne
 * secondo la larghezza *reale* del componibile.
 */
@Composable
fun NccResponsiveCard(
    modifier: Modifier = Modifier,
    tint: NccCardTint = NccCardTint.Plain,
    minHorizontalWidth: Dp = 820.dp,
    showsActions: Boolean = true,
    primary: @Composable ColumnScope.() -> Unit,
    secondary: @Composable ColumnScope.() -> Unit,
    actions: @Composable ColumnScope.() -> Unit = {},
) {
    val layout = nccLayout()
    // The decision uses the card's own maxWidth from BoxWithConstraints, not the window width, so
    // a narrow pane keeps the card stacked.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val horizontal = nccResponsiveCardIsHorizontal(layout, maxWidth, minHorizontalWidth)
        CompositionLocalProvider(LocalNccCardIsHorizontal provides horizontal) {
        NccCard(padding = NccDims.cardPadding(layout), tint = tint) {
            if (horizontal) {
                // The primary column is weighted and the secondary and actions columns have fixed
                // widths from layout.pick. The actions column is left out when showsActions is
                // false.
                NccColumnsRow(
                    columns = buildList {
                        add(NccColumn(NccColumnWidth.Weight(1f)) { Column { primary() } })
                        add(NccColumn(NccColumnWidth.Fixed(layout.pick(220.dp, 220.dp, 240.dp, 260.dp)), true) { Column { secondary() } })
                        if (showsActions) add(NccColumn(NccColumnWidth.Fixed(layout.pick(270.dp, 270.dp, 290.dp, 310.dp)), true) { Column { actions() } })
                    },
                    modifier = Modifier.fillMaxWidth(),
                    spacing = layout.pick(16.dp, 20.dp, 24.dp),
                    hairline = if (tint == NccCardTint.Amber) BkColor.amber.copy(alpha = 0.3f) else BkColor.line,
                )
            } else {
                // The stacked form keeps the same primary, secondary and actions order, with 14dp
                // between sections.
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    primary()
                    secondary()
                    if (showsActions) actions()
                }
            }
        }
    }
}
}

@Composable
fun NccFirstThatFits(
    vararg options: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each option becomes its own content list, so FirstThatFitsPolicy receives the options as
    // separate groups in the order passed.
    Layout(contents = options.toList(), modifier = modifier, measurePolicy = FirstThatFitsPolicy)
}
