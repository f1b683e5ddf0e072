package com.chartboost.heliumsdk.controllers

import com.chartboost.heliumsdk.domain.PartnerAd
import com.chartboost.heliumsdk.domain.PartnerAdapter

/**
 * Invalidates a partner ad through its adapter and handles the result.
 *
 * @param adapter The [PartnerAdapter] that owns the ad
 * @param ad The [PartnerAd] to invalidate
 */
suspend fun PartnerController_New.invalidateAd(adapter: PartnerAdapter, ad: PartnerAd) {
    // Suspends until the adapter returns; an exception skips the result handling.
    adapter.invalidate(ad).also {
        handleInvalidationResult(it, ad.request.heliumPlacement)
    }
}
