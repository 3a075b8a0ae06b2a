package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccTwoPane

// This file shows part of the PublicProfileScreen code: the profile item of the lazy list,
// which picks the loading, error or content layout.
/**
 * Profile item of the lazy list: a spinner while loading, an error state with retry when the
 * profile could not be loaded, otherwise the header, the map list and the footnote.
 *
 * Page layout:
 * - Narrower than regular: header, map list and footnote stacked in a column.
 * - Regular or wider: two panes (50/50) — header and footnote on the left, map list in a card
 *   on the right.
 * The footnote is left out when [isBigScreen] is true.
 */
@Composable
private fun LazyItemScope.PublicProfileItem(
    api: NccApi,
    nlc: NccLayoutClass,
    loading: MutableState<Boolean>,
    error: MutableState<Boolean>,
    nickname: MutableState<String?>,
    countryCode: MutableState<String?>,
    registeredSince: MutableState<String?>,
    lastAccess: MutableState<String?>,
    locUrl: MutableState<String?>,
    hlocUrl: MutableState<String?>,
    ogcUrl: MutableState<String?>,
    hasBlurpad: MutableState<Boolean>,
    avatarUrl: MutableState<String?>,
    profileUrl: MutableState<String?>,
    badgeUrl: MutableState<String?>,
    goatMessage: MutableState<String?>,
    goatIconUrl: MutableState<String?>,
    header: @Composable () -> Unit,
    isBigScreen: Boolean,
    footnote: @Composable () -> Unit,
    mapList: @Composable () -> Unit,
) {
    // Loading is checked before error, so while both flags are true the spinner shows rather than
    // the error state.
    if (loading.value) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 60.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = BkColor.azure, strokeWidth = 2.dp)
        }
    } else if (error.value) {
        // Keyed only on api, so the same retry lambda survives recompositions; the state holders
        // passed in must stay the same instances, or the lambda keeps writing to the old ones.
        val onRetry = remember(api) {
            suspend {
                profileRetry(
                    loading, error, api, nickname, countryCode, registeredSince, lastAccess,
                    locUrl, hlocUrl, ogcUrl, hasBlurpad, avatarUrl, profileUrl, badgeUrl,
                    goatMessage, goatIconUrl,
                )
            }
        }
        NccErrorState(
            title = "Impossibile caricare il profilo",
            message = "Controlla la connessione e riprova.",
            onRetry = onRetry,
            modifier = Modifier.padding(top = 40.dp),
        )
    } else if (nlc.isRegularOrWider()) {
        // Regular or wider: header and footnote on the left, map list in a card on the right.
        NccTwoPane(
            leftFraction = 0.5f,
            gap = 24.dp,
            leftContent = {
                header()
                if (!isBigScreen) {
                    // In the left pane nothing separates header and footnote but this 4.dp.
                    Box(modifier = Modifier.padding(top = 4.dp), contentAlignment = Alignment.TopStart) {
                        footnote()
                    }
                }
            },
            rightContent = {
                NccCard(padding = NccDims.cardPadding(nlc)) {
                    // The card padding follows the layout class, so the map list inset changes
                    // with window size.
                    mapList()
                }
            },
        )
    } else {
        // Narrower than regular: header at top, map list directly below.
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            header()
            // This top padding adds to the column's 16.dp spacing, giving 22.dp between header and
            // map list.
            Box(modifier = Modifier.padding(top = 6.dp), contentAlignment = Alignment.TopStart) {
                mapList()
            }
            // The footnote is omitted on big screens in both layouts.
            if (!isBigScreen) {
                // With the 16.dp spacing this puts the footnote 20.dp below the map list.
                Box(modifier = Modifier.padding(top = 4.dp), contentAlignment = Alignment.TopStart) {
                    footnote()
                }
            }
        }
    }
}
