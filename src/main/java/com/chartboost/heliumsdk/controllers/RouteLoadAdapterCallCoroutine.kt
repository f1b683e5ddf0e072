/*
 * Runs a single adapter load call and records its timing and outcome in a caller-supplied Metrics
 * object. On a normal return, the result goes to the controller's handleLoadResult. If an
 * exception is thrown, handleError marks the metrics as failed and posts a PartnerLoadedAdEvent
 * with a null ad instead. RouteLoadAttemptCoroutine creates this object and runs it on the main
 * dispatcher.
 */
package com.chartboost.heliumsdk.controllers

import android.content.Context
import com.chartboost.heliumsdk.ad.HeliumAdError
import com.chartboost.heliumsdk.domain.AdIdentifier
import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.Metrics
import com.chartboost.heliumsdk.domain.PartnerAdLoadRequest
import com.chartboost.heliumsdk.domain.PartnerAdapter
import com.chartboost.heliumsdk.events.PartnerLoadedAdEvent

internal class RouteLoadAdapterCallCoroutine(
    private val metrics: Metrics,
    private val adapter: PartnerAdapter,
    private val context: Context,
    private val request: PartnerAdLoadRequest,
    private val controller: PartnerController_New
) : suspend () -> Unit {

    override suspend fun invoke() {
        // The start time is stamped before the adapter call, so the metrics span covers only the
        // partner's own load work.
        metrics.start = System.currentTimeMillis()
        try {
            // Each load gets a new listener from the controller, and the call suspends until the
            // adapter returns a result.
            val result = adapter.load(context, request, controller.createPartnerAdListener())
            // The end time is stamped before handleLoadResult runs, so the controller's result
            // handling is not counted in the load time.
            metrics.end = System.currentTimeMillis()
            controller.handleLoadResult(
                partnerAdapter = adapter,
                result = result,
                adFormat = request.format,
                placement = request.heliumPlacement,
                metrics = metrics
            )
        } catch (e: Exception) {
            handleError(e)
        }
    }

    /**
     * Used as the single failure path for load exceptions: the metrics are filled in as a
     * PARTNER_ERROR before the event is posted, so they are complete when listeners see the
     * failure.
     */
    fun handleError(throwable: Throwable) {
        metrics.end = System.currentTimeMillis()
        metrics.success = false
        metrics.heliumErrorCode = HeliumErrorCode.PARTNER_ERROR
        metrics.errorMessage = throwable.message
        // The failure event carries a null ad and the adapter's partnerId, and its error text
        // comes from the exception message (it is the text "null" when the message is null).
        controller.postToEventBus(
            PartnerLoadedAdEvent(
                AdIdentifier(
                    controller.adFormatToAdType(request.format),
                    request.heliumPlacement
                ),
                null,
                adapter.partnerId,
                HeliumAdError(
                    throwable.message.toString(),
                    7
                )
            )
        )
    }
}
