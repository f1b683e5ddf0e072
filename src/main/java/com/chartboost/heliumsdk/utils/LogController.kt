/*
 * Writes debug and error lines to Logcat under one tag. It also turns Metrics into JSON bodies and
 * posts them through its own NetworkController with no callback, so a failed metrics post is
 * reported nowhere.
 */
package com.chartboost.heliumsdk.utils

import android.util.Log
import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.Metrics
import com.chartboost.heliumsdk.domain.requests.Endpoints
import com.chartboost.heliumsdk.domain.requests.HeliumRequest
import com.chartboost.heliumsdk.infrastructure.NetworkController
import org.json.JSONArray
import org.json.JSONObject

/**
 * Logs to Logcat and posts metrics to the backend.
 */
object LogController {
    /**
     * The tag the tests use to read the logs back.
     */
    private const val TAG = "HeliumSdk"
    private val networkController = NetworkController()

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    /**
     * Posts the set as one JSON body to the URL of its first entry's event; an empty set posts
     * nothing.
     */
    fun postMetricsData(metrics: Set<Metrics>) {
        // The URL comes from the first entry only, e.g. a set of LOAD metrics goes to
        // baseUrl/event/load.
        val event = metrics.firstOrNull()?.event ?: return
        // The body is {"metrics": [...]}, with one object per entry.
        val body = JSONObject().put("metrics", JSONArray(metrics.map { it.toJson() }))
        networkController.postRequest(HeliumRequest(event.url, body, null))
    }

    fun postMetricsDataForFailedEvent(
        partnerId: String?,
        eventName: Endpoints.URL.Sdk.Event,
        auctionId: String?,
        heliumErrorCode: HeliumErrorCode,
        errorMessage: String?,
    ) {
        // Built fresh, so success stays false and the times stay unset, which toJson leaves out.
        val metrics = Metrics(partnerId, eventName)
        metrics.auctionId = auctionId
        metrics.heliumErrorCode = heliumErrorCode
        metrics.errorMessage = errorMessage
        postMetricsData(setOf(metrics))
    }

    /**
     * Unset fields are left out.
     */
    private fun Metrics.toJson() = JSONObject()
        .put("partner", partnerId)
        .put("event", event.name)
        .put("start", start)
        .put("end", end)
        .put("duration", duration)
        .put("is_success", success)
        .put("helium_error_code", heliumErrorCode?.name)
        .put("helium_error_message", errorMessage)
        .put("auction_id", auctionId)
        .put("line_item_id", lineItemId)
        .put("network_type", networkType?.name)
        .put("partner_placement", partnerPlacement)
}
