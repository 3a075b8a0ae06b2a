package it.selvitro.ncc.ui

/**
 * Where a service added through the Add Service form comes from.
 */
enum class AddServiceSource { SelviTro, Direct, Supplier }
