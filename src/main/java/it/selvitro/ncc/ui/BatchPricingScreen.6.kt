package it.selvitro.ncc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccFitText
import it.selvitro.ncc.design.NccRadius
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.NccBareTextField
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import it.selvitro.ncc.design.nccTextStyle

@Composable
private fun NetField(
    label: String,
    placeholder: String,
    text: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val nlc = nccLayout()
    // One shape feeds both background and border, so the outline follows the fill's rounded
    // corners.
    val shape = RoundedCornerShape(NccRadius.tile)
    // The input text is drawn 2 above the body size of the current layout class.
    val bodySize = NccFont.size(NccFont.Style.Body, nlc)
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        NccFitText(label, nccTextStyle(NccFont.size(NccFont.Style.Meta, nlc), FontWeight.Medium, BkColor.muted), 0.85f)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = nlc.pick(48.dp, 50.dp, 52.dp))
                .background(Color.White, shape)
                .border(1.dp, BkColor.line2, shape)
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The euro sign reuses the field's text style so symbol and amount match in size and
            // weight.
            NccText("€", style = nccTextStyle(bodySize + 2f, FontWeight.SemiBold, BkColor.ink))
            // weight(1f) gives the field all row width left after the euro sign.
            NccBareTextField(text, onValueChange, Modifier.weight(1f),
                placeholder = placeholder,
                style = nccTextStyle(bodySize + 2f, FontWeight.SemiBold, BkColor.ink),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        }
        // The hint row appears only when batchParse returns a value for the current text;
        // otherwise nothing is drawn under the field.
        batchParse(text)?.let {
            NccText(batchExposedHint(it), Modifier.padding(start = 2.dp),
                style = nccFont(NccFont.Style.Caption, BkColor.muted))
        }
    }
}

@Composable
private fun StepBadge(text: String) {
    // The step circle grows with the layout class on the big screens.
    val badgeSize = nccLayout().pick(28.dp, 30.dp, 32.dp)
    Box(
        modifier = Modifier
            .size(badgeSize)
            .background(BkColor.azure, shape = CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The label size is half the badge's dp value, so a 28, 30 or 32 dp circle carries 14, 15
        // or 16 size text.
        NccText(text, style = nccTextStyle(badgeSize.value * 0.5f, FontWeight.Bold, Color.White))
    }
}
