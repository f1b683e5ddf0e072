/*
 * Checks PartnerController_New against StubBackend and StubPartnerAdapter instances. Each test
 * calls the controller and waits with waitFor. It then checks the controller's maps, the EventBus
 * events it collected and the metrics bodies the backend received. The controller's coroutines run
 * on Robolectric's paused main looper, so nothing finishes unless waitFor pumps it. Each test gets
 * a fresh controller and backend, while AppConfig and Endpoints are shared objects that setUp
 * resets.
 */
package com.chartboost.heliumsdk.controllers

import android.content.Context
import android.os.Looper
import com.chartboost.heliumsdk.domain.AdFormat
import com.chartboost.heliumsdk.domain.AdIdentifier
import com.chartboost.heliumsdk.domain.AppConfig
import com.chartboost.heliumsdk.domain.PartnerAd
import com.chartboost.heliumsdk.domain.PartnerAdLoadRequest
import com.chartboost.heliumsdk.domain.PartnerAdapter
import com.chartboost.heliumsdk.domain.PartnerConfiguration
import com.chartboost.heliumsdk.domain.PreBidRequest
import com.chartboost.heliumsdk.domain.requests.Endpoints
import com.chartboost.heliumsdk.events.AdShownEvent
import com.chartboost.heliumsdk.events.PartnerLoadedAdEvent
import com.chartboost.heliumsdk.events.PartnerSDKStartedEvent
import com.chartboost.heliumsdk.stubs.StubBackend
import com.chartboost.heliumsdk.stubs.StubPartnerAdapter
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs the paused main looper, its clock moved on as far as real time, and sleeps in turns until
 * [condition] holds, for ten seconds at most.
 */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // Fails the test, rather than hanging it, once the ten seconds are up.
        assertTrue("timed out waiting", System.currentTimeMillis() < deadline)
        // Each turn moves the looper clock 10 ms, so delays on the main looper finish only as
        // turns pass; the sleep gives threads off the main looper time to work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    // Runs whatever is already queued once the condition holds, so work posted in the same step is
    // done before the assertions.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class PartnerControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val backend = StubBackend(JSONObject())
    private val controller = PartnerController_New()
    /**
     * Copy-on-write, so the reads in waitFor and events() iterate a snapshot while onEvent
     * appends.
     */
    private val events = CopyOnWriteArrayList<Any>()
    private val request = PartnerAdLoadRequest("a", "p1", "a-placement", AdFormat.INTERSTITIAL)

    @Subscribe
    fun onEvent(event: Any) {
        events += event
    }

    @Before
    fun setUp() {
        Endpoints.baseUrl = backend.baseUrl
        // AppConfig is a shared object and one test lowers this to 1, so every test resets it.
        AppConfig.partnerInitTimeoutSeconds = 5
        AppConfig.initializationMetricsPostTimeout = 1
        // One second, so the partner whose token fetch takes 3000 ms misses the prebid timeout.
        AppConfig.prebidFetchTimeoutSeconds = 1
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        // Unregistered so that this instance stops collecting events posted during later tests.
        EventBus.getDefault().unregister(this)
        backend.stop()
    }

    /** The metrics posted for [event], in order. */
    private fun metrics(event: String) = backend.posts.filter { it.first == "/event/$event" }
        .flatMap { (_, body) -> body.getJSONArray("metrics").let { a -> List(a.length()) { a.getJSONObject(it) } } }

    private fun startPartners(vararg adapters: PartnerAdapter) {
        // Every adapter gets credentials, so with the stub each one initializes.
        val configs = adapters.associate { it.partnerId to PartnerConfiguration(mapOf("app_id" to "app")) }
        controller.start(context, adapters.toList(), configs, emptySet())
        // Waits for the initialization metrics, then clears the started event so that tests count
        // only their own events.
        waitFor { metrics("initialization").isNotEmpty() }
        events.clear()
    }

    private inline fun <reified T> events() = events.filterIsInstance<T>()

    @Test
    fun startSetsUpSkipsAndFailsPartnersAndPostsTheirMetrics() {
        // Four partners: a with credentials, b with empty credentials, c skipped, and d with no
        // configuration at all.
        val partners = listOf("a", "b", "c", "d").map { StubPartnerAdapter(it) }
        val configs = mapOf(
            "a" to PartnerConfiguration(mapOf("app_id" to "app")),
            "b" to PartnerConfiguration(emptyMap()),
            "c" to PartnerConfiguration(mapOf("app_id" to "app")),
        )
        controller.start(context, partners, configs, setOf("c"))
        // One initialization metric per partner, d included.
        waitFor { metrics("initialization").size == 4 }

        assertEquals(
            mapOf(
                "a" to PartnerController_New.InitializationStatus.INITIALIZED,
                "b" to PartnerController_New.InitializationStatus.FAILED,
                "c" to PartnerController_New.InitializationStatus.SKIPPED,
            ),
            controller.initStatuses,
        )
        // The skipped partner is left out of adapters, while d, which has no configuration, stays.
        assertEquals(setOf("a", "b", "d"), controller.adapters.keys)
        assertEquals(listOf(PartnerSDKStartedEvent(null, true)), events<PartnerSDKStartedEvent>())
        val byPartner = metrics("initialization").associateBy { it.getString("partner") }
        assertTrue(byPartner.getValue("a").getBoolean("is_success"))
        assertEquals("PARTNER_ERROR", byPartner.getValue("b").getString("helium_error_code"))
        assertEquals("PARTNER_SDK_INIT_SKIPPED", byPartner.getValue("c").getString("helium_error_code"))
        // d's metric has no start field, since unset fields are left out of the JSON.
        assertFalse(byPartner.getValue("d").has("start"))
        // Logged by setUp on success, using the stub's versions.
        assertTrue(ShadowLog.getLogsForTag("HeliumSdk").any { it.msg == "a started: adapter 1.0.0.0, SDK 1.0.0" })
    }

    @Test
    fun startPostsTheStartedEventOnceWhenTheFallbackTimerFiresFirst() {
        // The 1 second timeout runs out before the 2000 ms setUp finishes, so the fallback timer
        // posts the started event first.
        AppConfig.partnerInitTimeoutSeconds = 1
        val slow = object : PartnerAdapter by StubPartnerAdapter("slow") {
            override suspend fun setUp(context: Context, partnerConfiguration: PartnerConfiguration) =
                Result.success(delay(2000))
        }
        controller.start(context, listOf(slow), mapOf("slow" to PartnerConfiguration(emptyMap())), emptySet())
        waitFor { events<PartnerSDKStartedEvent>().isNotEmpty() }
        // setUp has not returned yet, and the status is written only after it does.
        assertNull(controller.initStatuses["slow"])

        waitFor { controller.initStatuses["slow"] != null }
        // The setUp that finishes later posts no second started event.
        assertEquals(1, events<PartnerSDKStartedEvent>().size)
    }

    @Test
    fun bidderInformationGivesEachPartnerItsTokensAndAFailingOrSlowPartnerNone() {
        // One partner throws from its token fetch, and one outlasts the 1 second prebid timeout.
        val failing = object : PartnerAdapter by StubPartnerAdapter("t") {
            override suspend fun fetchBidderInformation(context: Context, request: PreBidRequest) =
                throw IllegalStateException("token failure")
        }
        val slow = object : PartnerAdapter by StubPartnerAdapter("s") {
            override suspend fun fetchBidderInformation(context: Context, request: PreBidRequest) =
                delay(3000).let { mapOf("token" to "late") }
        }
        startPartners(StubPartnerAdapter("a"), failing, slow)
        var called = false
        controller.routeGetBidderInformation({ called = true }, context, PreBidRequest("p1", AdFormat.BANNER))
        waitFor { metrics("prebid").size == 3 }

        assertTrue(called)
        // a gets the stub's token a:p1:BANNER; the failing and slow partners get empty maps rather
        // than no entry.
        assertEquals(
            mapOf("a" to mapOf("token" to "a:p1:BANNER"), "t" to emptyMap(), "s" to emptyMap()),
            controller.bidTokens,
        )
        val byPartner = metrics("prebid").associateBy { it.getString("partner") }
        assertTrue(byPartner.getValue("a").getBoolean("is_success"))
        // The thrown exception's message is carried into the metric.
        assertEquals("token failure", byPartner.getValue("t").getString("helium_error_message"))
        assertFalse(byPartner.getValue("s").getBoolean("is_success"))
    }

    @Test
    fun loadStoresTheAdOrReportsWhyNot() {
        startPartners(StubPartnerAdapter("a"))
        controller.routeLoad(context, request, "auction", "line", isMediation = false)
        waitFor { metrics("load").size == 1 }

        val ad = controller.partnerAds.getValue("p1")
        // Ad type 0 for an interstitial, with the stored ad and a null error.
        assertEquals(listOf(PartnerLoadedAdEvent(AdIdentifier(0, "p1"), ad, "a", null)), events<PartnerLoadedAdEvent>())
        metrics("load").single().let {
            assertTrue(it.getBoolean("is_success"))
            assertEquals("auction", it.getString("auction_id"))
            assertEquals("BIDDING", it.getString("network_type"))
        }

        events.clear()
        controller.routeLoad(context, request.copy(partnerId = "x", heliumPlacement = "p2"), "auction", "line", true)
        // An empty partner placement makes the stub fail with no fill.
        controller.routeLoad(context, request.copy(partnerPlacement = "", heliumPlacement = "p3"), "auction", "line", true)
        waitFor { metrics("load").size == 3 }

        val errors = events<PartnerLoadedAdEvent>().associate { it.adIdentifier.placement to it.error?.message }
        // The missing adapter gives Adapter not found, and the stub's failure gives a: no fill.
        assertEquals(mapOf("p2" to "Adapter not found", "p3" to "a: no fill"), errors)
        assertEquals(setOf("p1"), controller.partnerAds.keys)
        // Drops the first load's metric; the two failing loads run together, so their metrics are
        // keyed by partner rather than by order.
        val failed = metrics("load").drop(1).associateBy { it.getString("partner") }
        // A missing adapter is recorded as INTERNAL, and an adapter's own failure as
        // PARTNER_ERROR.
        assertEquals("INTERNAL", failed.getValue("x").getString("helium_error_code"))
        assertEquals("PARTNER_ERROR", failed.getValue("a").getString("helium_error_code"))
    }

    @Test
    fun showShowsTheLoadedAdOrReportsWhyNot() {
        val adapter = StubPartnerAdapter("a")
        startPartners(adapter)
        // There is no ad yet, so the error event is posted synchronously and checked without
        // waiting.
        controller.routeShow(context, 0, "p1", "auction")
        assertNotNull(events<AdShownEvent>().single().heliumAdError)

        events.clear()
        controller.routeLoad(context, request, "auction", "line", false)
        waitFor { controller.partnerAds.containsKey("p1") }
        controller.routeShow(context, 0, "p1", "auction")
        waitFor { metrics("show").size == 1 }
        assertEquals(listOf(AdShownEvent(AdIdentifier(0, "p1"))), events<AdShownEvent>())
        assertEquals("auction", metrics("show").single().getString("auction_id"))

        events.clear()
        // Invalidates through the adapter alone, so the controller still holds the ad while the
        // stub no longer has it, and the next show fails inside the adapter.
        runBlocking { adapter.invalidate(controller.partnerAds.getValue("p1")) }
        controller.routeShow(context, 0, "p1", "auction")
        waitFor { metrics("show").size == 2 }
        assertEquals("a: no such ad loaded", events<AdShownEvent>().single().heliumAdError?.message)
        // The failed show still posts its metrics, with is_success false.
        assertFalse(metrics("show").last().getBoolean("is_success"))
    }

    @Test
    fun invalidateDropsTheAdUnlessTheAdapterThrows() {
        val throwing = object : PartnerAdapter by StubPartnerAdapter("t") {
            override suspend fun invalidate(partnerAd: PartnerAd) = throw IllegalStateException("stuck")
        }
        startPartners(StubPartnerAdapter("a"), throwing)
        controller.routeLoad(context, request, "auction", "line", false)
        controller.routeLoad(context, request.copy(partnerId = "t", heliumPlacement = "p2"), "auction", "line", false)
        waitFor { controller.partnerAds.size == 2 }

        controller.routeInvalidate("p1")
        controller.routeInvalidate("p2")
        // The thrown message is logged under the SDK tag.
        waitFor { ShadowLog.getLogsForTag("HeliumSdk").any { "stuck" in it.msg } }
        waitFor { !controller.partnerAds.containsKey("p1") }
        // p1 is dropped after its successful invalidation; p2 stays because its adapter threw.
        assertEquals(setOf("p2"), controller.partnerAds.keys)
    }
}
