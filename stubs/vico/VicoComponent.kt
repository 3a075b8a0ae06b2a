// Stand-in for Vico charts (com.patrykandpatrick.vico.core.common.component), which no registry here
// serves.
package com.patrykandpatrick.vico.core.common.component

import android.text.TextUtils
import androidx.compose.ui.unit.Dp
import com.patrykandpatrick.vico.compose.common.Fill
import com.patrykandpatrick.vico.core.common.shape.Shape

class LineComponent(val fill: Fill, val thickness: Dp, val shape: Shape)

class TextComponent(val color: Int, val textSizeSp: Float = 12f, val truncateAt: TextUtils.TruncateAt? = null)
