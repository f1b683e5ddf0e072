/*
 * A stand-in for an ad network's adapter: no ad network can be had here. It keeps its ads in
 * memory and shows nothing.
 */
package com.chartboost.heliumsdk.stubs

import android.content.Context
import com.chartboost.heliumsdk.domain.PartnerAd
import com.chartboost.heliumsdk.domain.PartnerAdListener
import com.chartboost.heliumsdk.domain.PartnerAdLoadRequest
import com.chartboost.heliumsdk.domain.PartnerAdapter
import com.chartboost.heliumsdk.domain.PartnerConfiguration
import com.chartboost.heliumsdk.domain.PreBidRequest
import java.util.Collections

/**
 * Sets up only with an "app_id" credential, fails a load with an empty partner placement as no
 * fill, and shows or invalidates only an ad it loaded and has not invalidated.
 */
class StubPartnerAdapter(
    override val partnerId: String,
    override val partnerSdkVersion: String? = "1.0.0",
) : PartnerAdapter {
    override val adapterVersion = "1.0.0.0"
    private val loadedAds: MutableSet<PartnerAd> = Collections.synchronizedSet(mutableSetOf())

    override suspend fun setUp(context: Context, partnerConfiguration: PartnerConfiguration) =
        if (partnerConfiguration.credentials["app_id"].isNullOrEmpty()) {
            Result.failure(IllegalArgumentException("$partnerId: no app_id in the credentials"))
        } else {
            Result.success(Unit)
        }

    override suspend fun fetchBidderInformation(context: Context, request: PreBidRequest) =
        mapOf("token" to "$partnerId:${request.heliumPlacement}:${request.format}")

    override suspend fun load(
        context: Context,
        request: PartnerAdLoadRequest,
        partnerAdListener: PartnerAdListener,
    ) = if (request.partnerPlacement.isEmpty()) {
        Result.failure(IllegalStateException("$partnerId: no fill"))
    } else {
        Result.success(PartnerAd(request).also { loadedAds += it })
    }

    override suspend fun show(context: Context, partnerAd: PartnerAd) = known(partnerAd in loadedAds, partnerAd)

    override suspend fun invalidate(partnerAd: PartnerAd) = known(loadedAds.remove(partnerAd), partnerAd)

    private fun known(loaded: Boolean, partnerAd: PartnerAd) = if (loaded) {
        Result.success(partnerAd)
    } else {
        Result.failure(IllegalStateException("$partnerId: no such ad loaded"))
    }
}
