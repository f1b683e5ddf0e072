package com.chartboost.heliumsdk.domain

/**
 * The SDK's timeouts, in seconds; the app may change them.
 */
object AppConfig {
    var partnerInitTimeoutSeconds = 5
    var initializationMetricsPostTimeout = 5
    var prebidFetchTimeoutSeconds = 5
    var interstitialLoadTimeoutSeconds = 30
    var rewardedLoadTimeoutSeconds = 30
    var bannerLoadTimeoutSeconds = 15
}
