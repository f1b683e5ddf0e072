package com.chartboost.heliumsdk.ad

/**
 * An error handed to the app in events and request callbacks.
 */
data class HeliumAdError(val message: String, val code: Int)
