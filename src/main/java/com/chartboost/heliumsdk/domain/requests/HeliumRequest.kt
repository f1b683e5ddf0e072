/*
 * Carries a JSON body to NetworkController.postRequest, which reports the outcome through the
 * callback's onSuccess or onFailure; a null callback, which LogController passes for metrics,
 * hears nothing.
 */
package com.chartboost.heliumsdk.domain.requests

import com.chartboost.heliumsdk.ad.HeliumAdError
import org.json.JSONObject

/**
 * A JSON body to POST to [url]; [callback] hears the outcome.
 */
open class HeliumRequest(
    val url: String,
    val body: JSONObject,
    val callback: HeliumRequestResponseCallback?,
) {
    interface HeliumRequestResponseCallback {
        fun onSuccess(
            request: HeliumRequest,
            response: JSONObject,
            responseHeaders: Map<String, List<String>>,
        )

        fun onFailure(
            request: HeliumRequest,
            error: HeliumAdError,
            responseHeaders: Map<String, List<String>>,
        )
    }
}
