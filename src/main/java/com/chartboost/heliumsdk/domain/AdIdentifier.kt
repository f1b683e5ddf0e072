package com.chartboost.heliumsdk.domain

/**
 * Names an ad to the app: its ad type and its Helium placement.
 */
data class AdIdentifier(val adType: Int, val placement: String)
