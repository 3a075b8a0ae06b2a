/*
 * Renders an operator's profile page and the bottom-sheet forms that edit it. ProfileScreen keeps
 * all page state in remembered MutableState holders, fills profile, vehicles and drivers through
 * one concurrent load, and passes a ProfileActions bundle of callbacks down through ProfileContent
 * and ProfileRegions to each section. A section action only sets nullable state (a sheet target, a
 * driver, a flag), and the matching sheet is shown while that state is set. A sheet's submit calls
 * the API through a profileScreenSubmit helper, which returns null on success or an error text,
 * refreshes the affected list and posts a toast. Pure helpers turn expiry dates into days, tones
 * and Italian labels, and build patch-style request bodies in which null means leave the stored
 * value unchanged.
 */
package it.selvitro.ncc.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.ncc.data.DocumentsUpdateBody
import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.data.ProfileData
import it.selvitro.ncc.data.VehicleCard
import it.selvitro.ncc.data.VehicleUpsertBody
import it.selvitro.ncc.design.NccColor
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.nccPillForeground
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.draw.alpha
import androidx.compose.foundation.layout.RowScope
import it.selvitro.ncc.design.NccRootHeader
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import it.selvitro.ncc.design.NccTwoPane
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import it.selvitro.core.design.BkColor
import it.selvitro.ncc.design.NccAvatar
import it.selvitro.ncc.design.NccCard
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.outlined.Email
import it.selvitro.ncc.design.NccDetailRow
import it.selvitro.ncc.design.NccGroup
import it.selvitro.ncc.design.NccSize
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.AccountBox
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Tune
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccSectionTitle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import it.selvitro.ncc.design.NccRadius
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.ui.platform.testTag
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccSquareIconButton
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccFirstThatFits
import androidx.compose.material.icons.outlined.PersonAddAlt
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.outlined.Description
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.ui.semantics.Role
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import it.selvitro.ncc.data.VehiclePhoto
import it.selvitro.ncc.design.NccSheetScaffold
import kotlinx.coroutines.launch
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.ncc.design.nccTextStyle
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.ncc.design.NccDateField
import it.selvitro.ncc.design.NccTextField
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import it.selvitro.ncc.data.DriverUpsertBody
import it.selvitro.ncc.design.NccSegmented
import androidx.compose.material.icons.automirrored.outlined.CompareArrows
import androidx.compose.ui.text.font.FontFamily
import it.selvitro.ncc.design.NccBareTextField
import it.selvitro.ncc.design.NccFieldBox
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalUriHandler
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.ncc.data.AuthStore
import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.deleteVehiclePhoto
import it.selvitro.ncc.data.uploadVehiclePhoto
import it.selvitro.ncc.design.NccPage
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.unit.Dp
import it.selvitro.ncc.data.updateOperatorDocuments
import it.selvitro.ncc.design.NccErrorState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.text.input.KeyboardCapitalization
import it.selvitro.ncc.design.NccNumberStepper
import it.selvitro.ncc.design.NccPickerField
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState

const val ACCOUNT_DELETION_URL = "https://accounts.example/it/account/delete"

/**
 * Photo kinds sent with an upload. VehiclePhotoSection filters the stored photos by the same
 * literal strings, and onPhotoPicked uses PHOTO_COVER when no kind is selected.
 */
private const val PHOTO_COVER = "cover"
private const val PHOTO_EXTERIOR = "exterior"
private const val PHOTO_INTERIOR = "interior"

/**
 * Thumbnail size shared by PhotoThumb, EmptyThumb and AddPhotoTile, so photos, the empty
 * placeholder and the add tile line up in one gallery row.
 */
private val THUMB_W = 88.dp
private val THUMB_H = 64.dp

/**
 * Wire values offered by the vehicle type picker, each shown through DispatchFormat.vehicleLabel;
 * a new vehicle starts as "sedan".
 */
private val VEHICLE_TYPES = listOf("sedan", "minivan", "minibus", "suv")

/**
 * Pairs of wire value and label for the vehicle status segmented control. The labels match
 * vehicleStatusLabel, and a new vehicle starts as "available".
 */
private val VEHICLE_STATUSES = listOf(
    "available" to "Disponibile",
    "in_service" to "In servizio",
    "maintenance" to "Manutenzione",
)

/**
 * Role options for the driver form. A new driver starts as "driver", and driverRoleLabel shows any
 * role other than "owner" with the driver label.
 */
private val DRIVER_ROLES = listOf(
    "owner" to "Titolare",
    "driver" to "Autista",
)

/**
 * Duty-status options for the driver form; a new driver starts as "available". The labels match
 * driverStatusLabel.
 */
private val DRIVER_STATUSES = listOf(
    "available" to "Disponibile",
    "on_duty" to "In servizio",
    "day_off" to "Riposo",
)

/**
 * Sample profile that the singletons object's preview draws dimmed and non-interactive. Its null
 * fields go through the dash and unset-date fallbacks, so the preview needs no real data.
 */
internal val PROFILE_PLACEHOLDER = ProfileData(
    "Nome Cognome NCC", "+39 000 000 0000", "email@esempio.it", null, null,
    null, null, null,
)

/**
 * One-to-one mapping from document expiry tone to chip tone. It sets the expiry pill's colour and,
 * for Danger and Muted, the icon ink in docToneInk.
 */
internal fun DocExpiryTone.chipTone(): BkChipTone = when (this) {
    DocExpiryTone.Ok -> BkChipTone.Ok
    DocExpiryTone.Amber -> BkChipTone.Amber
    DocExpiryTone.Danger -> BkChipTone.Danger
    DocExpiryTone.Muted -> BkChipTone.Muted
}

/** Whole days until [expiryMillis] relative to [today]; negative once lapsed. */
internal fun expiryDays(expiryMillis: Long?, today: LocalDate, zone: ZoneId): Long? =
    expiryMillis?.let { ChronoUnit.DAYS.between(today, Instant.ofEpochMilli(it).atZone(zone).toLocalDate()) }

/**
 * Tone for a document's expiry: lapsed reads as danger and anything inside 30 days as
 * amber. A missing date stays muted.
 */
internal fun docExpiryTone(days: Long?): DocExpiryTone = when {
    days == null -> DocExpiryTone.Muted
    // The lapsed check must come before the 30-day check: -5 is also below 30 and would otherwise
    // read as amber.
    days < 0 -> DocExpiryTone.Danger
    // Day 0 (expires today) through day 29 are amber; from 30 days on the document is Ok.
    days < 30 -> DocExpiryTone.Amber
    else -> DocExpiryTone.Ok
}

/** Status label for a document's expiry; rows with no date show "—". */
internal fun expiryChipText(days: Long?): String = when {
    // Null days, which expiryDays returns for a missing date, show a dash, matching the muted
    // tone.
    days == null -> "—"
    days < 0 -> "Scaduto"
    // Example: 12 days gives "Scade tra 12gg" and 0 gives "Scade oggi". The 30-day threshold
    // matches docExpiryTone, so text and tone always agree.
    days < 30 -> if (days == 0L) "Scade oggi" else "Scade tra ${days}gg"
    else -> "OK"
}

/**
 * Abbreviated Italian month plus year. Locale.ITALIAN yields a lower-case month, which
 * formatExpiryMonth then capitalizes.
 */
private val EXPIRY_MONTH_FMT = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ITALIAN)

/** "gen 2026" with an initial capital. */
internal fun formatExpiryMonth(expiryMillis: Long, zone: ZoneId): String =
    Instant.ofEpochMilli(expiryMillis).atZone(zone).toLocalDate()
        .format(EXPIRY_MONTH_FMT).replaceFirstChar { it.uppercase() }

internal fun expirySubtitle(monthText: String?, tone: DocExpiryTone): String = when {
    // A null month means no expiry date is set, and that case wins over any tone.
    monthText == null -> "Data non impostata"
    // Only the lapsed tone switches to past-tense wording; Amber and Ok both read as valid until
    // that month.
    tone == DocExpiryTone.Danger -> "Scaduta a $monthText"
    else -> "Valida fino a $monthText"
}

/** An edit form can be submitted once both required textbox fields hold something. */
internal fun vehicleFormValid(name: String, plate: String): Boolean =
    name.trim().isNotEmpty() && plate.trim().isNotEmpty()

/** Registration years a fleet vehicle may carry: 1980 up to one year into the future. */
internal fun vehicleYearRange(today: LocalDate): IntRange = 1980..today.year + 1

/**
 * Whether [year] can be saved at all: blank (the field is optional) or a whole number in
 * [vehicleYearRange].
 */
internal fun vehicleYearValid(year: String, today: LocalDate): Boolean {
    val text = year.trim()
    // Blank is accepted because the year field is optional.
    if (text.isEmpty()) return true
    // Text that does not parse as an Int fails, e.g. "20x1".
    val value = text.toIntOrNull() ?: return false
    // For a current year Y the range is 1980..Y+1: a year one ahead passes, two ahead fails, and
    // 1979 fails.
    return value in vehicleYearRange(today)
}

/**
 * Whether [year] (the form text) may be saved against [existingYear] (the stored value,
 * null for a vehicle that never had one). An unchanged value always passes: [patchedYearField]
 * treats unchanged as "leave the column alone", so re-sending a pre-existing out-of-range
 * year cannot write anything new. Any *changed* value, including blanking the field, must be valid.
 */
internal fun vehicleYearAcceptable(year: String, existingYear: Int?, today: LocalDate): Boolean {
    // The stored year is compared as text, with null read as blank. Example: a stored 1975 lies
    // below the range, yet a field still showing "1975" passes. Typing "1976" fails, and blanking
    // the field passes because blank is valid. A vehicle with no year and a blank field also
    // passes here.
    if (year.trim() == (existingYear?.toString().orEmpty())) return true
    return vehicleYearValid(year, today)
}

/** A driver form can be submitted once the only required field (the name) holds something. */
internal fun driverFormValid(name: String): Boolean = name.trim().isNotEmpty()

/** A PIN is 4–8 digits. */
internal fun pinValid(pin: String): Boolean = pin.length in 4..8 && pin.all { it.isDigit() }

/** Vehicle availability wire value → Italian label (capitalized raw value for unknown ones). */
internal fun vehicleStatusLabel(status: String): String = when (status) {
    "available" -> "Disponibile"
    "in_service" -> "In servizio"
    "maintenance" -> "Manutenzione"
    else -> status.replaceFirstChar { it.uppercase() }
}

/**
 * Chip tone for a vehicle status. A status outside the three known ones is muted, like its
 * raw-value label.
 */
internal fun vehicleStatusTone(status: String): BkChipTone = when (status) {
    "available" -> BkChipTone.Ok
    "in_service" -> BkChipTone.Azure
    "maintenance" -> BkChipTone.Amber
    else -> BkChipTone.Muted
}

/** Driver duty-status wire value → Italian label, same fallback rule as [vehicleStatusLabel]. */
internal fun driverStatusLabel(status: String): String = when (status) {
    "available" -> "Disponibile"
    "on_duty" -> "In servizio"
    "day_off" -> "Riposo"
    else -> status.replaceFirstChar { it.uppercase() }
}

/**
 * Chip tone for a driver status; "day_off" and unknown statuses both fall to muted.
 */
internal fun driverStatusTone(status: String): BkChipTone = when (status) {
    "available" -> BkChipTone.Ok
    "on_duty" -> BkChipTone.Azure
    else -> BkChipTone.Muted
}

/** Driver role wire value → Italian label (anything but "owner" is the regular driver role). */
internal fun driverRoleLabel(role: String): String = if (role == "owner") "Titolare" else "Autista"

/** "<type> · <seats> posti · <plate>", with "—" for a missing plate. */
internal fun vehicleSubtitle(vehicle: VehicleCard): String {
    // A null or blank plate shows as a dash, e.g. "<type label> · 4 posti · —".
    val plate = vehicle.plate?.trim()?.takeIf { it.isNotEmpty() } ?: "—"
    return "${DispatchFormat.vehicleLabel(vehicle.vehicleType)} · ${vehicle.seats} posti · $plate"
}

