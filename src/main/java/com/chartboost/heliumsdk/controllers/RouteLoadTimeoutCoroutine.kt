/*
 * Limits a RouteLoadAttemptCoroutine to the load timeout configured for the request's ad format.
 * The attempt's result (Unit, a duration, or null on timeout) is discarded, so callers only learn
 * that the route has finished.
 */
package com.chartboost.heliumsdk.controllers

import android.content.Context
import com.chartboost.heliumsdk.domain.PartnerAdLoadRequest
import kotlinx.coroutines.withTimeoutOrNull

internal class RouteLoadTimeoutCoroutine(
    private val controller: PartnerController_New,
    private val request: PartnerAdLoadRequest,
    private val auctionId: String,
    private val lineItemId: String,
    private val isMediation: Boolean,
    private val context: Context
) : suspend () -> Unit {

    override suspend fun invoke() {
        val timeout = controller.getLoadTimeoutMs(request.format)
        // When the limit runs out, the attempt is cancelled and null is returned. For example,
        // with a 3000 ms timeout, an adapter that needs 5000 ms is cancelled at 3000 ms.
        withTimeoutOrNull(timeout) {
            RouteLoadAttemptCoroutine(
                controller = controller,
                request = request,
                auctionId = auctionId,
                lineItemId = lineItemId,
                isMediation = isMediation,
                context = context
            ).invoke()
        }
    }
}
