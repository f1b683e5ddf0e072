/*
 * Carries out one routed load attempt for a request. It looks up the adapter by partnerId,
 * registers a new Metrics entry under the placement in the controller's loadMetricsDataSets, and
 * then runs RouteLoadAdapterCallCoroutine on the main dispatcher. If no adapter is registered, it
 * posts a failure event and logs an INTERNAL failure metric, and no Metrics entry is created.
 * RouteLoadTimeoutCoroutine wraps this attempt with a time limit.
 */
package com.chartboost.heliumsdk.controllers

import android.content.Context
import com.chartboost.heliumsdk.ad.HeliumAdError
import com.chartboost.heliumsdk.domain.AdIdentifier
import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.Metrics
import com.chartboost.heliumsdk.domain.PartnerAdLoadRequest
import com.chartboost.heliumsdk.domain.requests.Endpoints
import com.chartboost.heliumsdk.events.PartnerLoadedAdEvent
import com.chartboost.heliumsdk.utils.LogController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RouteLoadAttemptCoroutine(
    private val controller: PartnerController_New,
    private val request: PartnerAdLoadRequest,
    private val auctionId: String,
    private val lineItemId: String,
    private val isMediation: Boolean,
    private val context: Context
) : suspend () -> Any {

    // Returns Unit when no adapter is registered, otherwise the load duration in milliseconds.
    override suspend fun invoke(): Any {
        // Adapters are keyed by partnerId, so a request for a partner that has not registered an
        // adapter takes the branch below.
        val adapter = controller.adapters[request.partnerId]
        if (null == adapter) {
            controller.postToEventBus(
                PartnerLoadedAdEvent(
                    AdIdentifier(
                        controller.adFormatToAdType(request.format),
                        request.heliumPlacement
                    ), null, request.partnerId, HeliumAdError(
                        "Adapter not found",
                        7
                    )
                )
            )

            // This case is logged as INTERNAL rather than PARTNER_ERROR because no partner code
            // ran.
            LogController.postMetricsDataForFailedEvent(
                partnerId = request.partnerId,
                eventName = Endpoints.URL.Sdk.Event.LOAD,
                auctionId = auctionId,
                heliumErrorCode = HeliumErrorCode.INTERNAL,
                errorMessage = "Adapter not found"
            )
            return Unit
        }

        val metrics = Metrics(adapter.partnerId, Endpoints.URL.Sdk.Event.LOAD)
        // The first load for a placement creates a new set. Later loads add to the existing set,
        // so a placement keeps one Metrics object per attempt.
        controller.loadMetricsDataSets[request.heliumPlacement]?.let { metricsData ->
            metricsData.add(metrics)
        } ?: controller.loadMetricsDataSets.put(request.heliumPlacement, mutableSetOf(metrics))
        metrics.auctionId = auctionId
        metrics.lineItemId = lineItemId
        // Whether the load is mediated or not is turned into the network type that is reported
        // with the metrics.
        metrics.networkType = Metrics.NetworkType.getType(isMediation)
        metrics.partnerPlacement = request.partnerPlacement

        val start = System.currentTimeMillis()
        // The adapter call is always made on the main dispatcher, and this attempt suspends until
        // it finishes, including when it fails.
        withContext(Dispatchers.Main) {
            RouteLoadAdapterCallCoroutine(
                controller = controller,
                adapter = adapter,
                request = request,
                context = context,
                metrics = metrics
            ).invoke()
        }
        // The duration also covers the dispatcher switch and the controller's result handling. For
        // example, a start at 1000 and a resume at 1350 give 350 ms, which is stored in the
        // metrics and returned.
        val duration = System.currentTimeMillis() - start
        metrics.duration = duration
        return duration
    }
}