/** Number of vehicles that cannot be offered in requests. */
internal fun fleetOfferGapCount(vehicles: List<VehicleCard>): Int =
    vehicles.count { !isOfferableVehicle(it) }

/** Explanation of why some vehicles cannot be offered, or null when the whole fleet can. */
internal fun fleetOfferGapSummary(vehicles: List<VehicleCard>): String? {
    // Counting goes through isOfferableVehicle. An empty fleet has no gaps, so it gets no notice.
    val gapCount = fleetOfferGapCount(vehicles)
    if (gapCount == 0) return null
    // The single-vehicle case is tested first, so a one-vehicle fleet never reads "1 veicolo su
    // 1". Next come the whole fleet, then exactly one vehicle, then the plural. Example: 3
    // vehicles with 2 gaps gives "2 veicoli su 3 non possono partecipare alle gare".
    val lead = when {
        vehicles.size == 1 -> "Il tuo unico veicolo non può partecipare alle gare"
        gapCount == vehicles.size -> "Nessuno dei tuoi ${vehicles.size} veicoli può partecipare alle gare"
        gapCount == 1 -> "1 veicolo su ${vehicles.size} non può partecipare alle gare"
        else -> "$gapCount veicoli su ${vehicles.size} non possono partecipare alle gare"
    }
    // Every lead shares this tail, which lists what an offerable vehicle needs and tells the user
    // to tap the vehicle to complete it.
    return lead + ": serve la targa e almeno una foto, e il mezzo non deve essere in manutenzione. " +
        "Tocca il mezzo per completarlo — le foto arrivano al cliente con la proposta."
}

/** True when the status chip would only repeat the maintenance gap already listed. */
internal fun statusChipRepeatsGap(status: String, gaps: List<OfferVehicleGap>): Boolean =
    status == "maintenance" && gaps.contains(OfferVehicleGap.Manutenzione)

/** "<role> · <phone>", with "—" for a missing phone. */
internal fun driverSubtitle(driver: DriverCard): String {
    // A null or blank phone shows as a dash after the role label.
    val phone = driver.phone?.trim()?.takeIf { it.isNotEmpty() } ?: "—"
    return "${driverRoleLabel(driver.role)} · $phone"
}

/**
 * Trims the value and maps null or blank to a dash; used for the business name and the contact
 * values.
 */
private fun nonEmptyOrDash(value: String?): String = value?.trim()?.takeIf { it.isNotEmpty() } ?: "—"

/**
 * Documents-row subtitle: the document number (when set) plus the expiry text, or just the
 * expiry text otherwise.
 */
internal fun documentSubtitle(number: String?, expiryText: String): String {
    // A blank number is dropped rather than shown as "N. ". Example: " 123 " gives "N. 123 ·
    // <expiry text>". The insurance row passes null and shows only the expiry text.
    val cleanNumber = number?.trim()?.takeIf { it.isNotEmpty() }
    return if (cleanNumber != null) "N. $cleanNumber · $expiryText" else expiryText
}

/** Parses an ISO `yyyy-MM-dd` string leniently — null for blank or malformed values. */
private fun parseExpiryDate(value: String?): LocalDate? =
    value?.takeIf { it.isNotBlank() }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

/** Worst state across a vehicle's insurance + bollo + revisione expiries. */
internal fun vehicleExpiryState(
    insuranceExpiry: String?,
    bolloExpiry: String?,
    revisioneExpiry: String?,
    today: LocalDate,
): VehicleExpiryState {
    // Each date is parsed leniently, and any date that fails to parse is dropped, so it counts as
    // not set. The rest become signed days from today.
    val days = listOfNotNull(
        parseExpiryDate(insuranceExpiry),
        parseExpiryDate(bolloExpiry),
        parseExpiryDate(revisioneExpiry),
    ).map { ChronoUnit.DAYS.between(today, it) }
    // With no usable date the vehicle gets no expiry chip.
    if (days.isEmpty()) return VehicleExpiryState.None
    // The nearest date decides, using docExpiryTone's thresholds. Example: insurance in 40 days
    // and bollo lapsed 3 days ago give a minimum of -3, so Expired. Muted cannot occur here
    // because these days are never null.
    return when (docExpiryTone(days.min())) {
        DocExpiryTone.Danger -> VehicleExpiryState.Expired
        DocExpiryTone.Amber -> VehicleExpiryState.Soon
        else -> VehicleExpiryState.Ok
    }
}

/** Null when [state] draws no chip (ok / nothing captured) — only expired or <30 days get one. */
internal fun vehicleExpiryTone(state: VehicleExpiryState): BkChipTone? = when (state) {
    VehicleExpiryState.Expired -> BkChipTone.Danger
    VehicleExpiryState.Soon -> BkChipTone.Amber
    VehicleExpiryState.Ok, VehicleExpiryState.None -> null
}

/**
 * Patch-style text field: `null` means "leave untouched". Blanking an already-set value maps
 * to "" while identical-to-existing (including blank-to-blank, compared trimmed) is no change
 * at all.
 */
internal fun patchedTextField(current: String?, existing: String?): String? {
    val trimmedCurrent = current?.trim().orEmpty()
    val trimmedExisting = existing?.trim()
    // Both sides are trimmed and null is read as blank, so null against "" is no change, and
    // neither is "AB1" against " AB1 ".
    if (trimmedCurrent == trimmedExisting.orEmpty()) return null
    // Otherwise the trimmed text is sent, "" included. Clearing a stored "AB1" returns "", and a
    // date cleared to null against a stored date also returns "".
    return trimmedCurrent
}

/** Same three-way patch for the registration year: null = untouched, 0 = clear, N = set. */
internal fun patchedYearField(current: String, existing: Int?): Int? {
    // Text that does not parse, blank included, becomes null before the comparison.
    val parsed = current.trim().toIntOrNull()
    // A year equal to the stored one, or blank with no stored year, leaves the column alone.
    if (parsed == existing) return null
    // A blank field against a stored year sends 0 to clear it, and a new parsed year is sent as
    // is. Example: with 2015 stored, the field "" gives 0 and "2018" gives 2018.
    return parsed ?: 0
}

/**
 * Builds the create or update body from the form. Name and plate are sent trimmed, and type, seats
 * and status are always sent in full. Year, policy number and the three expiries go through the
 * patch helpers against existing. With existing null (add mode), every blank optional field equals
 * the absent value and is sent as null, so only filled fields reach the request.
 */
internal fun buildVehicleUpsertBody(
    existing: VehicleCard?,
    name: String,
    plate: String,
    vehicleType: String,
    seats: Int,
    status: String,
    year: String,
    insurancePolicyNumber: String,
    insuranceExpiry: String?,
    bolloExpiry: String?,
    revisioneExpiry: String?,
): VehicleUpsertBody = VehicleUpsertBody(
    name = name.trim(),
    plate = plate.trim(),
    vehicleType = vehicleType,
    seats = seats,
    status = status,
    year = patchedYearField(year, existing?.year),
    insurancePolicyNumber = patchedTextField(insurancePolicyNumber, existing?.insurancePolicyNumber),
    insuranceExpiry = patchedTextField(insuranceExpiry, existing?.insuranceExpiry),
    bolloExpiry = patchedTextField(bolloExpiry, existing?.bolloExpiry),
    revisioneExpiry = patchedTextField(revisioneExpiry, existing?.revisioneExpiry),
)

/**
 * Documents patch: patchedTextField compares each of the five fields with the stored profile
 * value. An untouched field becomes null and a cleared one becomes "".
 */
internal fun buildDocumentsBody(
    existing: ProfileData,
    nccAuthNumber: String,
    nccAuthExpiry: String?,
    licenseNumber: String,
    licenseExpiry: String?,
    insuranceExpiry: String?,
): DocumentsUpdateBody = DocumentsUpdateBody(
    nccAuthNumber = patchedTextField(nccAuthNumber, existing.nccAuthNumber),
    nccAuthExpiry = patchedTextField(nccAuthExpiry, existing.nccAuthExpiry),
    licenseNumber = patchedTextField(licenseNumber, existing.licenseNumber),
    licenseExpiry = patchedTextField(licenseExpiry, existing.licenseExpiry),
    insuranceExpiry = patchedTextField(insuranceExpiry, existing.insuranceExpiry),
)

/** True when the patched body would actually send something. */
internal fun documentsBodyHasChanges(body: DocumentsUpdateBody): Boolean = listOf(
    body.nccAuthNumber, body.nccAuthExpiry, body.licenseNumber, body.licenseExpiry, body.insuranceExpiry,
).any { it != null }

/** Ink color for a document's expiry tone. */
private fun docToneInk(tone: DocExpiryTone): Color = when (tone) {
    // Amber and Ok have their own ink colours; Danger and Muted reuse the pill foreground of the
    // matching chip tone.
    DocExpiryTone.Amber -> NccColor.AmberText
    DocExpiryTone.Ok -> NccColor.OkInk
    else -> nccPillForeground(tone.chipTone())
}

/** Icon for a document's expiry tone; none for a missing date. */
private fun docExpiryIcon(tone: DocExpiryTone): ImageVector? = when (tone) {
    // Muted means no date is set, so the pill gets no icon.
    DocExpiryTone.Muted -> null
    DocExpiryTone.Danger -> Icons.Filled.Error
    DocExpiryTone.Amber -> NccIcons.Clock
    DocExpiryTone.Ok -> Icons.Filled.CheckCircle
}

// Lays out the profile's sections either side by side in two panes or stacked in one column.
@Composable
private fun ProfileRegions(
    data: ProfileData,
    vehicles: List<VehicleCard>,
    drivers: List<DriverCard>,
    interactive: Boolean,
    actions: ProfileActions,
    today: LocalDate,
    zone: ZoneId,
    twoPane: Boolean,
) {
    // twoPane comes from the layout being regular or wider. Only this branch shows the management
    // entries as tiles and lets document rows go wide.
    if (twoPane) {
        // Left column: header, gestionale and documents; right column: contacts,
        // vehicles, drivers and sign-out.
        NccTwoPane(
            leadingFraction = 0.5f,
            spacing = 24.dp,
            left = {
                ProfileHeaderCard(data)
                SectionSpacer()
                GestionaleSection(grid = true, interactive, actions)
                SectionSpacer()
                DocumentsSection(data, wide = true, interactive, actions, today, zone)
            },
            right = {
                ContactsCard(data)
                SectionSpacer()
                VehiclesSection(vehicles, interactive, actions, today)
                SectionSpacer()
                DriversSection(drivers, interactive, actions)
                SectionSpacer()
                LogoutSection(interactive, actions)
            },
        )
    } else {
        // Children are 14dp apart, so header and contacts sit 14dp apart. Each later section adds
        // 8dp of top padding and so starts 22dp below the one before.
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ProfileHeaderCard(data)
            ContactsCard(data)
            // Each section below gets extra top padding on top of the column spacing.
            Box(Modifier.padding(top = 8.dp)) { GestionaleSection(grid = false, interactive, actions) }
            Box(Modifier.padding(top = 8.dp)) { DocumentsSection(data, wide = false, interactive, actions, today, zone) }
            Box(Modifier.padding(top = 8.dp)) { VehiclesSection(vehicles, interactive, actions, today) }
            Box(Modifier.padding(top = 8.dp)) { DriversSection(drivers, interactive, actions) }
            Box(Modifier.padding(top = 8.dp)) { LogoutSection(interactive, actions) }
        }
    }
}

/**
 * 6dp gap between the sections inside each pane of the two-pane layout.
 */
@Composable
private fun SectionSpacer() = Spacer(Modifier.height(6.dp))

