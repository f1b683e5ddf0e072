/*
 * Supplies an exception handler for the bid-token fetch coroutine, reporting any exception that
 * escapes it as one failed prebid metrics event.
 */
package com.chartboost.heliumsdk.controllers

import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.requests.Endpoints
import com.chartboost.heliumsdk.utils.LogController
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Keyed by CoroutineExceptionHandler so it joins a context with plus, as in Dispatchers.Main plus
 * this handler.
 */
internal class RouteGetBidderInformationExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    /**
     * Logs any exception that occur during fetching bid tokens from various bid-enabled partner SDKs.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Both ids stay null because the failure belongs to the whole prebid step.
        LogController.postMetricsDataForFailedEvent(
            partnerId = null,
            Endpoints.URL.Sdk.Event.PREBID,
            auctionId = null,
            heliumErrorCode = HeliumErrorCode.PARTNER_ERROR,
            errorMessage = exception.message
        )
    }
}
