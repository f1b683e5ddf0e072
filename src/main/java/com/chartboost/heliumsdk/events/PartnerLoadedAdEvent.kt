package com.chartboost.heliumsdk.events

import com.chartboost.heliumsdk.ad.HeliumAdError
import com.chartboost.heliumsdk.domain.AdIdentifier
import com.chartboost.heliumsdk.domain.PartnerAd

/**
 * Posted when a partner's load ends: with the ad, or with the error.
 */
data class PartnerLoadedAdEvent(
    val adIdentifier: AdIdentifier,
    val partnerAd: PartnerAd?,
    val partnerId: String,
    val error: HeliumAdError?,
)