@Composable
private fun ProfileHeaderCard(data: ProfileData) {
    // Card padding and avatar size follow the layout class; the avatar grows from 56dp to 72dp.
    val nlc = nccLayout()
    NccCard(padding = NccDims.cardPadding(nlc)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The avatar gets the same dash fallback as the title when the business name is
            // missing.
            NccAvatar(
                name = nonEmptyOrDash(data.businessName),
                size = nlc.pick(56.dp, 64.dp, 72.dp),
            )
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                NccText(
                    text = nonEmptyOrDash(data.businessName),
                    style = NccFont.of(NccFont.Style.CardTitle, nlc, BkColor.ink),
                )
                NccText("Titolare NCC", style = nccFont(NccFont.Style.Meta, BkColor.muted))
            }
        }
    }
}

// The contacts card: lists the phone and e-mail rows of the profile inside a group.
@Composable
private fun ContactsCard(data: ProfileData) {
    val nlc = nccLayout()
    // Shared by both rows: minimum row height and layout-dependent horizontal padding.
    val modifier = Modifier
        .heightIn(min = NccSize.rowMin(nlc))
        .padding(horizontal = nlc.pick(14.dp, 16.dp, 18.dp))
    NccGroup {
        item {
            Box(modifier, contentAlignment = Alignment.CenterStart) {
                // A missing phone or e-mail shows as a dash rather than as an empty value.
                NccDetailRow(
                    icon = NccIcons.phone,
                    iconColor = BkColor.azure,
                    label = "Telefono",
                    value = nonEmptyOrDash(data.phone),
                )
            }
        }
        item {
            Box(modifier, contentAlignment = Alignment.CenterStart) {
                NccDetailRow(
                    icon = Icons.Outlined.Email,
                    iconColor = BkColor.azure,
                    label = "Email",
                    value = nonEmptyOrDash(data.email),
                )
            }
        }
    }
}

// Shows the management entries either as a set of tiles (grid) or as a plain group of rows;
// entries are clickable only when interactive.
@Composable
private fun GestionaleSection(grid: Boolean, interactive: Boolean, actions: ProfileActions) {
    // List order is the display order in both layouts. Each entry's click is the matching
    // ProfileActions callback.
    val items = listOf(
        GestionaleItem(Icons.Outlined.AccountBox, "Profilo pubblico", "Logo, bio, email di accesso", actions.onOpenPublicProfile),
        GestionaleItem(Icons.Outlined.Tune, "Impostazioni", "Termini, zone, radar", actions.onOpenSettings),
        GestionaleItem(Icons.Filled.Lock, "Cambia password", "Password di accesso all'app e al sito", actions.onChangePassword),
        GestionaleItem(Icons.Outlined.Map, "Regioni di operatività", "Ricevi le gare senza prezzo delle tue regioni", actions.onOpenRegions),
        GestionaleItem(NccIcons.building, "Fornitori", "Agenzie e partner, termini di pagamento", actions.onOpenSuppliers),
        GestionaleItem(Icons.Outlined.Group, "Clienti", "Anagrafica clienti abituali", actions.onOpenClients),
    )
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        NccSectionTitle("La tua attività")
        // grid is true only in the two-pane layout.
        if (grid) {
            // BoxWithConstraints supplies the available width, from which gestionaleTileColumns
            // picks one or two columns.
            BoxWithConstraints {
                GestionaleTiles(items, gestionaleTileColumns(maxWidth), interactive)
            }
        } else {
            NccGroup {
                // this.item is needed because the loop variable named item shadows the group's
                // item function.
                items.forEach { item ->
                    this.item { NccListRow(
                        leading = NccLeading.BareIcon(item.icon, BkColor.Azure),
                        title = item.title,
                        subtitle = item.subtitle,
                        chevron = true,
                        onClick = item.onClick.takeIf { interactive },
                    ) }
                }
            }
        }
    }
}

@Composable
private fun GestionaleTiles(items: List<GestionaleItem>, columns: Int, interactive: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The items are split into rows of the given column count: two columns give three rows for
        // the six entries, one column gives six rows.
        items.chunked(columns).forEach { rowItems ->
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The row is measured at IntrinsicSize.Min and each tile fills its height, so a
                // tile with a shorter subtitle matches the tallest tile in its row.
                rowItems.forEach { item ->
                    val shape = RoundedCornerShape(NccRadius.card)
                    // Every tile takes an equal weight. Clip comes before background and border,
                    // so the card shape also bounds the row's content and click effect.
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(shape)
                            .background(BkColor.card, shape)
                            .border(1.dp, BkColor.line, shape),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The row fills the tile's height. Its click is null, so the row is inert,
                        // when the screen is not interactive.
                        NccListRow(
                            leading = NccLeading.Tile(icon = item.icon, color = BkColor.azure),
                            title = item.title,
                            modifier = Modifier.fillMaxHeight(),
                            subtitle = item.subtitle,
                            chevron = true,
                            onClick = if (interactive) item.onClick else null,
                        )
                    }
                }
                // Pad an incomplete last row so tiles keep the same width
                repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun DocumentsSection(
    data: ProfileData,
    wide: Boolean,
    interactive: Boolean,
    actions: ProfileActions,
    today: LocalDate,
    zone: ZoneId,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            NccSectionTitle(text = "Documenti", modifier = Modifier.weight(1f))
            // The edit button always gets a click handler, but the handler opens the documents
            // sheet only when interactive.
            NccSquareIconButton(
                icon = Icons.Outlined.Edit,
                onClick = { if (interactive) actions.onEditDocuments() },
                contentDescription = "Modifica documenti",
                testTag = "documents-edit",
            )
        }
        // Each row shows the document name plus its number and expiry state.
        NccGroup {
            item {
                DocumentRow(
                    icon = Icons.Filled.Description,
                    title = "Autorizzazione NCC",
                    number = data.nccAuthNumber,
                    expiryMillis = data.nccAuthExpiryValue,
                    wide = wide,
                    interactive = interactive,
                    actions = actions,
                    today = today,
                    zone = zone,
                )
            }
            item {
                DocumentRow(
                    icon = Icons.Filled.Badge,
                    title = "Patente di guida",
                    number = data.licenseNumber,
                    expiryMillis = data.licenseExpiryValue,
                    wide = wide,
                    interactive = interactive,
                    actions = actions,
                    today = today,
                    zone = zone,
                )
            }
            // The profile holds no insurance document number, so this row shows only its expiry
            // text.
            item {
                DocumentRow(
                    icon = Icons.Filled.Shield,
                    title = "Assicurazione",
                    number = null,
                    expiryMillis = data.insuranceExpiryValue,
                    wide = wide,
                    interactive = interactive,
                    actions = actions,
                    today = today,
                    zone = zone,
                )
            }
        }
    }
}

@Composable
private fun DocumentRow(
    icon: ImageVector,
    title: String,
    number: String?,
    expiryMillis: Long?,
    wide: Boolean,
    interactive: Boolean,
    actions: ProfileActions,
    today: LocalDate,
    zone: ZoneId,
) {
    // Days, tone and month all come from the same expiryMillis. A missing date therefore yields a
    // muted tone, a dash chip and "Data non impostata" together. Example: 12 days ahead gives
    // Amber, "Scade tra 12gg", a clock icon and "Valida fino a <Mese anno>".
    val daysToExpiry = expiryDays(expiryMillis, today, zone)
    val tone = docExpiryTone(daysToExpiry)
    val expiryMonth = expiryMillis?.let { formatExpiryMonth(it, zone) }
    val layout = nccLayout()
    // Expiry state chip, handed to the row content as a slot.
    val chip: @Composable () -> Unit = {
        NccPill(
            text = expiryChipText(daysToExpiry),
            tone = tone.chipTone(),
            icon = docExpiryIcon(tone),
        )
    }
    // BoxWithConstraints provides the maxWidth that documentRowContent uses to decide whether the
    // row is wide.
    BoxWithConstraints {
        documentRowContent(wide, layout, icon, tone, title, number, expiryMonth, actions, interactive, chip)
    }
}

@Composable
private fun BoxWithConstraintsScope.documentRowContent(
    canInline: Boolean,
    layout: NccLayoutClass,
    icon: ImageVector,
    tone: DocExpiryTone,
    title: String,
    number: String?,
    expiryMonth: String?,
    actions: ProfileActions,
    interactive: Boolean,
    chip: @Composable () -> Unit,
) {
    // Wide rows keep the editor in the trailing slot; on regular-or-wider
    // layouts that are not wide the editor is stacked below the row.
    val wide = canInline && profileRowIsWide(layout, maxWidth)
    // This gives three layouts. A wide row (the caller allows it, the layout is regular or wider,
    // the row has at least 480dp) shows chip and pencil in the trailing slot with no chevron. A
    // regular-or-wider row that is not wide stacks the chip under the row. A compact row shows the
    // chip in the trailing slot with a chevron.
    val stackedEditor = layout.isRegularOrWider && !wide
    // A row click opens the same documents sheet as the section's edit button.
    NccListRow(
        onClick = if (interactive) actions.onEditDocuments else null,
        leading = NccLeading.BareIcon(icon, docToneInk(tone)),
        title = title,
        subtitle = documentSubtitle(number, expirySubtitle(expiryMonth, tone)),
        chevron = !wide,
        // Editor beside the row, with a pencil only when wide.
        trailing = {
            if (!stackedEditor) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    chip()
                    if (wide) {
                        Icon(
                            Icons.Outlined.Edit,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = BkColor.azure,
                        )
                    }
                }
            }
        },
        // Editor stacked below the row.
        accessory = if (stackedEditor) ({
            // Stacked chip, with a small top gap under the subtitle.
            Box(
                Modifier.padding(top = 3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                chip()
            }
        }) else null,
    )
}

@Composable
private fun VehiclesSection(
    vehicles: List<VehicleCard>,
    interactive: Boolean,
    actions: ProfileActions,
    today: LocalDate,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        NccSectionTitle("Veicoli")
        // The amber notice appears only when at least one vehicle cannot be offered.
        fleetOfferGapSummary(vehicles)?.let { gap ->
            NccNotice(
                tone = NccNoticeTone.Amber,
                icon = Icons.Filled.Warning,
                text = gap,
            )
        }
        NccGroup {
            // An empty fleet shows a placeholder row; the add row below is always present.
            if (vehicles.isEmpty()) {
                item {
                    Text(
                        "Nessun veicolo associato",
                        style = nccFont(NccFont.Style.Body),
                        color = BkColor.graphite,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    )
                }
            }
            // One row per vehicle, each wired through VehicleEntry.
            vehicles.forEach { v -> item { VehicleEntry(v, today, actions, interactive) } }
            item {
                // The add row opens the vehicle sheet in add mode when interactive; its test tag
                // stays set either way.
                NccListRow(
                    onClick = if (interactive) actions.onAddVehicle else null,
                    leading = NccLeading.Tile(NccIcons.plus, BkColor.azure),
                    title = "Aggiungi veicolo",
                    chevron = true,
                    modifier = Modifier.testTag("vehicle-add"),
                )
            }
        }
    }
}

