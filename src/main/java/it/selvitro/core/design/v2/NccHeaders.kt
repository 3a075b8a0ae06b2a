/*
 * Draws the chrome shared by pages: a brand lockup, two header variants and a scrolling page
 * scaffold with optional pull-to-refresh. NccPage measures its width, picks a layout class and
 * provides it through LocalNccLayout, which the headers and lockup read to size text, icons and
 * spacing. The page puts the caller's header in the first lazy-list item and zeroes
 * LocalNccHeaderGutter there, so headers drop their own horizontal padding inside the list but
 * keep it when used alone. LocalNccBrandProduct sets the lockup's product line, and
 * LocalNccHidesRootHeader can suppress the root header.
 */
package it.selvitro.core.design.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkKeyMark
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.filled.Notifications

/**
 * Product line shown under the wordmark and in the lockup's spoken description; a provider, as in
 * the driver sample below, replaces the default. Being static, a change recomposes the whole
 * provided subtree rather than only the composables that read it.
 */
val LocalNccBrandProduct = staticCompositionLocalOf { "NCC" }

/**
 * Horizontal padding for headers; null means headers fall back to NccSpacing.page. NccPage
 * provides 0.dp around its header item.
 */
val LocalNccHeaderGutter = compositionLocalOf<Dp?> { null }

/**
 * When true, NccRootHeader returns before drawing anything; NccPushHeader never reads this local.
 */
val LocalNccHidesRootHeader = staticCompositionLocalOf { false }

/**
 * Stacks the key mark over two single-line texts and merges them into one accessibility node with
 * a single description. Without wordmarkSize the base size is a third of keyWidth, capped at 12:
 * keyWidth 30.dp gives 10sp, so the product line is 7.9sp and the two letter spacings are 1.2sp
 * and 3sp. Both spacings scale with the base size, not with the smaller product-line size.
 */
@Composable
fun NccBrandLockup(
    keyWidth: Dp,
    wordmarkSize: TextUnit? = null,
    modifier: Modifier = Modifier,
) {
    val product = LocalNccBrandProduct.current
    val wordFontSize = wordmarkSize?.value ?: minOf(12f, keyWidth.value / 3f)
    val wordmark = wordFontSize.sp
    val tagline = (wordFontSize * 0.79f).sp
    val keySize = keyWidth
    val tagSize = wordFontSize
    Column(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = "SelviTro $product" },
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The mark is keyWidth wide and 0.45 of that tall, so 30.dp gives a 30.dp by 13.5.dp mark.
        BkKeyMark(width = keySize, height = keySize * 0.45f, color = BkColor.ink)
        Column(
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "BLUE KEYS",
                maxLines = 1,
                style =
                    TextStyle(
                        fontSize = wordmark,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (0.12f * tagSize).sp,
                        color = BkColor.ink,
                    ),
            )
            Text(
                text = product,
                maxLines = 1,
                style =
                    TextStyle(
                        fontSize = tagline,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (0.30f * tagSize).sp,
                        color = BkColor.azure,
                    ),
            )
        }
    }
}

/**
 * Sizes the lockup from the current layout class. For Compact, wordmarkSize stays null, so the
 * lockup derives the text size from the key width; every other class takes one of three fixed
 * sizes through pick.
 */
@Composable
private fun NccHeaderBrand() {
    val nlc = LocalNccLayout.current
    NccBrandLockup(
        keyWidth = NccSize.brandKey(nlc),
        wordmarkSize = when (nlc) {
            NccLayoutClass.Compact -> null
            else -> nlc.pick(10f, 11.5f, 13f).sp
        },
    )
}

/**
 * Top-level title block: a row with the optional brand at the start and the trailing slot at the
 * end, then an optional kicker and the title, marked as a heading for accessibility. It reads the
 * layout class from LocalNccLayout, which NccPage provides.
 */
