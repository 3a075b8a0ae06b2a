package it.selvitro.ncc.ui

import it.selvitro.ncc.data.TourCatalogEntry
import it.selvitro.ncc.data.TourDeparture
import java.util.Locale

private val TOURS_PLACEHOLDER = listOf(
    TourCatalogEntry(
        experienceId = "a",
        title = "Tour della Costiera al tramonto",
        category = "tramonto",
        region = "sorrento",
        durationHours = 4.0,
        meetingPoint = null,
        departures = listOf(
            TourDeparture(
                slug = "mattina",
                label = "Partenza mattina",
                startTime = "09:00",
                costNet = 200.0,
                priceSedan = 260.0,
                costNetMinivan = 240.0,
                priceMinivan = 312.0,
                active = true
            )
        )
    )
)

/** Formats a duration as whole hours ("4h") or with one decimal ("4.5h"). */
internal fun tourDurationLabel(hours: Double): String =
    if (hours % 1.0 == 0.0) "${hours.toInt()}h" else "${"%.1f".format(Locale.US, hours)}h"

/**
 * Only active departures are counted.
 */
internal fun tourPricedCount(tour: TourCatalogEntry): Int = tour.departures.count { it.active }

/** Key naming one departure of a tour. */
internal fun tourPriceTargetKey(tour: TourCatalogEntry, departure: TourDeparture): String =
    "${tour.experienceId}|${departure.slug}"

/**
 * Split [tours] into labelled [TourRegionSection]s of consecutive tours sharing
 * a region. The operator's own region is labelled "La tua regione"; tours with
 * no region fall under "Altri tour".
 */
internal fun groupToursByRegion(
    tours: List<TourCatalogEntry>,
    operatorRegion: String?
): List<TourRegionSection> {
    val sections = mutableListOf<TourRegionSection>()
    var currentRegion: String? = null
    var currentTours = mutableListOf<TourCatalogEntry>()
    var started = false

    fun flush() {
        if (currentTours.isEmpty()) return
        // The null check stops a run of tours with no region from being labelled as the operator's
        // when operatorRegion is also null.
        val mine = operatorRegion != null && currentRegion == operatorRegion
        val title = when {
            mine -> "La tua regione"
            else -> currentRegion ?: "Altri tour"
        }
        sections += TourRegionSection(
            key = currentRegion ?: "none",
            title = title,
            tours = currentTours,
            isOperatorRegion = mine
        )
        // A fresh list is needed rather than clear(), because the emitted section keeps a
        // reference to currentTours and clearing it would empty that section.
        currentTours = mutableListOf()
    }

    for (tour in tours) {
        // Only adjacent tours are merged, so a region that reappears later starts another section
        // with the same key.
        if (!started || tour.region != currentRegion) {
            flush()
            currentRegion = tour.region
            started = true
        }
        currentTours += tour
    }
    // Emits the last run; empty input returns an empty list.
    flush()
    return sections
}

/**
 * True when at least one vehicle price parses, or the departure was already
 * active.
 */
internal fun tourPriceFormValid(
    sedanNet: String,
    minivanNet: String,
    wasActive: Boolean
): Boolean {
    val hasValidPrice = (pricingParse(sedanNet) != null) || (pricingParse(minivanNet) != null)
    // An already active departure stays valid even when neither price parses.
    return hasValidPrice || wasActive
}
