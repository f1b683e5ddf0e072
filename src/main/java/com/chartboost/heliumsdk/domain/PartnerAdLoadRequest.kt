package com.chartboost.heliumsdk.domain

/**
 * What a partner adapter is asked to load.
 */
data class PartnerAdLoadRequest(
    val partnerId: String,
    val heliumPlacement: String,
    val partnerPlacement: String,
    val format: AdFormat,
)
