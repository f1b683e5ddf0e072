package com.chartboost.heliumsdk.domain

/**
 * The format of an ad that a partner loads.
 */
enum class AdFormat {
    INTERSTITIAL,
    REWARDED,
    BANNER,
}