// Riga di un veicolo: pill di scadenza e di stato, badge dei gap e riga di lista che li contiene.
@Composable
private fun VehicleRowContent(
    vehicle: VehicleCard,
    today: LocalDate,
    onClick: (() -> Unit)?,
    wide: Boolean,
) {
    // Null when no expiry is lapsed or within 30 days; in that case no "Scadenze" pill is drawn.
    val expiryTone = vehicleExpiryTone(
        vehicleExpiryState(vehicle.insuranceExpiry, vehicle.bolloExpiry, vehicle.revisioneExpiry, today)
    )
    // The gaps drive both the badges under the subtitle and whether the status pill is dropped.
    val gaps = offerVehicleGaps(vehicle)
    // The trailing content holds up to two pills: expiries first, then status.
    val trailing: @Composable () -> Unit = {
        if (expiryTone != null) NccPill("Scadenze", expiryTone)
        // stato operativo; non lo si ripete se un gap lo esprime già
        if (!statusChipRepeatsGap(vehicle.status, gaps)) {
            NccPill(vehicleStatusLabel(vehicle.status), vehicleStatusTone(vehicle.status))
        }
    }
    // Badge dei gap sotto la subtitle: in riga se entrano, altrimenti in colonna.
    val gapContent: (@Composable () -> Unit)? = if (gaps.isEmpty()) null else {
        {
            NccFirstThatFits(
                {
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                        GapPills(gaps)
                    }
                },
                {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                        GapPills(gaps)
                    }
                },
                modifier = Modifier.padding(top = 3.dp),
            )
        }
    }
    // The leading slot shows the vehicle photo URL, with a car icon as fallback.
    NccListRow(
        leading = NccLeading.Photo(url = vehicle.photoUrl, fallbackIcon = NccIcons.carSide),
        title = vehicle.name,
        subtitle = vehicleSubtitle(vehicle),
        onClick = onClick,
        accessory = gapContent,
    ) {
        // `wide`: pill affiancate in riga, altrimenti impilate in colonna allineata a destra.
        if (wide) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { trailing() }
        else Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) { trailing() }
    }
}

/** Pills delle mancanze del veicolo (una per ogni gap). */
@Composable
private fun GapPills(gaps: List<OfferVehicleGap>) {
    for (gap in gaps) NccPill(gap.chipLabel, tone = BkChipTone.Amber, icon = offerVehicleGapIcon(gap))
}

/** Sezione "Autisti": un gruppo con una riga per autista e la riga "Aggiungi autista" in fondo. */
@Composable
private fun DriversSection(drivers: List<DriverCard>, interactive: Boolean, actions: ProfileActions) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        NccSectionTitle("Autisti")
        NccGroup(
            content = {
                // Stato vuoto: nessun autista ancora presente.
                if (drivers.isEmpty()) {
                    // Placeholder for an empty driver list; the add row still follows it.
                    item { EmptyRow(text = "Nessun autista aggiunto") }
                }
                drivers.forEach { card -> item { DriverRow(card, interactive, actions) } }
                item {
                    NccListRow(
                        leading = NccLeading.Tile(Icons.Outlined.PersonAddAlt, BkColor.azure),
                        title = "Aggiungi autista",
                        chevron = true,
                        // Cliccabile solo in modalità interattiva.
                        onClick = actions.onAddDriver.takeIf { interactive },
                        modifier = Modifier.testTag("driver-add"),
                    )
                }
            },
        )
    }
}

/** Riga autista: sceglie il layout "wide" in base alla larghezza disponibile. */
@Composable
private fun DriverRow(
    card: DriverCard,
    interactive: Boolean,
    actions: ProfileActions,
) {
    // The layout class is read outside BoxWithConstraints and paired with the measured width to
    // choose the wide variant.
    val layout = nccLayout()
    BoxWithConstraints {
        val wide = profileRowIsWide(layout, maxWidth)
        DriverRowContent(
            card = card,
            interactive = interactive,
            actions = actions,
            wide = wide,
        )
    }
}

/**
 * Driver list row. On narrow layouts the status pill goes in the trailing slot,
 * on wide layouts it sits after the PIN and consuntivo buttons.
 */
@Composable
private fun DriverRowContent(
    card: DriverCard,
    interactive: Boolean,
    actions: ProfileActions,
    wide: Boolean,
) {
    val nlc = nccLayout()
    // When the row is not interactive, onClick is null and no edit handler is attached. The buttons
    // receive the same flag.
    NccListRow(
        leading = NccLeading.Avatar(card.name),
        title = card.name,
        subtitle = driverSubtitle(card),
        onClick = if (interactive) { { actions.onEditDriver(card) } } else null,
        accessory = if (!wide) {
            { Box(Modifier.padding(top = 3.dp), contentAlignment = Alignment.TopStart) {
                // Narrow rows put the status pill under the subtitle instead of next to the
                // buttons.
                NccPill(driverStatusLabel(card.status), driverStatusTone(card.status))
            } }
        } else null,
    ) {
        // Trailing row: the PIN and consuntivo buttons, then the status pill when wide. The gaps
        // between buttons grow with the layout class.
        Row(
            horizontalArrangement = Arrangement.spacedBy(nlc.pick(8.dp, 10.dp, 12.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Opens the PIN sheet for this driver; disabled when not interactive.
            CircleIconButton(
                Icons.Filled.Key, BkColor.azure, "PIN app autista", "driver-pin-button", interactive,
            ) { actions.onDriverPin(card) }
            // Hands the driver to the consuntivo callback passed into ProfileScreen.
            CircleIconButton(
                Icons.Outlined.Description, NccColor.okInk, "Consuntivo", "driver-consuntivo-button", interactive,
            ) { actions.onDriverConsuntivo(card) }
            if (wide) Box(Modifier.padding(start = 6.dp)) {
                NccPill(driverStatusLabel(card.status), driverStatusTone(card.status))
            }
        }
    }
}

/** Circular icon button with a tinted border. */
@Composable
private fun CircleIconButton(
    icon: ImageVector,
    tint: Color,
    label: String,
    tag: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val nlc = nccLayout()
    // The button is 36dp to 40dp, depending on the layout class.
    val sz = nlc.pick(36.dp, 38.dp, 40.dp)

    // A disabled clickable leaves the button visible but inert. The click label and Role.Button
    // give it an accessible name and role.
    Box(
        Modifier
            .size(sz)
            .clip(CircleShape)
            .background(Color.White, CircleShape)
            .border(1.dp, tint.copy(alpha = 0.7f), CircleShape)
            .clickable(enabled = enabled, onClickLabel = label, role = Role.Button, onClick = onClick)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 46% of the button size, about 16.6dp in a 36dp circle.
        Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(sz * 0.46f))
    }
}

/** A neutral, non-interactive row used for empty states. */
@Composable
private fun EmptyRow(text: String) {
    val nlc = nccLayout()
    NccText(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = nlc.pick(14.dp, 16.dp, 18.dp), vertical = 14.dp),
        style = nccFont(NccFont.Style.Meta, BkColor.muted),
    )
}

/** Account deletion and logout actions of the profile screen. */
@Composable
private fun LogoutSection(interactive: Boolean, actions: ProfileActions) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // "Elimina account" sits alongside Esci in this destructive section.
        NccGroup {
            item {
                // Clickable only when interactive; it opens the account deletion page through
                // ProfileActions.
                NccListRow(
                    leading = NccLeading.BareIcon(NccIcons.trash, BkColor.danger),
                    title = "Elimina account",
                    chevron = true,
                    titleColor = BkColor.danger,
                    onClick = if (interactive) actions.onDeleteAccount else null,
                    modifier = Modifier.testTag("profile-delete-account"),
                )
            }
        }
        // Enabled only when interactive. onLogout only asks for confirmation; the sign-out itself
        // happens in the dialog.
        NccButton(
            "Esci",
            onClick = actions.onLogout,
            style = NccButtonStyle.DestructiveOutline,
            icon = Icons.AutoMirrored.Filled.Logout,
            enabled = interactive,
            testTag = "profile-logout",
        )
    }
}

/**
 * Add or edit sheet for a vehicle; existing null means add mode. All form state is seeded once
 * from existing when the sheet enters composition and lives in remembered holders passed down to
 * vehicleFormSheetBody. onSubmit returns null on success, which closes the sheet, or an error text
 * to show. Photo upload and delete need the saved vehicle's id, so they work only in edit mode.
 */
@Composable
fun VehicleFormSheet(
    existing: VehicleCard?,
    onDismiss: () -> Unit,
    onSubmit: suspend (body: VehicleUpsertBody) -> String?,
    onUploadPhoto: suspend (vehicleId: String, uri: String, kind: String) -> VehiclePhoto,
    onDeletePhoto: suspend (vehicleId: String, photoId: String) -> Unit,
) {
    // Scope tied to the sheet; it runs the save and the photo uploads.
    val scope = rememberCoroutineScope()
    // The context is passed on to the photo upload step.
    val context = LocalContext.current
    val name = remember { mutableStateOf(existing?.name ?: "") }
    val plate = remember { mutableStateOf(existing?.plate ?: "") }
    // Defaults for a new vehicle: type "sedan", 4 seats and status "available".
    val vehicleType = remember { mutableStateOf(existing?.vehicleType ?: "sedan") }
    val seats = remember { mutableStateOf(existing?.seats ?: 4) }
    val status = remember { mutableStateOf(existing?.status ?: "available") }
    // Anno + polizza e scadenze polizza, bollo, revisione (null = non impostata).
    val year = remember { mutableStateOf(existing?.year?.toString() ?: "") }
    val policyNumber = remember { mutableStateOf(existing?.insurancePolicyNumber ?: "") }
    // Expiry dates stay nullable strings, where null means not set. The patch helpers compare them
    // with the stored values at save.
    val insuranceExpiry = remember { mutableStateOf(existing?.insuranceExpiry) }
    val bolloExpiry = remember { mutableStateOf(existing?.bolloExpiry) }
    val revisioneExpiry = remember { mutableStateOf(existing?.revisioneExpiry) }
    // Shows the button's spinner and disables the button while a save runs.
    val submitting = remember { mutableStateOf(false) }
    // Save error shown below the form; each save clears it at the start.
    val error = remember { mutableStateOf<String?>(null) }
    // Foto esistenti (backend) — in add mode parte vuota.
    val photos = remember { mutableStateOf(existing?.photos ?: emptyList()) }
    // Foto di copertina corrente.
    val localUri = remember { mutableStateOf<String?>(existing?.photoUrl) }
    // Kind for the next picked photo. It starts as cover and is read when the picker returns.
    val photoKind = remember { mutableStateOf<String?>("cover") }
    // Kind whose upload is running, or null. VehiclePhotoSection receives it as busyKind and
    // disables the photo actions while it is set.
    val uploading = remember { mutableStateOf<String?>(null) }
    // Scadenza in modifica nel date picker; null = dialog chiuso.
    val editingExpiry = remember { mutableStateOf<ExpiryField?>(null) }
    // Photo upload or delete error, kept separate from the save error.
    val photoError = remember { mutableStateOf<String?>(null) }
    // System photo picker. Its result goes to onPhotoPicked, which does nothing for a cancelled
    // pick (null uri) or for an unsaved vehicle.
    val photoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        onPhotoPicked(existing, scope, photoKind, context, onUploadPhoto, uploading, photoError, photos, localUri, uri)
    }
    // Save is enabled when name and plate are filled, the year is acceptable against the stored
    // one, and no save is running.
    NccSheetScaffold(
        title = if (existing == null) "Aggiungi veicolo" else "Modifica veicolo",
        onDismiss = onDismiss,
        primary = {
            NccButton(
                if (existing == null) "Aggiungi" else "Salva modifiche",
                style = NccButtonStyle.Navy,
                isLoading = submitting.value,
                enabled = vehicleFormValid(name.value, plate.value) &&
                    vehicleYearAcceptable(year.value, existing?.year, LocalDate.now()) && !submitting.value,
                testTag = "vehicle-save",
                onClick = {
                    scope.launch {
                        // The flag is set before the call, so the button disables itself and shows
                        // progress during the save.
                        submitting.value = true
                        error.value = null
                        // A null result closes the sheet. A returned text becomes the error, and
                        // so does the message of a thrown exception.
                        runCatching {
                            // Year stays text while editing and is parsed only here, with the
                            // patch rules of buildVehicleUpsertBody against the stored vehicle.
                            onSubmit(
                                buildVehicleUpsertBody(
                                    existing, name.value, plate.value, vehicleType.value, seats.value, status.value,
                                    year.value, policyNumber.value, insuranceExpiry.value, bolloExpiry.value,
                                    revisioneExpiry.value,
                                ),
                            )
                        }.onSuccess { if (it == null) onDismiss() else error.value = it }
                            .onFailure { error.value = it.message }
                        // Reset after either outcome so the button can be used again.
                        submitting.value = false
                    }
                },
            )
        },
    ) {
        // The sheet content receives every state holder plus the scaffold's column scope.
        vehicleFormSheetBody(existing, photoLauncher, scope, onDeletePhoto, name, plate, vehicleType, seats, status, year, policyNumber, insuranceExpiry, bolloExpiry, revisioneExpiry, photos, localUri, uploading, editingExpiry, photoError, photoKind, error, this)
    }
}

