/*
 * Walks an app's whole use of the SDK, in order, against StubBackend and three StubPartnerAdapter
 * partners. It fetches the placement config, starts the partners, fetches bid tokens, then loads,
 * shows and invalidates one ad, printing what each step leaves behind. Every step is asynchronous,
 * so each is followed by waitFor, which pumps the main looper until the step's effect shows. That
 * effect is read from PlacementConfig, from the controller's maps or from the events that onEvent
 * collects.
 */
package com.chartboost.heliumsdk.example

import android.content.Context
import com.chartboost.heliumsdk.controllers.PartnerController_New
import com.chartboost.heliumsdk.controllers.PlacementConfigController
import com.chartboost.heliumsdk.controllers.routeGetBidderInformation
import com.chartboost.heliumsdk.controllers.start
import com.chartboost.heliumsdk.controllers.waitFor
import com.chartboost.heliumsdk.domain.AdFormat
import com.chartboost.heliumsdk.domain.AppConfig
import com.chartboost.heliumsdk.domain.PartnerAdLoadRequest
import com.chartboost.heliumsdk.domain.PartnerConfiguration
import com.chartboost.heliumsdk.domain.PlacementConfig
import com.chartboost.heliumsdk.domain.PreBidRequest
import com.chartboost.heliumsdk.domain.requests.Endpoints
import com.chartboost.heliumsdk.events.AdShownEvent
import com.chartboost.heliumsdk.infrastructure.NetworkController
import com.chartboost.heliumsdk.stubs.StubBackend
import com.chartboost.heliumsdk.stubs.StubPartnerAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * What an app does with the SDK, against the stand-in backend and partners:
 * `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val events = mutableListOf<Any>()

    /**
     * Takes Any, so with EventBus's default event inheritance every posted event reaches it.
     */
    @Subscribe
    fun onEvent(event: Any) {
        println("event: $event")
        events += event
    }

    @Test
    fun run() {
        val context: Context = RuntimeEnvironment.getApplication()
        // Serves a placement config with one placement, home, whose auto_refresh_rate is 30.
        val backend = StubBackend(JSONObject("""{"placements":[{"helium_placement":"home","auto_refresh_rate":30}]}"""))
        // Every URL is built from baseUrl when it is read, so baseUrl has to point at the stub
        // before the first request.
        Endpoints.baseUrl = backend.baseUrl
        AppConfig.initializationMetricsPostTimeout = 1
        // Registered before start so that no posted event is missed.
        EventBus.getDefault().register(this)

        PlacementConfigController(context, NetworkController()).get()
        waitFor { PlacementConfig.refreshTimes.isNotEmpty() }
        println("refresh times: ${PlacementConfig.refreshTimes}")

        val controller = PartnerController_New()
        // alpha gets credentials, beta gets none, and gamma is skipped and has no configuration;
        // in the tests the same mix ends as INITIALIZED, FAILED and SKIPPED.
        controller.start(
            context,
            listOf("alpha", "beta", "gamma").map { StubPartnerAdapter(it) },
            mapOf(
                "alpha" to PartnerConfiguration(mapOf("app_id" to "app-1")),
                "beta" to PartnerConfiguration(emptyMap()),
            ),
            skippedPartnerIds = setOf("gamma"),
        )
        // Waits for the start to post its event.
        waitFor { events.isNotEmpty() }
        println("init statuses: ${controller.initStatuses}")

        var fetched = false
        controller.routeGetBidderInformation({ fetched = true }, context, PreBidRequest("home", AdFormat.INTERSTITIAL))
        waitFor { fetched }
        println("bid tokens: ${controller.bidTokens}")

        val request = PartnerAdLoadRequest("alpha", "home", "alpha-home", AdFormat.INTERSTITIAL)
        controller.routeLoad(context, request, auctionId = "auction-1", lineItemId = "line-1", isMediation = false)
        waitFor { controller.partnerAds.isNotEmpty() }
        // INTERSTITIAL maps to ad type 0, the same type the load's events carry.
        controller.routeShow(context, controller.adFormatToAdType(AdFormat.INTERSTITIAL), "home", "auction-1")
        waitFor { events.last() is AdShownEvent }
        // The ad leaves partnerAds only when the adapter's invalidate succeeds.
        controller.routeInvalidate("home")
        waitFor { controller.partnerAds.isEmpty() }
        println("ads after invalidation: ${controller.partnerAds}")

        waitFor { backend.posts.size == 4 }
        backend.posts.forEach { (path, body) -> println("backend received $path: $body") }
        EventBus.getDefault().unregister(this)
        backend.stop()
    }
}
