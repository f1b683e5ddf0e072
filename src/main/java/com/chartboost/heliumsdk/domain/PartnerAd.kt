package com.chartboost.heliumsdk.domain

/**
 * An ad that a partner adapter loaded for [request].
 */
data class PartnerAd(val request: PartnerAdLoadRequest)