/**
 * Photo area of the vehicle form: a cover slot with its pick button, then the exterior and
 * interior galleries.
 */
@Composable
private fun VehiclePhotoSection(
  photos: List<VehiclePhoto>,
  coverUrl: String?,
  busyKind: String?,
  deletingId: String?,
  photoError: String?,
  onPick: (kind: String) -> Unit,
  onDelete: (VehiclePhoto) -> Unit,
) {
  // Actions are only enabled while no upload or delete is running.
  val idle = busyKind == null && deletingId == null
  Column(
    modifier = Modifier.padding(top = 4.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    NccSectionTitle("Foto")

    // ── Copertina ───────────────────────────────────────────────────────
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      // The first uploaded photo of kind cover, if any.
      val cover = photos.firstOrNull { it.kind == "cover" }
      PhotoGroupTitle("Copertina")
      Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // An uploaded cover is shown with a delete badge. Failing that, the vehicle's cover URL is
        // shown without a badge; with neither, a placeholder is drawn.
        when {
          cover != null ->
            PhotoThumb(
              url = cover.url,
              deleting = cover.id == deletingId,
              enabled = idle,
              onDelete = { onDelete(cover) },
            )
          coverUrl != null -> PhotoThumb(url = coverUrl, deleting = false, enabled = false, onDelete = null)
          else -> EmptyThumb()
        }
        // Corner radius 2dp tighter than the tile radius.
        val coverShape = RoundedCornerShape(NccRadius.tile - 2.dp)
        // Cover pick button: disabled while any upload or delete runs, and it always requests the
        // cover kind.
        Row(
          modifier =
            Modifier
              .height(38.dp)
              .clip(coverShape)
              .background(Color.White, coverShape)
              .border(1.dp, BkColor.azure.copy(alpha = 0.7f), coverShape)
              .clickable(enabled = idle, role = Role.Button) { onPick("cover") }
              .testTag("vehicle-photo-add-cover")
              .padding(horizontal = 14.dp),
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The spinner shows only while the cover upload itself runs.
          if (busyKind == "cover") {
            CircularProgressIndicator(
              modifier = Modifier.size(16.dp),
              color = BkColor.azure,
              strokeWidth = 2.dp,
            )
          } else {
            Icon(
              imageVector = Icons.Outlined.PhotoCamera,
              contentDescription = null,
              modifier = Modifier.size(18.dp),
              tint = BkColor.azure,
            )
          }
          // The label changes once any cover exists, whether uploaded or known from the URL.
          NccText(
            if (cover == null && coverUrl == null) "Carica foto" else "Cambia foto",
            style = nccTextStyle(size = 14f, weight = FontWeight.SemiBold, color = BkColor.azure),
          )
        }
      }
    }

    // ── Esterni ─────────────────────────────────────────────────────────
    PhotoGallery(
      label = "Esterni",
      kind = "exterior",
      photos = photos.filter { it.kind == "exterior" },
      busyKind = busyKind,
      deletingId = deletingId,
      idle = idle,
      onPick = onPick,
      onDelete = onDelete,
    )

    // ── Interni ─────────────────────────────────────────────────────────
    PhotoGallery(
      label = "Interni",
      kind = "interior",
      photos = photos.filter { it.kind == "interior" },
      busyKind = busyKind,
      deletingId = deletingId,
      idle = idle,
      onPick = onPick,
      onDelete = onDelete,
    )

    // Error text under the galleries, when one is given.
    if (photoError != null) {
      NccText(photoError, style = nccTextStyle(size = 12.5f, weight = FontWeight.SemiBold, color = BkColor.danger))
    }
  }
}


@Composable
private fun PhotoThumb(
    url: String,
    deleting: Boolean,
    enabled: Boolean,
    onDelete: (() -> Unit)?,
) {
    val shape = RoundedCornerShape(10.dp)
    // The 8dp end padding leaves room for the delete badge, which sits 8dp past the thumbnail's
    // top-right corner.
    Box(modifier = Modifier.padding(end = 8.dp), contentAlignment = Alignment.TopStart) {
        // Images are cropped to fill the fixed 88x64dp thumbnail.
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier
                .size(THUMB_W, THUMB_H)
                .clip(shape)
                .background(BkColor.card2, shape)
                .border(1.dp, BkColor.line, shape),
            contentScale = ContentScale.Crop,
        )
        // Without a delete callback, as for a cover known only by URL, no badge is drawn.
        if (onDelete != null) {
            // Delete badge overlapping the top-right corner of the thumbnail
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 8.dp, y = (-8).dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(BkColor.danger, CircleShape)
                    .clickable(
                        enabled = enabled,
                        onClickLabel = "Elimina foto",
                        role = Role.Button,
                        onClick = onDelete,
                    )
                    .testTag("vehicle-photo-delete"),
                contentAlignment = Alignment.Center,
            ) {
                // While this photo is being deleted, the badge shows a spinner instead of the
                // cross.
                if (deleting) CircularProgressIndicator(
                    modifier = Modifier.size(12.dp), strokeWidth = 1.5.dp, color = Color.White,
                )
                else Icon(
                    NccIcons.xmark, contentDescription = "Elimina foto",
                    modifier = Modifier.size(12.dp), tint = Color.White,
                )
            }
        }
    }
}

@Composable
private fun EmptyThumb() {
    val shape = RoundedCornerShape(10.dp)
    // Same size and frame as a photo thumbnail, with a faint car icon in place of an image.
    Box(
        modifier = Modifier
            .padding(end = 8.dp)
            .size(THUMB_W, THUMB_H)
            .background(BkColor.card2, shape)
            .border(1.dp, BkColor.line, shape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(NccIcons.carSide, contentDescription = null, modifier = Modifier.size(22.dp), tint = BkColor.faint)
    }
}


/** Add-photo / loading tile with a dashed azure border. */
@Composable
private fun AddPhotoTile(
    loading: Boolean,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    val azure = BkColor.azure
    // Dashed border at half the azure alpha, over a 6% azure fill.
    val stroke = azure.copy(alpha = 0.5f)
    Box(
        modifier =
            Modifier
                .size(THUMB_W, THUMB_H)
                .clip(shape)
                .background(azure.copy(alpha = 0.06f), shape)
                .drawBehind {
                    // A stroke is drawn centred on its path, so the rectangle is inset by half the
                    // 1dp width on every side. This keeps the whole line inside the clipped tile.
                    val sw = 1.dp.toPx()
                    // Dashes are 4dp on and 3dp off, with the same 10dp corner radius as the clip
                    // shape.
                    drawRoundRect(
                        color = stroke,
                        topLeft = Offset(sw / 2, sw / 2),
                        size = Size(size.width - sw, size.height - sw),
                        cornerRadius = CornerRadius(10.dp.toPx()),
                        style = Stroke(width = sw, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))),
                    )
                }.clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        // While this gallery's upload runs, the spinner replaces the plus icon and label.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = azure, strokeWidth = 2.dp)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(imageVector = NccIcons.plus, contentDescription = null, modifier = Modifier.size(17.dp), tint = azure)
                NccText("Aggiungi", style = nccTextStyle(11f, FontWeight.Bold, azure))
            }
        }
    }
}

/**
 * Documents editing sheet. Every field is seeded from the profile, and the save hands those states
 * to DocumentsFormSheetSubmitInternal in the sheet's coroutine scope.
 */
