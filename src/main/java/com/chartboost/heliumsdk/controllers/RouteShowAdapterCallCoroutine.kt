/*
 * Runs a single adapter show call, records its timing in Metrics, and returns the elapsed
 * milliseconds. On success, the result goes to the controller's handleShowResult. If an exception
 * is thrown, the metrics are marked as a PARTNER_ERROR and an AdShownEvent carrying an error is
 * posted. The duration is measured and returned on both paths.
 */
package com.chartboost.heliumsdk.controllers

import android.content.Context
import com.chartboost.heliumsdk.ad.HeliumAdError
import com.chartboost.heliumsdk.domain.AdIdentifier
import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.Metrics
import com.chartboost.heliumsdk.domain.PartnerAd
import com.chartboost.heliumsdk.domain.PartnerAdapter
import com.chartboost.heliumsdk.events.AdShownEvent

internal class RouteShowAdapterCallCoroutine(
    private val metrics: Metrics,
    private val adapter: PartnerAdapter,
    private val context: Context,
    private val heliumPlacement: String,
    private val ad: PartnerAd,
    private val adType: Int,
    private val controller: PartnerController_New
) : suspend () -> Long {

    override suspend fun invoke(): Long {
        metrics.start = System.currentTimeMillis()
        // A separate local start time is kept for the returned duration, which differs from the
        // metrics start/end pair.
        val start = System.currentTimeMillis()
        try {
            val result = adapter.show(context, ad)
            metrics.end = System.currentTimeMillis()
            // The format and placement passed here come from the ad's own request, not from the
            // heliumPlacement and adType given to the constructor.
            controller.handleShowResult(
                result,
                ad.request.format,
                ad.request.heliumPlacement,
                metrics
            )
        } catch (e: Exception) {
            metrics.end = System.currentTimeMillis()
            metrics.success = false
            metrics.heliumErrorCode = HeliumErrorCode.PARTNER_ERROR
            metrics.errorMessage = e.message
            // The failure event uses the constructor's adType and heliumPlacement, and its message
            // is the text "null" when the exception has no message.
            controller.postToEventBus(
                AdShownEvent(
                    placementName = AdIdentifier(adType, heliumPlacement),
                    heliumAdError = HeliumAdError(
                        e.message.toString(),
                        7
                    )
                )
            )
        }

        // Unlike metrics.end, this duration includes the time spent in handleShowResult or in
        // posting the failure event.
        val duration = System.currentTimeMillis() - start
        metrics.duration = duration
        return duration
    }
}
