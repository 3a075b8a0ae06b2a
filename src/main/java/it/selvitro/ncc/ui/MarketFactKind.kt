/*
 * The fixed set of values a MarketFact's kind can take.
 */
package it.selvitro.ncc.ui

enum class MarketFactKind { When, Pax, Vehicle, Luggage, Poster, Amount }