@Composable
private fun DocumentsFormSheet(
    profile: ProfileData,
    onDismiss: () -> Unit,
    onSubmit: suspend (DocumentsUpdateBody) -> String?,
) {
    val scope = rememberCoroutineScope()
    // Numbers start as text, blank when missing; expiries stay nullable strings.
    val nccNumber = remember { mutableStateOf(profile.nccAuthNumber ?: "") }
    val nccExpiry = remember { mutableStateOf<String?>(profile.nccAuthExpiry) }
    val licenseNumber = remember { mutableStateOf(profile.licenseNumber ?: "") }
    val licenseExpiry = remember { mutableStateOf<String?>(profile.licenseExpiry) }
    val insuranceExpiry = remember { mutableStateOf<String?>(profile.insuranceExpiry) }
    // Shows the save button's spinner and disables the button while saving. The form has no other
    // validity check, since every field is optional.
    val isSubmitting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    NccSheetScaffold(
        title = "Modifica documenti",
        onDismiss = onDismiss,
        primary = {
            NccButton(
                "Salva documenti",
                {
                    // The save runs in this sheet's scope with every field state plus the error
                    // and progress flags.
                    scope.launch {
                        DocumentsFormSheetSubmitInternal(
                            profile, onDismiss, onSubmit,
                            nccNumber, nccExpiry, licenseNumber, licenseExpiry, insuranceExpiry,
                            isSubmitting, error,
                        )
                    }
                },
                NccButtonStyle.Navy,
                isLoading = isSubmitting.value,
                enabled = !isSubmitting.value,
                testTag = "documents-save",
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NccSectionTitle("Autorizzazione NCC")
            DocNumberField(
                "Numero autorizzazione",
                nccNumber.value,
                { nccNumber.value = it },
                "Es. 123/2024",
                "documents-ncc-number",
            )
            NccDateField(
                "Scadenza autorizzazione",
                nccExpiry.value,
                { nccExpiry.value = it },
                testTag = "documents-ncc-expiry",
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NccSectionTitle("Patente di guida")
            // The root locale keeps the upper-casing independent of the device language.
            DocNumberField(
                "Numero patente",
                licenseNumber.value,
                // License numbers are kept upper case
                { licenseNumber.value = it.uppercase(Locale.ROOT) },
                "Es. NA1234567X",
                "documents-license-number",
            )
            NccDateField(
                "Scadenza patente",
                licenseExpiry.value,
                { licenseExpiry.value = it },
                testTag = "documents-license-expiry",
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            NccSectionTitle("Assicurazione")
            NccDateField(
                "Scadenza assicurazione",
                insuranceExpiry.value,
                { insuranceExpiry.value = it },
                testTag = "documents-insurance-expiry",
            )
        }
        // Error from the last save attempt.
        error.value?.let {
            NccNotice(NccNoticeTone.Danger, icon = Icons.Filled.Error, text = it)
        }
    }
}

/**
 * Builds a documents body from the field values read at call time, then saves in the given scope.
 * A number is sent only when it is not blank and differs from the stored text, compared without
 * trimming; an expiry is sent whenever it is set. A null result closes the sheet, while a returned
 * text or a thrown message becomes the error.
 */
private fun submitDocuments(
    scope: CoroutineScope,
    profile: ProfileData,
    onDismiss: () -> Unit,
    onSubmit: suspend (DocumentsUpdateBody) -> String?,
    nccNumber: MutableState<String>,
    nccExpiry: MutableState<String?>,
    licenseNumber: MutableState<String>,
    licenseExpiry: MutableState<String?>,
    insuranceExpiry: MutableState<String?>,
    isSubmitting: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val nccNum = nccNumber.value
    val nccExp = nccExpiry.value
    val licNum = licenseNumber.value
    val licExp = licenseExpiry.value
    val insExp = insuranceExpiry.value
    // Example: with both numbers unchanged and all three dates set, only the three dates are sent.
    // A number cleared to blank is sent as null.
    val body = DocumentsUpdateBody(
        nccAuthNumber = nccNum.takeIf { it.isNotBlank() && nccNum != profile.nccAuthNumber },
        nccAuthExpiry = nccExp?.toString(),
        licenseNumber = licNum.takeIf { it.isNotBlank() && licNum != profile.licenseNumber },
        licenseExpiry = licExp?.toString(),
        insuranceExpiry = insExp?.toString(),
    )
    scope.launch {
        isSubmitting.value = true
        error.value = null
        val result = runCatching { onSubmit(body) }
        // The progress flag is cleared before the result is applied.
        isSubmitting.value = false
        // A failure without a message falls back to a generic text.
        result.fold(
            onSuccess = { if (it == null) onDismiss() else error.value = it },
            onFailure = { error.value = it.message ?: "Operazione non riuscita." },
        )
    }
}


/**
 * Driver add or edit sheet; card null means add mode. Fields are seeded once from card, and the
 * save goes through DriverFormSheetSubmitInternal with the form states.
 */
@Composable
private fun DriverFormSheet(
    card: DriverCard?,
    onDismiss: () -> Unit,
    onSubmit: suspend (DriverUpsertBody) -> String?,
) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(card?.name ?: "") }
    val phone = remember { mutableStateOf(card?.phone ?: "") }
    // A new driver starts with the regular driver role and available status.
    val role = remember { mutableStateOf(card?.role ?: "driver") }
    val status = remember { mutableStateOf(card?.status ?: "available") }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val title = if (card == null) "Aggiungi autista" else "Modifica autista"

    NccSheetScaffold(
        title = title,
        onDismiss = onDismiss,
        primary = {
            val label = if (card == null) "Aggiungi" else "Salva modifiche"
            val onSubmitBtn: () -> Unit = remember(scope, onSubmit, onDismiss) {
                {
                    // The click lambda is remembered per scope and callbacks. It reads the states
                    // only when invoked, so it sends the current field values.
                    scope.launch { DriverFormSheetSubmitInternal(onSubmit, onDismiss, saving, error, name, phone, role, status) }
                }
            }
            NccButton(
                label,
                onClick = onSubmitBtn,
                style = NccButtonStyle.Navy,
                isLoading = saving.value,
                enabled = driverFormValid(name.value) && !saving.value,
                testTag = "driver-save",
            )
        },
    ) {
        NccTextField(
            label = "Nome", value = name.value, onValueChange = { name.value = it },
            placeholder = "Nome e cognome", testTag = "driver-name",
        )
        // Requests a phone keyboard; the text itself is not filtered.
        NccTextField(
            label = "Telefono", value = phone.value, onValueChange = { phone.value = it },
            placeholder = "Es. 3391234567",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NccSectionTitle("Ruolo")
            NccSegmented(options = DRIVER_ROLES, selected = role.value, onSelect = { role.value = it })
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NccSectionTitle("Stato")
            NccSegmented(options = DRIVER_STATUSES, selected = status.value, onSelect = { status.value = it })
        }
        error.value?.let { NccNotice(tone = NccNoticeTone.Danger, icon = Icons.Filled.Error, text = it) }
    }
}

/**
 * PIN sheet for one driver. The PIN starts empty, is typed as up to eight digits and is saved
 * through onSave.
 */
@Composable
private fun DriverPinSheet(
    card: DriverCard,
    onDismiss: () -> Unit,
    onSave: suspend (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Always starts empty.
    val pin = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    NccSheetScaffold(
        title = "PIN app autista",
        onDismiss = onDismiss,
        primary = {
            val onSaveTap = remember(scope, onSave, onDismiss) {
                {
                    // Only a valid PIN starts the save.
                    if (pinValid(pin.value)) scope.launch {
                        // Clears any earlier error and shows progress before the call.
                        saving.value = true; err.value = null
                        // Success closes the sheet. On failure, double quotes in the message
                        // become apostrophes and the text is cut to 120 characters. Saving is then
                        // reset so the user can retry.
                        runCatching { onSave(pin.value) }
                            .onSuccess { onDismiss() }
                            .onFailure { e -> err.value = (e.message ?: "Salvataggio non riuscito").replace("\"", "'").take(120); saving.value = false }
                    }
                }
            }
            NccButton(
                "Salva PIN", onClick = onSaveTap, style = NccButtonStyle.Navy,
                isLoading = saving.value,
                enabled = pinValid(pin.value) && !saving.value,
                testTag = "driver-pin-save",
            )
        },
    ) {
        NccText(
            text = "${card.name} entrerà nell'app BK Driver con il suo numero di telefono e questo PIN. Impostarne uno nuovo disconnette le sessioni attive.",
            style = nccTextStyle(15f, color = BkColor.muted),
        )
        NccFieldBox("PIN (4-8 cifre)") {
            // Input keeps only digits, at most eight: pasting "12-34 5678 90" leaves "12345678".
            // pinValid then also requires at least four.
            NccBareTextField(
                pin.value,
                remember { { s: String -> pin.value = s.filter { it.isDigit() }.take(8) } },
                Modifier.fillMaxWidth().heightIn(min = 60.dp).testTag("driver-pin-field"),
                "1234",
                nccTextStyle(28f, FontWeight.Bold, BkColor.ink).copy(fontFamily = FontFamily.Monospace),
                KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
        }
        err.value?.let {
            NccNotice(tone = NccNoticeTone.Danger, icon = Icons.Filled.Error, text = it)
        }
    }
}

// --- Screen ----------------------------------------------------------------

@Composable
fun ProfileScreen(
    api: NccApi,
    auth: AuthStore,
    contentPadding: PaddingValues = PaddingValues(),
    onOpenPublicProfile: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    onOpenRegions: () -> Unit = {},
    onOpenSuppliers: () -> Unit = {},
    onOpenClients: () -> Unit = {},
    onOpenDriverConsuntivo: (DriverCard) -> Unit = {},
) {
    StatusBarIcons(dark = false)
    // Profile, lists, loading and error live in explicit MutableState holders so that load and the
    // submit helpers can write them. The by-delegates give the UI read access.
    val profileState = remember { mutableStateOf<ProfileData?>(null) }
    val profile by profileState
    val vehiclesState = remember { mutableStateOf<List<VehicleCard>>(emptyList()) }
    val vehicles by vehiclesState
    val driversState = remember { mutableStateOf<List<DriverCard>>(emptyList()) }
    val drivers by driversState
    // Starts true, so the first frame shows the spinner rather than the error state.
    val isLoadingState = remember { mutableStateOf(true) }
    val isLoading by isLoadingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val errorMessage by errorMessageState
    // Sheet targets: null closes the sheet, and Add or Edit picks its mode; Edit also carries the
    // card to edit.
    var vehicleSheet by remember { mutableStateOf<SheetTarget<VehicleCard>?>(null) }
    var driverSheet by remember { mutableStateOf<SheetTarget<DriverCard>?>(null) }
    var editingDocuments by remember { mutableStateOf(false) }
    var pinDriver by remember { mutableStateOf<DriverCard?>(null) }
    var confirmLogout by remember { mutableStateOf(false) }
    var showChangePassword by remember { mutableStateOf(false) }
    // The submit helpers also write this state after a successful save.
    val toastState = remember { mutableStateOf<BkToastData?>(null) }
    var toast by toastState
    val uriHandler = LocalUriHandler.current
    // Screen-level scope used for the retry reload.
    val coroutineScope = rememberCoroutineScope()

    // First load, with the progress flag raised.
    LaunchedEffect(Unit) {
        isLoadingState.load(api, profileState, vehiclesState, driversState, errorMessageState, true)
    }

    // Most section callbacks set the state that opens a sheet or the logout dialog; navigation
    // targets pass straight through from the caller.
    val actions = ProfileActions(
        onEditDocuments = { editingDocuments = true },
        onEditVehicle = { vehicleSheet = SheetTarget.Edit(it) },
        onAddVehicle = { vehicleSheet = SheetTarget.Add() },
        onEditDriver = { driverSheet = SheetTarget.Edit(it) },
        onAddDriver = { driverSheet = SheetTarget.Add() },
        onDriverPin = { pinDriver = it },
        onDriverConsuntivo = onOpenDriverConsuntivo,
        onDeleteAccount = {
            runCatching { uriHandler.openUri("https://ncc-portal.example/it/account/delete") }
        },
        onLogout = { confirmLogout = true },
        onOpenPublicProfile = onOpenPublicProfile,
        onOpenSettings = onOpenSettings,
        onChangePassword = { showChangePassword = true },
        onOpenRegions = onOpenRegions,
        onOpenSuppliers = onOpenSuppliers,
        onOpenClients = onOpenClients,
    )

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        NccPage(
            // Pull-to-refresh only once a profile is shown
            onRefresh = if (profile != null) {
                { isLoadingState.load(api, profileState, vehiclesState, driversState, errorMessageState, false) }
            } else {
                // No pull-to-refresh until a profile has loaded.
                null
            },
            contentPadding = contentPadding,
            header = `ComposableSingletons$ProfileScreen`.`lambda$-1429400305`,
        ) {
            // Read once into a local so the smart cast to non-null holds for the content.
            val data = profile
            // Loaded data wins over the loading and error states, so a failed refresh keeps
            // showing the last profile.
            if (data != null) {
                item {
                    profileScreenItemContent(data, actions, vehiclesState, driversState)
                }
            } else if (isLoading) {
                // Spinner while the first load runs.
                item { CircularProgressIndicator() }
            } else {
                item {
                    // onRetry is a plain click callback, so the reload runs in a coroutine launched
                    // from the screen's scope, which outlives this item when the spinner replaces it.
                    ProfileErrorState(
                        message = errorMessage,
                        onRetry = {
                            coroutineScope.launch {
                                // Retry raises the progress flag again, so the spinner replaces
                                // the error item.
                                isLoadingState.load(api, profileState, vehiclesState, driversState, errorMessageState, true)
                            }
                        },
                    )
                }
            }
        }

        // The toast sits above the bottom inset plus 12dp.
        BkToast(
            data = toast,
            onDismiss = { toast = null },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding() + 12.dp),
        )

        // Change password screen drawn over the page
        if (showChangePassword) {
            // While the password screen is shown, system back closes it instead of leaving the
            // profile.
            BackHandler { showChangePassword = false }
            ChangePasswordScreen(
                api = api,
                onBack = { showChangePassword = false },
                contentPadding = contentPadding,
            )
        }
    }

    // Vehicle sheet, shown while a target is set; an Edit target carries the card that seeds the
    // form.
    vehicleSheet?.let { target ->
        val existing = (target as? SheetTarget.Edit)?.value
        // After an upload or delete the vehicle list is reloaded so the rows pick up the new
        // photos. The uploaded photo is returned to the form.
        VehicleFormSheet(
            existing = existing,
            onDismiss = { vehicleSheet = null },
            onSubmit = { body -> profileScreenSubmitVehicle(api, vehiclesState, toastState, existing, body) },
            onUploadPhoto = { vehicleId, filename, data ->
                val photo = api.uploadVehiclePhoto(vehicleId, filename, data).photo
                reloadVehicles(api, vehiclesState)
                photo
            },
            onDeletePhoto = { vehicleId, photoDocumentId ->
                api.deleteVehiclePhoto(vehicleId, photoDocumentId)
                reloadVehicles(api, vehiclesState)
            },
        )
    }

    // The documents sheet needs the loaded profile as its baseline, so it stays hidden until a
    // profile exists.
    profile?.let { data ->
        if (editingDocuments) DocumentsFormSheet(
            profile = data,
            onDismiss = { editingDocuments = false },
            onSubmit = { body -> profileScreenSubmitDocuments(api, profileState, toastState, body) },
        )
    }

    // Driver sheet, following the same target pattern as the vehicle sheet.
    driverSheet?.let { target ->
        val existing = (target as? SheetTarget.Edit)?.value
        DriverFormSheet(
            card = existing,
            onDismiss = { driverSheet = null },
            onSubmit = { body -> profileScreenSubmitDriver(api, driversState, toastState, existing, body) },
        )
    }

    // PIN sheet for the chosen driver; a failed save keeps it open and shows the error.
    pinDriver?.let { driver ->
        DriverPinSheet(
            card = driver,
            onDismiss = { pinDriver = null },
            onSave = { pin -> api.setDriverPin(driver.id, pin) },
        )
    }

    // Confirming clears the auth store and closes the dialog; dismissing only closes it.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        auth.clear()
                        confirmLogout = false
                    },
                    modifier = Modifier.testTag("profile-logout-confirm"),
                    content = `ComposableSingletons$ProfileScreen`.`lambda$1674847916`,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }, content = `ComposableSingletons$ProfileScreen`.`lambda$-1717198802`)
            },
            title = `ComposableSingletons$ProfileScreen`.`lambda$-691528589`,
            containerColor = BkColor.card,
        )
    }
}

