package it.selvitro.core.design.v2

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Holds the sample composable lambdas as read-only properties. Each uses a getter, so every read
 * builds a new lambda instance rather than returning a stored one.
 */
internal object ComposableSingletons {

    internal object NccHeadersKt {

        /** Contenuti composable di esempio per gli header e le pagine di NccHeaders.kt. */

        internal val emptyContent: @Composable () -> Unit
            get() = {
            }

        /**
         * The avatar is passed as the root header's notifications slot, so that slot accepts any
         * composable, not only an icon.
         */
        internal val avatarContent: @Composable () -> Unit
            get() = {
                NccAvatar(
                    initials = "Sara",
                )
            }

        internal val rootHeaderWithAvatar: @Composable () -> Unit
            get() = {
                NccRootHeader(
                    firstName = "Sara",
                    tag = "Buongiorno · Giovedì 8 ottobre",
                    notifications = avatarContent,
                )
            }

        internal val sectionTitleItem: @Composable LazyItemScope.() -> Unit
            get() = {
                NccSectionTitle(title = "Prossima corsa")
            }

        internal val pageWithSection: @Composable () -> Unit
            get() = {
                NccPage(
                    header = rootHeaderWithAvatar,
                ) {
                    // The item lambda's receiver is the LazyItemScope, so it is passed explicitly
                    // to invoke the scoped section title.
                    item { sectionTitleItem.invoke(this) }
                }
            }

        /**
         * Wraps the whole page so every Ncc component inside reads "DRIVER" from
         * LocalNccBrandProduct instead of the default value.
         */
        internal val driverProvider: @Composable () -> Unit
            get() = {
                CompositionLocalProvider(LocalNccBrandProduct provides "DRIVER") {
                    pageWithSection()
                }
            }

        internal val pushHeaderContent: @Composable () -> Unit
            get() = {
                NccPushHeader(
                    overline = "Transfer",
                    title = "Napoli → Amalfi",
                    meta = "Domani · 18:30 · BK-1042",
                    onBack = {},
                )
            }

        internal val cardContent: @Composable ColumnScope.() -> Unit
            get() = {
                Text(text = "Contenuto")
            }

        internal val cardItem: @Composable LazyItemScope.() -> Unit
            get() = {
                NccCard(
                    content = cardContent,
                )
            }

        /**
         * Uses the Reading width with a push header, unlike the other pages, which keep the
         * default width.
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

        internal val notificationIcon: @Composable () -> Unit
            get() = {
                Icon(
                    imageVector = Icons.Filled.Notifications,
                    contentDescription = null,
                )
            }

        /**
         * The header has no tag here, so it shows the root header without its greeting line.
         */
        internal val todayHeader: @Composable () -> Unit
            get() = {
                NccRootHeader(
                    firstName = "Oggi",
                    notifications = notificationIcon,
                )
            }

        /**
         * The card text only labels the layout; it has no effect on margins or column width.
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
         * No width argument is given, so this page uses NccPage's default width.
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
