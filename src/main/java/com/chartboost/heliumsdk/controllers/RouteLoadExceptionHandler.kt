/*
 * Handles exceptions escaping an ad-load coroutine by dropping the placement's entry from the
 * controller's partnerAds map, then posting a failed LOAD metrics event with partner and auction
 * id.
 */
package com.chartboost.heliumsdk.controllers

import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.PartnerAdLoadRequest
import com.chartboost.heliumsdk.domain.requests.Endpoints
import com.chartboost.heliumsdk.utils.LogController
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Captures controller, request and auction id so cleanup and reporting need no state from the
 * failed coroutine.
 */
internal class RouteLoadExceptionHandler(
    private val partnerController: PartnerController_New,
    private val request: PartnerAdLoadRequest,
    private val auctionId: String,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    /**
     * Logs any exception that occur during loading ad from various ad partner.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The map is keyed by Helium placement, so any ad stored for it goes before reporting.
        partnerController.partnerAds.remove(request.heliumPlacement)
        LogController.postMetricsDataForFailedEvent(
            partnerId = request.partnerId,
            Endpoints.URL.Sdk.Event.LOAD,
            auctionId = auctionId,
            heliumErrorCode = HeliumErrorCode.PARTNER_ERROR,
            errorMessage = exception.message,
        )
    }
}
