/*
 * Maps the app's own icon names to Material Compose icons, so screens pick icons through this one
 * object rather than the Material packages. Each member is a getter with no backing field that
 * reads an ImageVector from Icons on every call, so the object stores no icons itself. The
 * capitalised members at the end forward to the lowercase ones, so changing a lowercase mapping
 * also changes its alias.
 */
package it.selvitro.ncc.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Train
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight as OutlinedChevronRight
import androidx.compose.material.icons.outlined.CheckCircle as OutlinedCheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Euro
import androidx.compose.material.icons.outlined.Flight
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material.icons.outlined.WifiOff

/**
 * Icons from the Outlined, Filled and AutoMirrored sets are mixed here, so each member sets its
 * own style rather than the whole object.
 */
object NccIcons {
    val house get() = Icons.Outlined.Home
    val tray get() = Icons.Outlined.Inbox
    val calendar get() = Icons.Outlined.CalendarMonth
    val bubbleLeft get() = Icons.Outlined.ChatBubbleOutline
    val person get() = Icons.Outlined.Person

    val bell get() = Icons.Outlined.Notifications
    val magnifyingglass get() = Icons.Outlined.Search
    val carSide get() = Icons.Outlined.DirectionsCar
    val airplane get() = Icons.Outlined.Flight
    /**
     * This member comes from the Filled set, while the members around it are Outlined.
     */
    val tram get() = Icons.Filled.Train
    val eurosign get() = Icons.Outlined.Euro
    val trash get() = Icons.Outlined.Delete

    // Date / time / places
    val mappin get() = Icons.Outlined.LocationOn
    val clock get() = Icons.Outlined.AccessTime
    val building get() = Icons.Outlined.Apartment
    val phone get() = Icons.Outlined.Phone

    // Navigation / chrome
    val arrowLeft get() = Icons.AutoMirrored.Outlined.ArrowBack
    val arrowClockwise get() = Icons.Outlined.Refresh
    /**
     * chevronRight is the filled chevron and chevronRightThin is the outlined one; both use the
     * same Material shape name in two sets.
     */
    val chevronRight get() = Icons.Filled.ChevronRight
    val chevronLeftThin get() = Icons.Outlined.ChevronLeft
    /**
     * The outlined ChevronRight is imported as OutlinedChevronRight because its simple name
     * clashes with the filled import. It is still an extension on Icons.Outlined, so the alias
     * only renames the import.
     */
    val chevronRightThin get() = Icons.Outlined.OutlinedChevronRight
    val chevronDown get() = Icons.Filled.ExpandMore
    val chevronUpDown get() = Icons.Outlined.UnfoldMore

    // Status / state
    val checkmark get() = Icons.Filled.Check
    val checkmarkCircleFill get() = Icons.Filled.CheckCircle
    /**
     * The same import alias is used here: OutlinedCheckCircle avoids a clash with the filled
     * CheckCircle import.
     */
    val checkmarkCircle get() = Icons.Outlined.OutlinedCheckCircle
    val xmark get() = Icons.Filled.Close
    val xmarkCircleFill get() = Icons.Outlined.Cancel
    val plus get() = Icons.Filled.Add
    val minus get() = Icons.Filled.Remove
    val wifiSlash get() = Icons.Outlined.WifiOff
    val personBadgeX get() = Icons.Outlined.PersonOff

    // Capitalised names the screens use; same icons as above.
    @get:JvmName("CheckmarkAlias") val Checkmark get() = checkmark
    @get:JvmName("CheckmarkCircleFillAlias") val CheckmarkCircleFill get() = checkmarkCircleFill
    @get:JvmName("PersonBadgeXAlias") val PersonBadgeX get() = personBadgeX
    @get:JvmName("ChevronDownAlias") val ChevronDown get() = chevronDown
    @get:JvmName("MagnifyingglassAlias") val Magnifyingglass get() = magnifyingglass
    @get:JvmName("XmarkCircleFillAlias") val XmarkCircleFill get() = xmarkCircleFill
    @get:JvmName("MinusAlias") val Minus get() = minus
    @get:JvmName("ArrowLeftAlias") val ArrowLeft get() = arrowLeft
    @get:JvmName("BuildingAlias") val Building get() = building
    @get:JvmName("EurosignAlias") val Eurosign get() = eurosign
    @get:JvmName("ClockAlias") val Clock get() = clock
    @get:JvmName("CarSideAlias") val CarSide get() = carSide
}
