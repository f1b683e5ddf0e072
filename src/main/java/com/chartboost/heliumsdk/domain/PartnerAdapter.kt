package com.chartboost.heliumsdk.domain

import android.content.Context

/**
 * Implemented by each ad network's adapter; the app hands the instances to the partner controller.
 */
interface PartnerAdapter {
    val partnerId: String
    val adapterVersion: String
    val partnerSdkVersion: String?

    suspend fun setUp(context: Context, partnerConfiguration: PartnerConfiguration): Result<Unit>

    suspend fun fetchBidderInformation(context: Context, request: PreBidRequest): Map<String, String>

    suspend fun load(
        context: Context,
        request: PartnerAdLoadRequest,
        partnerAdListener: PartnerAdListener,
    ): Result<PartnerAd>

    suspend fun show(context: Context, partnerAd: PartnerAd): Result<PartnerAd>

    suspend fun invalidate(partnerAd: PartnerAd): Result<PartnerAd>
}
