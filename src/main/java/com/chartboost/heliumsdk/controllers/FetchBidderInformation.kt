package com.chartboost.heliumsdk.controllers

import android.content.Context
import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.Metrics
import com.chartboost.heliumsdk.domain.PreBidRequest
import com.chartboost.heliumsdk.domain.requests.Endpoints
import com.chartboost.heliumsdk.utils.LogController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Called to start the bidder information fetching
 */
internal fun PartnerController_New.routeGetBidderInformation(
    listener: PartnerController_New.BidderInformationFetchCompleteListener,
    context: Context,
    request: PreBidRequest,
) {
    // Uncaught failures go to the handler; the listener is called on the main thread.
    CoroutineScope(Dispatchers.Main + RouteGetBidderInformationExceptionHandler()).launch {
        val metricsDataSet = mutableSetOf<Metrics>()

        // Request bid tokens from bid-enabled partners.
        withContext(Dispatchers.IO) {
            // On timeout, unfinished fetches are cancelled and recorded as failed, and the steps
            // after this block still run.
            withTimeoutOrNull(prebidFetchTimeoutMs) {
                adapters.keys.map { partnerId ->
                    val metrics = Metrics(partnerId, Endpoints.URL.Sdk.Event.PREBID)
                    // Added in the map loop, not inside async, so the set is only changed from one
                    // coroutine.
                    metricsDataSet += metrics

                    async {
                        val start = System.currentTimeMillis()
                        // With no adapter, no token is stored, but a duration is still recorded.
                        val adapter = adapters[partnerId]
                        if (adapter != null) {
                            // Invoke fetchBidderInformation tasks
                            metrics.start = System.currentTimeMillis()
                            // A failure is caught per partner, so it does not cancel the other
                            // fetches.
                            bidTokens[partnerId] = try {
                                adapter.fetchBidderInformation(context, request).also {
                                    metrics.end = System.currentTimeMillis()
                                    metrics.success = true
                                }
                            } catch (e: Exception) {
                                // Log any exception encounter during fetching bid token from the partner's SDK.
                                metrics.end = System.currentTimeMillis()
                                metrics.success = false
                                metrics.heliumErrorCode = HeliumErrorCode.PARTNER_ERROR
                                metrics.errorMessage = e.message
                                // A failing partner gets an empty token map rather than no entry.
                                emptyMap()
                            }
                        }
                        (System.currentTimeMillis() - start).also { duration ->
                            metrics.duration = duration
                        }
                    }
                }.awaitAll()
            }
        }

        // Runs only after every fetch has finished, failed or timed out.
        listener.onBidderInformationFetched()
        LogController.postMetricsData(
            metricsDataSet,
        )
    }
}
