/*
 * Defines two file-private Compose dimensions, a width of 110 dp and a height of 82 dp, for the
 * composables declared alongside them in this package.
 */
package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccIcons

/**
 * Being private and top-level, these sizes are visible only within this file, so changing them
 * affects nothing outside it.
 */
private val THUMB_W = 110.dp
/**
 * Together with the width this gives a ratio of 110 / 82 ≈ 1.34, close to 4:3.
 */
private val THUMB_H = 82.dp
