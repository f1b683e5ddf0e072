package com.chartboost.heliumsdk.domain

import com.chartboost.heliumsdk.domain.requests.Endpoints

/**
 * Timing and outcome of one partner's part in an SDK event, posted to the event's metrics URL.
 */
class Metrics(val partnerId: String?, val event: Endpoints.URL.Sdk.Event) {
    var start: Long? = null
    var end: Long? = null
    var duration: Long? = null
    var success = false
    var heliumErrorCode: HeliumErrorCode? = null
    var errorMessage: String? = null
    var auctionId: String? = null
    var lineItemId: String? = null
    var networkType: NetworkType? = null
    var partnerPlacement: String? = null

    enum class NetworkType {
        BIDDING,
        MEDIATION;

        companion object {
            fun getType(isMediation: Boolean) = if (isMediation) MEDIATION else BIDDING
        }
    }
}
