package it.selvitro.ncc.ui

import it.selvitro.ncc.data.DriverCard
import it.selvitro.ncc.data.NccApi

// Best-effort loaders: any failure degrades to an empty list (graceful fallback).
private suspend fun loadDrivers(api: NccApi): List<DriverCard> =
    runCatching { api.drivers().drivers }.getOrDefault(emptyList())
