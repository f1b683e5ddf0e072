/*
 * Supplies an exception handler for an invalidation coroutine that only logs an error naming the
 * ad's partner and placement; it posts no metrics.
 */
package com.chartboost.heliumsdk.controllers

import com.chartboost.heliumsdk.domain.PartnerAd
import com.chartboost.heliumsdk.utils.LogController
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The ad is kept only to build that log message.
 */
internal class RouteInvalidateExceptionHandler(
    private val ad: PartnerAd,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

    /**
     * Logs any exception that occur during invalidation.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LogController.e("Invalidation failed for ${ad.request.partnerId} and Helium placement ${ad.request.heliumPlacement}. Error: ${exception.message}.")
    }
}
