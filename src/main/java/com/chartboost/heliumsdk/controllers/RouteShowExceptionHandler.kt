/*
 * Acts as a coroutine exception handler for a show route. It extends
 * AbstractCoroutineContextElement keyed by CoroutineExceptionHandler, so it can be added to a
 * coroutine context and is picked up for that coroutine's uncaught exceptions. Each instance is
 * bound to one ad, placement and auction.
 */
package com.chartboost.heliumsdk.controllers

import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.PartnerAd
import com.chartboost.heliumsdk.domain.requests.Endpoints
import com.chartboost.heliumsdk.utils.LogController
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Uncaught show failures are reported under the SHOW event, and the placement's entry is removed
 * from partnerAds.
 */
internal class RouteShowExceptionHandler(
    private val controller: PartnerController_New,
    private val ad: PartnerAd,
    private val heliumPlacement: String,
    private val auctionId: String,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    /**
     * The partnerId is taken from the ad's request, and the auctionId was fixed when the handler
     * was built. The removal runs after the failure is logged.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LogController.postMetricsDataForFailedEvent(
            partnerId = ad.request.partnerId,
            eventName = Endpoints.URL.Sdk.Event.SHOW,
            auctionId = auctionId,
            heliumErrorCode = HeliumErrorCode.PARTNER_ERROR,
            errorMessage = exception.message
        )
        controller.partnerAds.remove(heliumPlacement)
    }
}