@Composable
fun NccRootHeader(
    title: String,
    kicker: String? = null,
    trailing: @Composable () -> Unit = {},
    showBrand: Boolean = true,
) {
    // Checked before any layout, so a hidden header takes no space at all.
    if (LocalNccHidesRootHeader.current) return
    val nlc = LocalNccLayout.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = LocalNccHeaderGutter.current ?: NccSpacing.page),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = nlc.pick(10.dp, 12.dp, 14.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            if (showBrand) NccHeaderBrand()
            // The weighted spacer takes all leftover width, which keeps trailing at the end edge
            // even when showBrand is false.
            Spacer(modifier = Modifier.weight(1f))
            trailing()
        }
        if (kicker != null) {
            // The kicker is never smaller than 15sp, whatever size NccFont gives the Kicker style
            // for this class.
            Text(
                text = kicker,
                style = TextStyle(
                    fontSize = maxOf(15f, NccFont.size(NccTextStyle.Kicker, nlc).value).sp,
                    color = BkColor.muted,
                ),
            )
        }
        Text(
            text = title,
            style = NccFont.of(NccTextStyle.LargeTitle, nlc),
            modifier = Modifier.semantics { heading() },
        )
    }
}

/**
 * Header for screens reached by navigation: a fixed-height bar with the back button at the start
 * and the lockup centred, then an optional kicker, the heading title and an optional subtitle.
 * onBack runs when the back button is tapped, and backLabel is that button's spoken description.
 */
@Composable
fun NccPushHeader(
    kicker: String? = null,
    title: String,
    subtitle: String? = null,
    onBack: () -> Unit,
    backLabel: String = "Indietro",
) {
    val nlc = LocalNccLayout.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = LocalNccHeaderGutter.current ?: NccSpacing.page),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(nlc.pick(52.dp, 56.dp, 60.dp)),
        ) {
            // The back target is a square of NccSize.squareButton. Its test tag lets UI tests find
            // it, and its semantics carry the label, which is why the icon inside sets
            // contentDescription to null instead of being announced a second time.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(NccSize.squareButton(nlc))
                    .testTag("appbar-back-button")
                    .semantics {
                        contentDescription = backLabel
                    }
                    .nccClickable(role = Role.Button, onClick = onBack),
                contentAlignment = Alignment.CenterStart,
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = BkColor.ink,
                    modifier = Modifier.size(nlc.pick(22.dp, 23.dp, 24.dp)),
                )
            }
            // Aligned to the bar's centre instead of being placed after the back button, so the
            // button's width does not shift the lockup.
            Box(
                modifier = Modifier.align(Alignment.Center),
                contentAlignment = Alignment.TopStart,
            ) {
                NccHeaderBrand()
            }
        }
        // The column adds 4.dp on each side of this spacer, so the gap below the bar is 4 + 2 + 4
        // = 10.dp.
        Spacer(Modifier.height(2.dp))
        if (kicker != null) {
            Text(
                text = kicker,
                style = NccFont.of(NccTextStyle.Kicker, nlc, color = BkColor.muted),
            )
        }
        Text(
            text = title,
            style = NccFont.of(NccTextStyle.PushTitle, nlc),
            modifier = Modifier.semantics { heading() },
        )
        if (subtitle != null) {
            // Like the root kicker, the subtitle has a 15sp floor, here checked against the Body
            // size for this class.
            Text(
                text = subtitle,
                style = TextStyle(
                    fontSize = maxOf(15f, NccFont.size(NccTextStyle.Body, nlc).value).sp,
                    color = BkColor.muted,
                ),
            )
        }
    }
}

// --- Page scaffold ---

