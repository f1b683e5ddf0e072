/*
 * Keeps, by partner id, the adapters, their set-up statuses and their bid tokens, and, by Helium
 * placement, the loaded ad and its pending load metrics. All of these live in concurrent maps
 * shared by coroutines on the main and IO dispatchers. routeLoad, routeShow and routeInvalidate
 * each launch a coroutine on Dispatchers.Main in a fresh scope with its own exception handler.
 * Outcomes come back through handleLoadResult, handleShowResult or handleInvalidationResult, which
 * record them in a Metrics or act on partnerAds, and the load and show handlers post an event on
 * EventBus. An ad must be in partnerAds before routeShow or routeInvalidate can act on it.
 */
package com.chartboost.heliumsdk.controllers

import android.content.Context
import com.chartboost.heliumsdk.ad.HeliumAdError
import com.chartboost.heliumsdk.domain.AdFormat
import com.chartboost.heliumsdk.domain.AdIdentifier
import com.chartboost.heliumsdk.domain.AppConfig
import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.Metrics
import com.chartboost.heliumsdk.domain.PartnerAd
import com.chartboost.heliumsdk.domain.PartnerAdListener
import com.chartboost.heliumsdk.domain.PartnerAdLoadRequest
import com.chartboost.heliumsdk.domain.PartnerAdapter
import com.chartboost.heliumsdk.domain.PartnerConfiguration
import com.chartboost.heliumsdk.domain.requests.Endpoints
import com.chartboost.heliumsdk.events.AdShownEvent
import com.chartboost.heliumsdk.events.PartnerLoadedAdEvent
import com.chartboost.heliumsdk.utils.LogController
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * Routes set-up, bid-token fetches, loads, shows and invalidations to the partners' adapters,
 * keyed by partner id, and keeps what they give back.
 */
class PartnerController_New {
    enum class InitializationStatus {
        INITIALIZED,
        FAILED,
        SKIPPED,
    }

    /**
     * A fun interface, so callers can pass a lambda.
     */
    fun interface BidderInformationFetchCompleteListener {
        fun onBidderInformationFetched()
    }

    /**
     * Filled by start; in the tests a skipped partner gets no entry.
     */
    val adapters: MutableMap<String, PartnerAdapter> = ConcurrentHashMap()
    val initStatuses: MutableMap<String, InitializationStatus> = ConcurrentHashMap()

    /**
     * Written by the concurrent fetches of routeGetBidderInformation on the IO dispatcher.
     */
    val bidTokens: MutableMap<String, Map<String, String>> = ConcurrentHashMap()

    /**
     * Loaded ads and the load metrics not yet posted, by Helium placement.
     */
    val partnerAds: MutableMap<String, PartnerAd> = ConcurrentHashMap()
    /**
     * routeLoad removes a placement's set once its load finishes and posts it, so each set is
     * posted at most once.
     */
    val loadMetricsDataSets: MutableMap<String, MutableSet<Metrics>> = ConcurrentHashMap()

    /**
     * Seconds to milliseconds, e.g. 5 gives 5000.
     */
    val prebidFetchTimeoutMs get() = AppConfig.prebidFetchTimeoutSeconds * 1000L

    fun postToEventBus(event: Any) {
        EventBus.getDefault().post(event)
    }

    fun adFormatToAdType(format: AdFormat) = when (format) {
        AdFormat.INTERSTITIAL -> 0
        AdFormat.REWARDED -> 1
        AdFormat.BANNER -> 2
    }

    /**
     * Multiplies as Long, e.g. a banner's 15 seconds gives 15000 ms.
     */
    fun getLoadTimeoutMs(format: AdFormat) = 1000L * when (format) {
        AdFormat.INTERSTITIAL -> AppConfig.interstitialLoadTimeoutSeconds
        AdFormat.REWARDED -> AppConfig.rewardedLoadTimeoutSeconds
        AdFormat.BANNER -> AppConfig.bannerLoadTimeoutSeconds
    }

    fun createPartnerAdListener(): PartnerAdListener = object : PartnerAdListener {}

    /**
     * Runs the adapter's setUp, stamps the metrics' end time, records success or failure and sets
     * the partner's status, logging the adapter and SDK versions only on success. Only end is set
     * here; start stays as the caller left it.
     */
    suspend fun setUp(
        context: Context,
        adapter: PartnerAdapter,
        partnerConfiguration: PartnerConfiguration,
        metrics: Metrics,
    ) {
        val result = adapter.setUp(context, partnerConfiguration)
        metrics.end = System.currentTimeMillis()
        metrics.recordOutcome(result)
        // Written only after the adapter's setUp returns, so a partner still setting up has no
        // entry; the fallback-timer test relies on this.
        initStatuses[adapter.partnerId] =
            if (result.isSuccess) InitializationStatus.INITIALIZED else InitializationStatus.FAILED
        result.onSuccess {
            LogController.d(
                "${adapter.partnerId} started: adapter ${AdapterVersionProperty.get(adapter)}, " +
                    "SDK ${PartnerSdkVersionProperty.get(adapter)}"
            )
        }
    }

