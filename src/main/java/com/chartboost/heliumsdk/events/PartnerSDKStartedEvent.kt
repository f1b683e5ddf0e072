package com.chartboost.heliumsdk.events

import com.chartboost.heliumsdk.ad.HeliumAdError

/**
 * Posted once when the partners' set-up has finished or its timeout has run out.
 */
data class PartnerSDKStartedEvent(val error: HeliumAdError?, val isComplete: Boolean)
