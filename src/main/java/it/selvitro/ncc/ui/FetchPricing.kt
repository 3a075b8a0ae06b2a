package it.selvitro.ncc.ui

import it.selvitro.ncc.data.NccApi
import it.selvitro.ncc.data.PricingData

/** Richiesta dei prezzi usata da [load]. */
internal suspend fun fetchPricing(api: NccApi): PricingData = api.pricing()
