/*
 * Declares two file-private Float constants for a thumbnail's width and height, stored as unitless
 * numbers that must be turned into Dp or pixels where they are used.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccTextStyle

/**
 * Width as a plain Float. With the height it gives a ratio of 104:126, about 0.83, so the
 * thumbnail is taller than wide.
 */
private val THUMB_W = 104f
/**
 * Height is 22 units more than the width. Being private, both values are visible only within this
 * file.
 */
private val THUMB_H = 126f
