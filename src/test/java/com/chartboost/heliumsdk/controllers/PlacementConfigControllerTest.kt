/*
 * Checks that fetched placement config sets each placement's refresh rate and is cached in shared
 * preferences, and that the cached copy is applied once the server is stopped.
 */
package com.chartboost.heliumsdk.controllers

import android.content.Context
import com.chartboost.heliumsdk.domain.PlacementConfig
import com.chartboost.heliumsdk.domain.requests.Endpoints
import com.chartboost.heliumsdk.infrastructure.NetworkController
import com.chartboost.heliumsdk.stubs.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlacementConfigControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val config = """{"placements":[{"helium_placement":"p1","auto_refresh_rate":30}]}"""

    private fun cached() = context.getSharedPreferences("HELIUM_PLACEMENTS_IDENTIFIER", Context.MODE_PRIVATE)
        .getString("HELIUM_PLACEMENTS_IDENTIFIER", null)

    @Test
    fun theServersConfigIsSavedAndAppliedAndTheCachedOneServesWhenTheServerFails() {
        val backend = StubBackend(JSONObject(config))
        // Points requests at the stub's random port before any controller is built.
        Endpoints.baseUrl = backend.baseUrl
        // The refresh map is shared state, so it is emptied first; otherwise leftovers would
        // satisfy the wait below.
        PlacementConfig.refreshTimes.clear()
        PlacementConfigController(context, NetworkController()).get()
        // Polls until the map fills instead of assuming get() finished on return.
        waitFor { PlacementConfig.refreshTimes.isNotEmpty() }
        assertEquals(mapOf("p1" to 30), PlacementConfig.refreshTimes)
        assertEquals(JSONObject(config).toString(), cached())

        backend.stop()
        PlacementConfig.refreshTimes.clear()
        // With the server gone, the map can only refill from the cache written above, so the
        // halves must run in this order.
        PlacementConfigController(context, NetworkController()).get()
        waitFor { PlacementConfig.refreshTimes.isNotEmpty() }
        assertEquals(mapOf("p1" to 30), PlacementConfig.refreshTimes)
    }
}
