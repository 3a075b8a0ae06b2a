package it.selvitro.ncc.ui

import it.selvitro.ncc.data.TourCatalogEntry
import it.selvitro.ncc.data.TourDeparture

/**
 * A tour is paired with one of its departures because the price belongs to that specific
 * departure.
 */
private data class TourPriceTarget(val tour: TourCatalogEntry, val departure: TourDeparture)
