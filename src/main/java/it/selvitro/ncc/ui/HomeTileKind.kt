/*
 * Lists the ten kinds a HomeTile can carry in its kind field.
 */
package it.selvitro.ncc.ui

enum class HomeTileKind { AddService, FullDashboard, Insights, Bookings, Planning, Tours, FleetMap, PricesRoutes, Accounting, Market }
