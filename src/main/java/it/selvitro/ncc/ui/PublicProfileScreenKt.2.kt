package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccBareTextField
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccRadius

@Composable
private fun PreviewLogo(url: String?, side: Dp) {
    // Clipping to the tile shape first makes the cropped image follow the rounded corners, and the
    // border is drawn on top of the same shape.
    Box(
        Modifier.size(side).clip(RoundedCornerShape(NccRadius.Tile)).background(Color.White, RoundedCornerShape(NccRadius.Tile)).border(1.dp, BkColor.Line, RoundedCornerShape(NccRadius.Tile)),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            // Crop fills the whole square, trimming the longer dimension instead of leaving empty
            // bands.
            AsyncImage(url, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = androidx.compose.ui.layout.ContentScale.Crop)
        } else {
            // With no URL a placeholder icon is shown at 36% of the side, e.g. a 100dp tile gets a
            // 36dp car.
            Icon(NccIcons.CarSide, contentDescription = null, Modifier.size(side * 0.36f), tint = BkColor.Faint)
        }
    }
}

/** Inline edit: bare text field with semibold text. */
@Composable
private fun InlineText(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String = "",
    keyboard: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    caps: Boolean = false,
    testTag: String? = null,
) {
    NccBareTextField(
        value, onChange,
        Modifier.fillMaxWidth().let { if (testTag != null) it.testTag(testTag) else it },
        placeholder,
        LocalTextStyle.current.copy(fontWeight = FontWeight.SemiBold),
        KeyboardOptions(
            capitalization = if (caps) KeyboardCapitalization.Characters else KeyboardCapitalization.None,
            keyboardType = keyboard,
        ),
        singleLine = singleLine,
    )
}
