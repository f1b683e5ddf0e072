package com.chartboost.heliumsdk.domain

/**
 * The credentials a partner's SDK is set up with.
 */
data class PartnerConfiguration(val credentials: Map<String, String>)
