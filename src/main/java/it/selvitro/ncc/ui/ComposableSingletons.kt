/*
 * Holds fixed pieces of Compose text content as stored lambdas, so each is created once when its
 * object is first used and is then reused by reference. The first object holds a bold title and
 * two row-scoped labels styled through nccTextStyle with BkColor colours; the second holds two
 * plain NccText labels. Nothing here keeps state.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccRootHeader
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle

object `ComposableSingletons$PricesRoutesScreen` {
  internal val `lambda$752173026`: @Composable () -> Unit = {
    NccText(
        text = "Confermare questa tratta?",
        style =
            nccTextStyle(
                size = 18f,
                weight = FontWeight.Bold,
                color = BkColor.ink,
            ),
    )
  }

  /**
   * The RowScope receiver means this lambda only fits slots that take row-scoped content; it uses
   * the azure colour, unlike the muted cancel label below.
   */
  internal val `lambda$-1334858679`: @Composable RowScope.() -> Unit = {
    NccText(
        text = "Conferma e pubblica",
        style =
            nccTextStyle(
                size = 15f,
                weight = FontWeight.SemiBold,
                color = BkColor.azure,
            ),
    )
  }

  /**
   * No weight is passed, so nccTextStyle's default weight applies.
   */
  internal val `lambda$-1391724025`: @Composable RowScope.() -> Unit = {
    NccText(
        text = "Annulla",
        style =
            nccTextStyle(
                size = 15f,
                color = BkColor.muted,
            ),
    )
  }
}

object `ComposableSingletons$PlanningScreen` {
  /**
   * Only text is given, so NccText uses its own default style.
   */
  internal val `lambda$-438611423`: @Composable RowScope.() -> Unit = { NccText(text = "OK") }

  internal val `lambda$1033463610`: @Composable () -> Unit = { NccText(text = "Errore") }
}