@Composable
fun NccPage(
    width: NccPageWidth = NccPageWidth.Page,
    onRefresh: (suspend () -> Unit)? = null,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    header: @Composable () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    // Fills the available space with the screen background; the constraints supply the width that
    // decides the layout class.
    BoxWithConstraints(modifier = modifier.fillMaxSize().background(BkColor.screen)) {
        // A forced class from LocalNccForcedLayout wins; otherwise the class comes from the max
        // width truncated to whole dp, so 411.4.dp is passed as 411.
        val nlc = LocalNccForcedLayout.current ?: NccLayoutClass.of(maxWidth.value.toInt())
        // Everything below, including the header and content lambdas, reads this class through
        // LocalNccLayout.
        CompositionLocalProvider(LocalNccLayout provides nlc) {
            val gutter = NccLayout.gutter(nlc)
            val scope = rememberCoroutineScope()
            val pullState = rememberPullToRefreshState()
            // Drives both the pullToRefresh modifier and the indicator; only onRefreshAction
            // changes it.
            val refreshing = remember { mutableStateOf(false) }

            // Latest refresh callback, read when a refresh is triggered.
            val stableOnRefresh = rememberUpdatedState(onRefresh)

            // Kept stable across recompositions. It reads stableOnRefresh when the gesture fires,
            // so a new onRefresh takes effect without rebuilding this action. The callback runs in
            // the composition's scope, and the finally block clears refreshing even if the
            // callback throws or the scope is cancelled when the page leaves composition. With
            // onRefresh null the action does nothing.
            val onRefreshAction: () -> Unit = remember(scope, stableOnRefresh) {
                {
                    stableOnRefresh.value?.let { cb ->
                        scope.launch {
                            refreshing.value = true
                            try { cb() } finally { refreshing.value = false }
                        }
                    }
                }
            }

            // Rebuilt when header, layout class or content change. The fixed key keeps the header
            // item's identity across rebuilds, and its own contentType stops its composition being
            // reused for content items.
            val listContent: LazyListScope.() -> Unit = remember(header, nlc, content) {
                {
                    // The header is the first list item and scrolls with the content.
                    item(key = "ncc-page-header", contentType = "ncc-page-header") {
                        // The list's contentPadding already insets every item by the gutter, so
                        // without this zero the header would be padded twice.
                        CompositionLocalProvider(LocalNccHeaderGutter provides 0.dp) {
                            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                header()
                                // Gap between header and first content item, 6.dp less than the
                                // section spacing; a 24.dp section spacing would give 18.dp here.
                                Spacer(Modifier.height(NccLayout.sectionSpacing(nlc) - 6.dp))
                            }
                        }
                    }
                    content()
                }
            }

            // The status-bar inset sits on this box, so the list and the indicator both start
            // below the status bar. The pull gesture is enabled only when onRefresh was given.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .pullToRefresh(
                        isRefreshing = refreshing.value,
                        state = pullState,
                        enabled = onRefresh != null,
                        onRefresh = onRefreshAction,
                    ),
                contentAlignment = Alignment.TopCenter,
            ) {
                // The list is capped at the page's maximum width; the parent Box centers it.
                LazyColumn(
                    state = state,
                    content = listContent,
                    contentPadding = PaddingValues(start = gutter, top = 8.dp, end = gutter, bottom = 28.dp),
                    modifier = Modifier.widthIn(max = NccLayout.maxWidth(width, nlc)).fillMaxWidth().fillMaxSize(),
                )
                // Pull-to-refresh indicator themed with the card surface and the azure accent.
                PullToRefreshDefaults.Indicator(
                    state = pullState,
                    isRefreshing = refreshing.value,
                    modifier = Modifier.align(Alignment.TopCenter),
                    containerColor = BkColor.card,
                    color = BkColor.azure,
                )
            }
        }
    }
}

/**
 * Root header with a kicker and a glass square button in the trailing slot, inside NccTheme.
 */
@Preview
@Composable
private fun NccRootHeaderPreview() {
    NccTheme {
        NccRootHeader(
            title = "I tuoi portafogli",
            kicker = "Ciao Elena",
            trailing = {
                Box(
                    modifier = Modifier
                        .size(NccSize.squareButton(NccLayoutClass.Regular))
                        .nccGlass(),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.DarkMode,
                        contentDescription = null,
                        tint = BkColor.ink,
                        modifier = Modifier.size(18.dp),
                    )
                }
            },
        )
    }
}

/**
 * Push header with a subtitle and no kicker; the back action does nothing.
 */
@Preview
@Composable
private fun NccPushHeaderPreview() {
    NccTheme {
        NccPushHeader(
            title = "Nuovo portafoglio",
            subtitle = "Scegli il tuo percorso per iniziare",
            onBack = {},
        )
    }
}

/**
 * A page at the default Page width with a root header and one 400.dp card item.
 */
@Preview
@Composable
private fun NccPageWidePreview() {
    NccTheme {
        NccPage(header = { NccRootHeader(title = "I tuoi portafogli") }) {
            item { Box(Modifier.height(400.dp).nccCard()) }
        }
    }
}

/**
 * Holds sample composables built from the headers and page above; each property is a getter, so
 * every read returns a new lambda.
 */
