// Stand-in for Vico charts (com.patrykandpatrick.vico.compose.common fill, and its Fill), which no
// registry here serves: a fill is the brush the bars are drawn with.
package com.patrykandpatrick.vico.compose.common

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import com.patrykandpatrick.vico.core.common.shader.ShaderProvider

class Fill(val brush: Brush)

fun fill(color: Color) = Fill(SolidColor(color))

fun fill(shader: ShaderProvider) = Fill(Brush.verticalGradient(shader.colors.map { Color(it) }))