// Small state accessors for the profile screen and the loaders that fill its state from the API.
private var MutableState<ProfileData?>.profileData: ProfileData?
    get() = value
    set(newValue) { value = newValue }
private var MutableState<List<VehicleCard>>.vehicles: List<VehicleCard>
    get() = value
    set(newValue) { value = newValue }
private var MutableState<List<DriverCard>>.drivers: List<DriverCard>
    get() = value
    set(newValue) { value = newValue }
/**
 * load reads and writes its Boolean receiver through this accessor.
 */
private var MutableState<Boolean>.loading: Boolean
    get() = value
    set(newValue) { value = newValue }
private var MutableState<String?>.error: String?
    get() = value
    set(newValue) { value = newValue }
private var MutableState<SheetTarget<VehicleCard>>.vehicleSheetTarget: SheetTarget<VehicleCard>
    get() = value
    set(newValue) { value = newValue }
private var MutableState<SheetTarget<DriverCard>>.driverSheetTarget: SheetTarget<DriverCard>
    get() = value
    set(newValue) { value = newValue }
private var MutableState<Boolean>.vehicleSheetVisible: Boolean
    get() = value
    set(newValue) { value = newValue }
private var MutableState<DriverCard>.selectedDriver: DriverCard
    get() = value
    set(newValue) { value = newValue }
private var MutableState<Boolean>.driverSheetVisible: Boolean
    get() = value
    set(newValue) { value = newValue }
private var MutableState<Boolean>.confirmVisible: Boolean
    get() = value
    set(newValue) { value = newValue }
private var MutableState<BkToastData?>.toast: BkToastData?
    get() = value
    set(newValue) { value = newValue }

/**
 * Loads profile, vehicles and drivers together; the receiver is the loading flag. showProgress is
 * true for the first load and for retries, and false for pull-to-refresh, so a refresh does not
 * raise the flag.
 */
private suspend fun MutableState<Boolean>.load(
    api: NccApi,
    profileDataState: MutableState<ProfileData?>,
    vehiclesState: MutableState<List<VehicleCard>>,
    driversState: MutableState<List<DriverCard>>,
    errorState: MutableState<String?>,
    showProgress: Boolean,
) {
    if (showProgress) loading = true
    // The three requests run concurrently inside coroutineScope. If any one fails, the others are
    // cancelled and the failure is rethrown, so the three states update together or not at all.
    runCatching {
        coroutineScope {
            val profileDeferred = async { api.profile() }
            val vehiclesDeferred = async { api.vehicles().vehicles }
            val driversDeferred = async { api.drivers().drivers }
            Triple(profileDeferred.await(), vehiclesDeferred.await(), driversDeferred.await())
        }
    }.onSuccess { (data, vehicleList, driverList) ->
        profileDataState.profileData = data
        vehiclesState.vehicles = vehicleList
        driversState.drivers = driverList
        // A success clears any earlier error.
        errorState.error = null
    }.onFailure {
        // On failure the earlier data stays. The page shows this error only while no profile has
        // loaded.
        errorState.error = it.message ?: "Errore di caricamento."
    }
    // Reset after both outcomes.
    loading = false
}

/**
 * Refreshes only the vehicle list. A failure is ignored and the old list stays, so a write that
 * already succeeded is still reported as saved.
 */
private suspend fun reloadVehicles(api: NccApi, vehiclesState: MutableState<List<VehicleCard>>) {
    runCatching { api.vehicles().vehicles }
        .onSuccess { vehiclesState.vehicles = it }
}

/**
 * Refreshes the driver list the same way, ignoring failures.
 */
private suspend fun reloadDrivers(api: NccApi, driversState: MutableState<List<DriverCard>>) {
    runCatching { api.drivers().drivers }
        .onSuccess { driversState.drivers = it }
}

@Composable
private fun LazyItemScope.profileScreenItemContent(
    data: ProfileData, actions: ProfileActions,
    vehiclesState: MutableState<List<VehicleCard>>, driversState: MutableState<List<DriverCard>>,
) {
    // Loaded content is always interactive; the dimmed placeholder in the singletons object is the
    // non-interactive variant.
    ProfileContent(data, vehiclesState.vehicles, driversState.drivers, true, actions)
}

/**
 * Error item with its own retry, which reloads the profile first and then both lists in sequence.
 */
@Composable
private fun LazyItemScope.profileScreenItemError(
    api: NccApi, state: MutableState<String?>, profileState: MutableState<ProfileData?>,
    vehiclesState: MutableState<List<VehicleCard>>, driversState: MutableState<List<DriverCard>>,
    loadingState: MutableState<Boolean>,
) {
    NccErrorState(
        "Impossibile caricare il profilo",
        state.error,
        onRetry = remember(api) {
            suspend {
                // Reload the profile together with its vehicles and drivers.
                loadingState.value = true
                state.value = null
                try {
                    // Only the profile request can fail this retry, because the reload helpers
                    // swallow vehicle and driver failures.
                    profileState.value = api.profile()
                    reloadVehicles(api, vehiclesState)
                    reloadDrivers(api, driversState)
                } catch (e: Exception) {
                    // A failure without a message falls back to a generic network text.
                    state.value = e.message ?: "Errore di rete."
                } finally {
                    // The flag is reset whether the reload succeeded or threw.
                    loadingState.value = false
                }
            }
        },
        modifier = Modifier.padding(top = 40.dp))
}

/**
 * Resets the loading flag, then logs out through the auth store.
 */
private fun profileScreenLogout(loadingState: MutableState<Boolean>, authStore: AuthStore) {
    loadingState.loading = false
    authStore.logout()
}

/**
 * Creates the vehicle when existing is null, otherwise updates it by id. It then refreshes the
 * list and posts a success toast. Returning null tells VehicleFormSheet the save worked. An
 * exception's message, or a generic text, is returned as the error to show.
 */
private suspend fun profileScreenSubmitVehicle(
    api: NccApi, vehiclesState: MutableState<List<VehicleCard>>, toastState: MutableState<BkToastData?>,
    existing: VehicleCard?, body: VehicleUpsertBody,
): String? {
    return try {
        if (existing == null) api.createVehicle(body) else api.updateVehicle(existing.id, body)
        reloadVehicles(api, vehiclesState)
        toastState.toast = (BkToastData(if (existing == null) "Veicolo aggiunto." else "Veicolo aggiornato.", BkChipTone.Ok))
        null
    } catch (e: Exception) { e.message ?: "Errore di rete." }
}

/**
 * Sends the documents patch, then refetches the profile so the rows show the new values, and posts
 * a toast. It returns null on success or the error text.
 */
private suspend fun profileScreenSubmitDocuments(
    api: NccApi, profileState: MutableState<ProfileData?>, toastState: MutableState<BkToastData?>,
    body: DocumentsUpdateBody,
): String? {
    return try {
        api.updateOperatorDocuments(body)
        // A failed profile refresh does not fail the documents update.
        runCatching { api.profile() }.onSuccess { profileState.profileData = it }
        toastState.toast = (BkToastData("Documenti aggiornati.", BkChipTone.Ok))
        null
    } catch (e: Exception) { e.message ?: "Errore di rete." }
}

/**
 * Creates or updates a driver, refreshes the driver list and posts a toast. It returns null on
 * success or the error text.
 */
private suspend fun profileScreenSubmitDriver(
    api: NccApi, driversState: MutableState<List<DriverCard>>, toastState: MutableState<BkToastData?>,
    existing: DriverCard?, body: DriverUpsertBody,
): String? {
    return try {
        if (existing == null) api.createDriver(body) else api.updateDriver(existing.id, body)
        reloadDrivers(api, driversState)
        toastState.toast = (BkToastData(if (existing == null) "Autista aggiunto." else "Autista aggiornato.", BkChipTone.Ok))
        null
    } catch (e: Exception) { e.message ?: "Errore di rete." }
}

/**
 * Wide needs a regular-or-wider layout class and at least 480dp of row width. Example: 520dp on a
 * regular layout is wide and 460dp is not; a compact layout is never wide.
 */
fun profileRowIsWide(layout: NccLayoutClass, width: Dp): Boolean {
    return layout.isRegularOrWider && width >= 480.dp
}

// Two columns when each tile still gets at least 240dp after the 12dp gap.
fun gestionaleTileColumns(width: Dp): Int {
    // Example: 500dp gives (500-12)/2 = 244dp, so two columns; 490dp gives 239dp, so one. Two
    // columns start at 492dp.
    val W = (width - 12.dp) / 2
    return if (W >= 240.dp) 2 else 1
}

// Fixes the current date and time zone once per composition and passes them, with the
// layout's regular-or-wider flag, on to the regions composable.
@Composable
private fun ProfileContent(
    profile: ProfileData,
    vehicles: List<VehicleCard>,
    drivers: List<DriverCard>,
    interactive: Boolean,
    actions: ProfileActions,
) {
    val today = remember { LocalDate.now() }
    val zone = remember { ZoneId.systemDefault() }

    ProfileRegions(profile, vehicles, drivers, interactive, actions, today, zone, nccLayout().isRegularOrWider)
}

// Vehicle entry of the vehicles section: the edit click is only wired when the flag is set.
@Composable
private fun VehicleEntry(
    card: VehicleCard,
    today: LocalDate,
    actions: ProfileActions,
    interactive: Boolean,
) = VehicleRow(
    card = card,
    today = today,
    onClick = remember(actions, card) { { actions.onEditVehicle(card) } }.takeUnless { !interactive },
)

// Measures the available width and lets the content pick the wide or narrow layout.
@Composable
private fun VehicleRow(card: VehicleCard, today: LocalDate, onClick: (() -> Unit)?) {
    // The layout class is read outside BoxWithConstraints, then combined with the measured width
    // as in DriverRow.
    val layout = nccLayout()
    BoxWithConstraints {
        VehicleRowContent(
            card,
            today,
            onClick,
            profileRowIsWide(layout, maxWidth),
        )
    }
}