internal object ComposableSingletons {

    /**
     * The samples build on each other: the page samples reuse the header and item lambdas defined
     * in this object.
     */
    internal object NccHeadersSamples {

        /** Contenuti composable di esempio per gli header e le pagine di NccHeaders.kt. */

        internal val emptyContent: @Composable () -> Unit
            get() = {
            }

        /**
         * The avatar is passed as the root header's trailing slot, so that slot accepts any
         * composable, not only an icon.
         */
        internal val avatarContent: @Composable () -> Unit
            get() = {
                NccAvatar(
                    name = "Sara",
                )
            }

        /**
         * Root header whose trailing slot is the avatar sample, with the brand shown by default.
         */
        internal val rootHeaderWithAvatar: @Composable () -> Unit
            get() = {
                NccRootHeader(
                    title = "Sara",
                    kicker = "Buongiorno · Giovedì 8 ottobre",
                    trailing = avatarContent,
                )
            }

        /**
         * Given a LazyItemScope receiver so it can run inside an item block that passes its own
         * scope.
         */
        internal val sectionTitleItem: @Composable LazyItemScope.() -> Unit
            get() = {
                NccSectionTitle(text = "Prossima corsa")
            }

        /**
         * Page at the default width whose content is a single section-title item.
         */
        internal val pageWithSection: @Composable () -> Unit
            get() = {
                NccPage(
                    header = rootHeaderWithAvatar,
                ) {
                    // invoke(this) hands the item block's LazyItemScope to the receiver lambda.
                    item { sectionTitleItem.invoke(this) }
                }
            }

        /**
         * Wraps the section page so the lockup's product line and its description show the
         * provided text instead of the default.
         */
        internal val driverProvider: @Composable () -> Unit
            get() = {
                CompositionLocalProvider(LocalNccBrandProduct provides "DRIVER") {
                    pageWithSection()
                }
            }

        /**
         * Push header with all three optional text lines filled in.
         */
        internal val pushHeaderContent: @Composable () -> Unit
            get() = {
                NccPushHeader(
                    kicker = "Transfer",
                    title = "Napoli → Amalfi",
                    subtitle = "Domani · 18:30 · BK-1042",
                    onBack = {},
                )
            }

        /**
         * The ColumnScope receiver matches the content type NccCard is given here.
         */
        internal val cardContent: @Composable ColumnScope.() -> Unit
            get() = {
                Text(text = "Contenuto")
            }

        /**
         * Card item built from the text content above.
         */
        internal val cardItem: @Composable LazyItemScope.() -> Unit
            get() = {
                NccCard(
                    content = cardContent,
                )
            }

        /**
         * Uses the Reading width, so the list is capped at NccLayout.maxWidth for Reading instead
         * of for Page.
         */
        internal val readingPage: @Composable () -> Unit
            get() = {
                NccPage(
                    width = NccPageWidth.Reading,
                    header = pushHeaderContent,
                ) {
                    item { cardItem.invoke(this) }
                }
            }

        /**
         * Icon with no description and no click handling, used only as a trailing slot.
         */
        internal val notificationIcon: @Composable () -> Unit
            get() = {
                Icon(
                    imageVector = Icons.Filled.Notifications,
                    contentDescription = null,
                )
            }

        /**
         * The header has no kicker here, so it shows the root header without its greeting line.
         */
        internal val todayHeader: @Composable () -> Unit
            get() = {
                NccRootHeader(
                    title = "Oggi",
                    trailing = notificationIcon,
                )
            }

        /**
         * The figures in this text are literal and are not read from NccLayout.
         */
        internal val widePageCardContent: @Composable ColumnScope.() -> Unit
            get() = {
                Text(text = "Pagina larga: margine 40, colonna max 1240")
            }

        internal val widePageCardItem: @Composable LazyItemScope.() -> Unit
            get() = {
                NccCard(
                    content = widePageCardContent,
                )
            }

        /**
         * Page at the default width with the title-only header and one card; its layout class
         * still follows the measured width through NccLayoutClass.of.
         */
        internal val widePage: @Composable () -> Unit
            get() = {
                NccPage(
                    header = todayHeader,
                ) {
                    item { widePageCardItem.invoke(this) }
                }
            }
    }
}
