/*
 * Maps each pill icon value to the vector drawn for it. Check, CheckCircleFill and PersonX come
 * from NccIcons, and the others come from Material outlined icons.
 */
package it.selvitro.ncc.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AirlineSeatReclineNormal
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.ui.graphics.vector.ImageVector

/** Icona della pill. */
enum class NccPillIcon {
    Check, CheckCircleFill, PersonX, Car, Pin, Onboard, Clock, Warning;

    /**
     * The when covers every constant with no else branch, so adding a new icon value will not
     * compile until it gets a vector here.
     */
    val vector: ImageVector
        get() = when (this) {
            Check -> NccIcons.Checkmark
            CheckCircleFill -> NccIcons.CheckmarkCircleFill
            PersonX -> NccIcons.PersonBadgeX
            Car -> Icons.Outlined.DirectionsCar
            Pin -> Icons.Outlined.Place
            Onboard -> Icons.Outlined.AirlineSeatReclineNormal
            Clock -> Icons.Outlined.Schedule
            Warning -> Icons.Outlined.WarningAmber
        }
}