    /**
     * Success, or PARTNER_ERROR with the failure's message.
     */
    private fun Metrics.recordOutcome(result: Result<*>) {
        // On success only success is touched, so any earlier error fields stay as they were.
        success = result.isSuccess
        result.onFailure {
            heliumErrorCode = HeliumErrorCode.PARTNER_ERROR
            errorMessage = it.message
        }
    }

    /**
     * Null on success; otherwise code 7 with the exception's message, where toString turns a null
     * message into the text null.
     */
    private fun Result<*>.heliumAdError() = exceptionOrNull()?.let { HeliumAdError(it.message.toString(), 7) }

    fun handleLoadResult(
        partnerAdapter: PartnerAdapter,
        result: Result<PartnerAd>,
        adFormat: AdFormat,
        placement: String,
        metrics: Metrics,
    ) {
        metrics.recordOutcome(result)
        // Replaces any earlier ad for the same placement; a failed load leaves the map as it was.
        result.onSuccess { partnerAds[placement] = it }
        // Posted on success and failure alike: either the ad with a null error, or a null ad with
        // the error.
        postToEventBus(
            PartnerLoadedAdEvent(
                AdIdentifier(adFormatToAdType(adFormat), placement),
                result.getOrNull(),
                partnerAdapter.partnerId,
                result.heliumAdError(),
            )
        )
    }

    /**
     * Leaves partnerAds untouched, so a shown ad stays stored until it is invalidated.
     */
    fun handleShowResult(result: Result<PartnerAd>, adFormat: AdFormat, placement: String, metrics: Metrics) {
        metrics.recordOutcome(result)
        postToEventBus(
            AdShownEvent(
                AdIdentifier(adFormatToAdType(adFormat), placement),
                result.heliumAdError(),
            )
        )
    }

    fun handleInvalidationResult(result: Result<PartnerAd>, heliumPlacement: String) {
        // A failed invalidation only logs, so the ad stays in partnerAds.
        result.onSuccess { partnerAds.remove(heliumPlacement) }.onFailure {
            LogController.e("Invalidation failed for Helium placement $heliumPlacement. Error: ${it.message}.")
        }
    }

    /**
     * Loads through the request's partner within the format's timeout, then posts the placement's
     * load metrics, a timed-out load's included.
     */
    fun routeLoad(
        context: Context,
        request: PartnerAdLoadRequest,
        auctionId: String,
        lineItemId: String,
        isMediation: Boolean,
    ) {
        val handler = RouteLoadExceptionHandler(this, request, auctionId)
        // A new scope for each call, with nothing here holding or cancelling it.
        CoroutineScope(Dispatchers.Main + handler).launch {
            RouteLoadTimeoutCoroutine(
                controller = this@PartnerController_New,
                request = request,
                auctionId = auctionId,
                lineItemId = lineItemId,
                isMediation = isMediation,
                context = context,
            ).invoke()
            // Runs after the timeout coroutine returns; remove both takes and clears the set, and
            // a placement with no set posts nothing.
            loadMetricsDataSets.remove(request.heliumPlacement)?.let { LogController.postMetricsData(it) }
        }
    }

    /**
     * Shows the placement's loaded ad; with none, only an AdShownEvent with an error is posted.
     */
    fun routeShow(context: Context, adType: Int, heliumPlacement: String, auctionId: String) {
        val ad = partnerAds[heliumPlacement]
        val adapter = ad?.let { adapters[it.request.partnerId] }
        // Either lookup can fail: there is no ad for the placement, or the ad's partner has no
        // adapter. The error event is then posted at once, before any coroutine starts, and no
        // show metrics are posted.
        if (ad == null || adapter == null) {
            postToEventBus(
                AdShownEvent(
                    AdIdentifier(adType, heliumPlacement),
                    HeliumAdError("No ad loaded for Helium placement $heliumPlacement", 7),
                )
            )
            return
        }
        val metrics = Metrics(ad.request.partnerId, Endpoints.URL.Sdk.Event.SHOW)
        metrics.auctionId = auctionId
        val handler = RouteShowExceptionHandler(this, ad, heliumPlacement, auctionId)
        CoroutineScope(Dispatchers.Main + handler).launch {
            RouteShowAdapterCallCoroutine(
                metrics = metrics,
                adapter = adapter,
                context = context,
                heliumPlacement = heliumPlacement,
                ad = ad,
                adType = adType,
                controller = this@PartnerController_New,
            ).invoke()
            // Posted after the show call returns, one set per show.
            LogController.postMetricsData(setOf(metrics))
        }
    }

    /**
     * Invalidates the placement's loaded ad, if there is one.
     */
    fun routeInvalidate(heliumPlacement: String) {
        // With no ad or no adapter this returns without an event or a log line.
        val ad = partnerAds[heliumPlacement] ?: return
        val adapter = adapters[ad.request.partnerId] ?: return
        CoroutineScope(Dispatchers.Main + RouteInvalidateExceptionHandler(ad)).launch {
            invalidateAd(adapter, ad)
        }
    }
}
