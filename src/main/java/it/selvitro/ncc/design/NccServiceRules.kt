/*
 * Derives what a service card shows from a ServiceCard: its accent colour, balance amount and
 * chip, status and late pills, trip text lines, and the density and stacking to use at a given
 * width. The balance helpers share one rule. A positive balanceAmount is shown in amber. A zero or
 * negative amount is shown in azure, and only for external services.
 */
package it.selvitro.ncc.design

import androidx.compose.ui.graphics.Color
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.model.ServiceCard
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

object NccServiceRules {
  /** Semaforo accent (non assegnato danger, assegnato azure, incassato ok). */
  fun accent(service: ServiceCard): Color = when {
    // A missing or empty driver name is checked before the balance, so an unassigned service stays
    // danger even if its balance is collected.
    service.assignedDriverName.isNullOrEmpty() -> BkColor.Danger
    isBalanceCollected(service) -> BkColor.Ok
    else -> BkColor.Azure
  }

  /** Saldo incassato se balanceStatus e collected/paid. */
  fun isBalanceCollected(service: ServiceCard): Boolean =
    service.balanceStatus == "collected" || service.balanceStatus == "paid"

  fun currency(value: Double): String {
    val f = NumberFormat.getCurrencyInstance(Locale.ITALY)
    f.currency = Currency.getInstance("EUR")
    // Thousands grouping applies only from 10,000 in absolute value, so 9999 prints without a
    // separator.
    f.isGroupingUsed = kotlin.math.abs(value) >= 10_000.0
    // Whole amounts drop the decimals and any fraction forces two: 45.0 prints with no decimals,
    // 45.5 with two.
    f.maximumFractionDigits = if (value % 1.0 == 0.0) 0 else 2
    f.minimumFractionDigits = if (value % 1.0 != 0.0) 2 else 0
    return f.format(value)
  }

  /** Importo saldo da mostrare. */
  fun balanceAmountToShow(service: ServiceCard): Double? {
    // A null amount counts as 0.0, so only positive amounts return here.
    if ((service.balanceAmount ?: 0.0) > 0.0) return service.balanceAmount
    // External services also show a zero or negative amount, as long as one is set.
    if (service.isExternal && service.balanceAmount != null) return service.balanceAmount
    return null
  }

  fun balanceColor(service: ServiceCard): Color =
    if ((service.balanceAmount ?: 0.0) > 0.0) NccColor.amberText else BkColor.Azure

  /** Chip del saldo. */
  fun balanceChip(service: ServiceCard): NccPillSpec? = when {
    isBalanceCollected(service) -> NccPillSpec("Incassata", BkChipTone.Ok, NccPillIcon.Check)
    (service.balanceAmount ?: 0.0) > 0.0 ->
      NccPillSpec("Saldo ${currency(service.balanceAmount ?: 0.0)}", BkChipTone.Amber)
    service.balanceAmount != null && service.isExternal ->
      NccPillSpec("Saldo ${currency(service.balanceAmount!!)}", BkChipTone.Azure)
    else -> null
  }

  /** Stato riga via NccPills. */
  fun status(service: ServiceCard): NccPillSpec? = NccPills.serviceStatus(service)

  /** Pill ritardo amber, solo se minutes > 0. */
  fun latePill(minutes: Int?): NccPillSpec? = (minutes ?: 0).takeIf { it > 0 }?.let {
    NccPillSpec("In ritardo ~$it min", BkChipTone.Amber)
  }

  /** Iniziale maiuscola per ogni parola, resto minuscolo. */
  fun swiftCapitalized(value: String): String {
    val sb = StringBuilder()
    var capitalizeNext = true
    for (ch in value) {
      // Any character that is not a letter or digit starts a new word, so "e-class" becomes
      // "E-Class".
      if (ch.isLetterOrDigit()) {
        sb.append(if (capitalizeNext) ch.uppercaseChar() else ch.lowercaseChar())
        capitalizeNext = false
      } else {
        sb.append(ch)
        capitalizeNext = true
      }
    }
    return sb.toString()
  }

  /** Child seat richiesto solo se il flag e true. */
  fun showsChildSeat(service: ServiceCard): Boolean = service.childSeat == true

  fun paxLabel(service: ServiceCard): String = "${service.pax} pax"

  /** Riga pax + bagagli + tipo veicolo. */
  fun tripMeta(service: ServiceCard): String {
    // The vehicle type is always added and reformatted, e.g. "mini van" becomes "Mini Van".
    // Luggage is skipped when it is null or empty.
    val parts = mutableListOf(paxLabel(service))
    service.luggage?.takeIf { it.isNotEmpty() }?.let { parts += it }
    parts += swiftCapitalized(service.vehicleType)
    return parts.joinToString(" · ")
  }

  /** Sottoriga compatta: ospite + riga viaggio. */
  fun compactSubline(service: ServiceCard): String = buildList {
    service.guestName?.takeIf { it.isNotEmpty() }?.let { add(it) }
    add(tripMeta(service))
  }.joinToString(" · ")

  fun hasFlightOrTrain(service: ServiceCard): Boolean =
    !service.flightNumber.isNullOrEmpty() || !service.trainNumber.isNullOrEmpty()

  /**
   * Stacks on compact layouts or below 520 dp; an unknown width alone does not stack.
   */
  fun compactStacksTrailing(layout: NccLayoutClass, widthDp: Float?): Boolean =
    layout == NccLayoutClass.Compact || (widthDp != null && widthDp < compactSideColumnMinWidth)

  /** Soglia sotto la quale la colonna destra va sotto il blocco testo. */
  const val compactSideColumnMinWidth = 520.0f

  /**
   * Auto becomes Wide on a regular-or-wider layout when the width is unknown or at least 760, so
   * 700 gives Full. Explicit densities pass through unchanged.
   */
  fun resolve(density: NccServiceDensity, layout: NccLayoutClass, widthDp: Float?): NccServiceDensity = when (density) {
    NccServiceDensity.Auto ->
      if (layout.isRegularOrWider && (widthDp == null || widthDp >= 760f)) NccServiceDensity.Wide
      else NccServiceDensity.Full
    else -> density
  }
}
