package com.chartboost.heliumsdk.events

import com.chartboost.heliumsdk.ad.HeliumAdError
import com.chartboost.heliumsdk.domain.AdIdentifier

/**
 * Posted when a show ends; [heliumAdError] is set when it failed.
 */
data class AdShownEvent(val placementName: AdIdentifier, val heliumAdError: HeliumAdError? = null)