/** Campi e foto del form veicolo. Le foto si gestiscono solo su un veicolo gia' salvato. */
@Composable
private fun ColumnScope.vehicleFormSheetContent(
    editingVehicle: VehicleCard?,
    vehicleNameState: MutableState<String>,
    vehiclePlateState: MutableState<String>,
    vehicleTypeState: MutableState<String>,
    vehicleSeatsState: MutableState<Int>,
    vehicleStatusState: MutableState<String>,
    vehicleYearState: MutableState<String>,
    vehiclePolicyNumberState: MutableState<String>,
    vehicleInsuranceExpiryState: MutableState<String?>,
    vehicleBolloExpiryState: MutableState<String?>,
    vehicleRevisionExpiryState: MutableState<String?>,
    vehiclePhotosState: MutableState<List<VehiclePhoto>>,
    vehicleCoverUrlState: MutableState<String?>,
    vehiclePhotoBusyState: MutableState<String?>,
    vehiclePhotoDeletingState: MutableState<String?>,
    vehiclePhotoErrorState: MutableState<String?>,
    onPickPhoto: (String) -> Unit,
    onRemovePhoto: (VehiclePhoto) -> Unit
) {
    // The delegated vars write straight to the sheet's state holders. Edits therefore survive
    // recomposition, and the save reads them.
    var vehicleNameText by vehicleNameState
    var vehiclePlateText by vehiclePlateState
    var vehicleTypeValue by vehicleTypeState
    var vehicleSeats by vehicleSeatsState
    var vehicleStatusValue by vehicleStatusState
    var vehicleYearText by vehicleYearState
    var vehiclePolicyNumber by vehiclePolicyNumberState
    var vehicleInsuranceExpiry by vehicleInsuranceExpiryState
    var vehicleBolloExpiry by vehicleBolloExpiryState
    var vehicleRevisionExpiry by vehicleRevisionExpiryState
    val vehiclePhotos by vehiclePhotosState
    val vehiclePhotoErrorMessage by vehiclePhotoErrorState

    NccTextField(
        label = "Nome",
        value = vehicleNameText,
        onValueChange = { vehicleNameText = it },
        placeholder = "Es. Mercedes V-Class",
        testTag = "vehicle-name"
    )
    // The plate is upper-cased on every change, and the keyboard is also asked for capitals.
    NccFieldBox(label = "Targa") {
        NccBareTextField(
            value = vehiclePlateText,
            onValueChange = { vehiclePlateText = it.uppercase() },
            placeholder = "Es. GA 123 BK",
            style = nccTextStyle(16f, FontWeight.SemiBold, BkColor.Ink),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("vehicle-plate")
        )
    }
    // Type picker: each menu item sets the type and closes the menu.
    NccPickerField(
        label = "Tipo",
        selectionLabel = DispatchFormat.vehicleLabel(vehicleTypeValue),
        menu = { dismiss ->
            VEHICLE_TYPES.forEach { type ->
                DropdownMenuItem(
                    text = { NccText(DispatchFormat.vehicleLabel(type)) },
                    onClick = {
                        vehicleTypeValue = type
                        dismiss()
                    }
                )
            }
        }
    )
    NccFieldBox(label = "Posti") {
        // The stepper bounds seats to 1..16.
        NccNumberStepper(
            value = vehicleSeats,
            onValueChange = { vehicleSeats = it },
            range = 1..16
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        NccSectionTitle("Stato")
        NccSegmented(
            options = VEHICLE_STATUSES,
            selected = vehicleStatusValue,
            onSelect = { vehicleStatusValue = it }
        )
    }

    // Dati veicolo (anno).
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.padding(top = 4.dp)
    ) {
        NccSectionTitle("Dati veicolo")
        NccFieldBox(label = "Anno") {
            // Keeps only digits, at most four: "20a215" becomes "2021". The range is checked only
            // when the save button's enabled state is computed.
            NccBareTextField(
                value = vehicleYearText,
                onValueChange = { newValue ->
                    vehicleYearText = newValue.filter { it.isDigit() }.take(4)
                },
                placeholder = "Es. 2021",
                style = nccTextStyle(16f, FontWeight.SemiBold, BkColor.Ink),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("vehicle-year")
            )
        }
    }

    // Assicurazione e scadenze.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.padding(top = 4.dp)
    ) {
        NccSectionTitle("Assicurazione e scadenze")
        NccFieldBox(label = "Numero polizza") {
            // The policy number is free text; patchedTextField trims it at save.
            NccBareTextField(
                value = vehiclePolicyNumber,
                onValueChange = { vehiclePolicyNumber = it },
                placeholder = "Es. 1234567890",
                style = nccTextStyle(16f, FontWeight.SemiBold, BkColor.Ink),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("vehicle-policy-number")
            )
        }
        NccDateField(
            label = "Scadenza assicurazione",
            value = vehicleInsuranceExpiry,
            onValueChange = { vehicleInsuranceExpiry = it },
            testTag = "vehicle-insurance-expiry"
        )
        NccDateField(
            label = "Scadenza bollo",
            value = vehicleBolloExpiry,
            onValueChange = { vehicleBolloExpiry = it },
            testTag = "vehicle-bollo-expiry"
        )
        NccDateField(
            label = "Scadenza revisione",
            value = vehicleRevisionExpiry,
            onValueChange = { vehicleRevisionExpiry = it },
            testTag = "vehicle-revisione-expiry"
        )
    }

    // Photos need the saved vehicle's id, so add mode shows a hint instead of the photo section.
    if (editingVehicle == null) {
        NccText(
            text = "Salva il veicolo, poi potrai aggiungere le foto.",
            style = nccTextStyle(13f, color = BkColor.Muted)
        )
    } else {
        // The section gets a null photo error; the same error is shown once below, through the
        // notice after the section.
        VehiclePhotoSection(
            photos = vehiclePhotos,
            coverUrl = vehicleCoverUrlState.value,
            busyKind = vehiclePhotoBusyState.value,
            deletingId = vehiclePhotoDeletingState.value,
            photoError = null,
            onPick = onPickPhoto,
            onDelete = onRemovePhoto
        )
    }

    vehiclePhotoErrorMessage?.let {
        NccNotice(text = it, tone = NccNoticeTone.Danger, icon = Icons.Filled.Error)
    }
}

@Composable
private fun PhotoGroupTitle(text: String) {
    NccText(
        text = text,
        style = nccTextStyle(size = 15f, weight = FontWeight.SemiBold, color = BkColor.ink)
    )
}

// Titled, horizontally scrollable row of vehicle photos, followed by a tile to add a new one.
@Composable
private fun PhotoGallery(
    label: String,
    kind: String,
    photos: List<VehiclePhoto>,
    busyKind: String?,
    deletingId: String?,
    idle: Boolean,
    onPick: (String) -> Unit,
    onDelete: (VehiclePhoto) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PhotoGroupTitle(label)
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(end = 8.dp, top = 8.dp)
        ) {
            // Every photo is deletable; its badge spins while its id is the one being deleted.
            photos.forEach { photo ->
                PhotoThumb(photo.url, deletingId == photo.id, idle) {
                    onDelete(photo)
                }
            }
            // The add tile's tag includes the kind, e.g. "vehicle-photo-add-exterior". The tile
            // shows a spinner while this kind is uploading.
            AddPhotoTile(busyKind == kind, idle, tag = "vehicle-photo-add-$kind") { onPick(kind) }
        }
    }
}

@Composable
private fun DocNumberField(label: String, value: String, onChange: (String) -> Unit, placeholder: String, tag: String) {
    // Labelled box around a bare text field. The value is not transformed here; callers such as
    // the licence field do that in onChange.
    NccFieldBox(label) {
        NccBareTextField(
            value,
            onChange,
            Modifier.fillMaxWidth().testTag(tag),
            placeholder,
            nccTextStyle(16.0f, FontWeight.SemiBold, BkColor.Ink)
        )
    }
}

/**
 * Holds fixed composable lambdas that ProfileScreen references directly: the page header, the
 * logout dialog's title and buttons, a dimmed preview and two empty-row texts.
 */
object `ComposableSingletons$ProfileScreen` {
  /**
   * Dimmed preview of the whole profile at 40% alpha, with the sample profile, empty lists, no
   * interaction and default actions.
   */
  internal val `lambda$832153671`: @Composable LazyItemScope.() -> Unit = {
    Box(modifier = Modifier.alpha(0.4f), contentAlignment = Alignment.TopStart) {
      ProfileContent(
          profile = PROFILE_PLACEHOLDER,
          drivers = emptyList(),
          vehicles = emptyList(),
          interactive = false,
          actions = ProfileActions(),
      )
    }
  }

  internal val `lambda$1674847916`: @Composable RowScope.() -> Unit = {
    NccText(text = "Esci", color = BkColor.danger, fontWeight = FontWeight.Bold)
  }

  internal val `lambda$-1717198802`: @Composable RowScope.() -> Unit = {
    NccText(text = "Annulla", color = BkColor.muted)
  }

  internal val `lambda$690803481`: @Composable () -> Unit = { EmptyRow("Nessun autista registrato") }

  internal val `lambda$-1835394216`: @Composable () -> Unit = { EmptyRow("Nessun veicolo registrato") }

  internal val `lambda$-691528589`: @Composable () -> Unit = {
    NccText(
        text = "Vuoi davvero uscire?",
        style =
            nccTextStyle(
                size = 17f,
                weight = FontWeight.Bold,
                color = BkColor.ink,
            ),
    )
  }

  internal val `lambda$-1429400305`: @Composable () -> Unit = { NccRootHeader("Profilo") }
}

/** Stato di una scadenza documento: scaduta, entro 30 giorni, valida o non impostata. */
internal enum class DocExpiryTone { Ok, Amber, Danger, Muted }

/** Voce della sezione "La tua attività". */
private class GestionaleItem(val icon: ImageVector, val title: String, val subtitle: String, val onClick: () -> Unit)

/** Scadenza del veicolo in modifica. */
private enum class ExpiryField { Insurance, Bollo, Revisione }

/**
 * Wraps onRetry in a new lambda and places the error state 40dp below the top.
 */
@Composable
private fun ProfileErrorState(message: String?, onRetry: () -> Unit) =
    NccErrorState("Impossibile caricare il profilo", message, { onRetry() }, Modifier.padding(top = 40.dp))

/** Carica la foto scelta per il veicolo già salvato; senza scelta o senza veicolo non fa nulla. */
private fun onPhotoPicked(
    existing: VehicleCard?,
    scope: CoroutineScope,
    photoKind: MutableState<String?>,
    context: Context,
    onUploadPhoto: suspend (String, String, String) -> VehiclePhoto,
    uploading: MutableState<String?>,
    photoError: MutableState<String?>,
    photos: MutableState<List<VehiclePhoto>>,
    localUri: MutableState<String?>,
    uri: Uri?,
) {
    // A cancelled pick gives a null uri, and add mode has no vehicle id to upload to.
    if (uri == null || existing == null) return
    // The pending kind falls back to cover when none is set.
    val upload = VehiclePhotoPicker(photoKind.value ?: PHOTO_COVER, context, uri, onUploadPhoto, existing.id, uploading, photoError, photos, localUri)
    // The upload runs in the form's scope and receives the launched coroutine's scope.
    scope.launch { upload(this) }
}

/** Campi e foto del form veicolo, più l'errore del salvataggio. */
@Composable
private fun vehicleFormSheetBody(
    existing: VehicleCard?,
    photoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    scope: CoroutineScope,
    onDeletePhoto: suspend (String, String) -> Unit,
    name: MutableState<String>,
    plate: MutableState<String>,
    vehicleType: MutableState<String>,
    seats: MutableState<Int>,
    status: MutableState<String>,
    year: MutableState<String>,
    policyNumber: MutableState<String>,
    insuranceExpiry: MutableState<String?>,
    bolloExpiry: MutableState<String?>,
    revisioneExpiry: MutableState<String?>,
    photos: MutableState<List<VehiclePhoto>>,
    localUri: MutableState<String?>,
    uploading: MutableState<String?>,
    editingExpiry: MutableState<ExpiryField?>,
    photoError: MutableState<String?>,
    photoKind: MutableState<String?>,
    error: MutableState<String?>,
    columnScope: ColumnScope,
) {
    // Id of the photo being deleted, or null. It is remembered here and shared by the delete
    // action and the photo section.
    val deletingId = remember { mutableStateOf<String?>(null) }
    // The pick and delete actions are built here from the launcher, the kind state and the delete
    // callback, and become the content's pick and remove callbacks.
    columnScope.vehicleFormSheetContent(
        existing, name, plate, vehicleType, seats, status, year, policyNumber, insuranceExpiry, bolloExpiry,
        revisioneExpiry, photos, localUri, uploading, deletingId, photoError, PickPhotoAction(photoLauncher, photoKind),
        DeletePhotoAction(existing, scope, onDeletePhoto, deletingId, photoError, photos, localUri),
    )
    // The save error is drawn after the fields and photos.
    error.value?.let { NccNotice(NccNoticeTone.Danger, icon = Icons.Filled.Error, text = it) }
}
