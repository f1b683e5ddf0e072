package com.chartboost.heliumsdk.domain

/**
 * What the bid-enabled partners are asked for bid tokens for.
 */
data class PreBidRequest(val heliumPlacement: String, val format: AdFormat)
