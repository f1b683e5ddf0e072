/*
 * Loads placement configuration and records each placement's auto-refresh rate. get runs on the IO
 * dispatcher. It asks the server through NetworkController, falls back to the copy cached in
 * SharedPreferences, then saves and parses whichever was chosen. A failed request resumes with an
 * empty JSON object, so the cached copy is used in that case.
 */
package com.chartboost.heliumsdk.controllers

import android.content.Context
import android.content.SharedPreferences
import com.chartboost.heliumsdk.ad.HeliumAdError
import com.chartboost.heliumsdk.domain.PlacementConfig
import com.chartboost.heliumsdk.domain.requests.HeliumRequest
import com.chartboost.heliumsdk.domain.requests.PlacementRequest
import com.chartboost.heliumsdk.infrastructure.NetworkController
import com.chartboost.heliumsdk.utils.LogController
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class PlacementConfigController(context: Context, private val networkController: NetworkController) {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(
        HELIUM_PLACEMENTS_IDENTIFIER_KEY,
        Context.MODE_PRIVATE
    )

    /**
     * Any non-empty server object wins. An empty one, for example {} after a failure, selects the
     * local copy.
     */
    private fun decideConfig(server: JSONObject, local: JSONObject) =
        if (server.length() > 0) server else local

    private fun getLocalConfig(): JSONObject =
        JSONObject(sharedPreferences.getString(HELIUM_PLACEMENTS_IDENTIFIER_KEY, null) ?: "{}")

    /**
     * The coroutine stays suspended until one of the two callbacks resumes it with an object.
     */
    private suspend fun getServerConfig(networkController: NetworkController) =
        suspendCoroutine<JSONObject> { cont ->
            networkController.postRequest(
                PlacementRequest(
                    object : HeliumRequest.HeliumRequestResponseCallback {
                        override fun onFailure(
                            request: HeliumRequest,
                            error: HeliumAdError,
                            responseHeaders: Map<String, List<String>>
                        ) {
                            LogController.e(error.message)
                            // Errors are turned into an empty object here, so the failure never
                            // reaches get as an exception.
                            cont.resume(JSONObject())
                        }

                        override fun onSuccess(
                            request: HeliumRequest,
                            response: JSONObject,
                            responseHeaders: Map<String, List<String>>
                        ) {
                            cont.resume(response)
                        }
                    }
                )
            )
        }

    private fun handleConfigRetrieved(config: JSONObject) {
        // The chosen config is always saved, even when it came from the cache.
        save(config)
        parse(config)
    }

    private fun parse(config: JSONObject) {
        // If there is no placements array, nothing is registered.
        val placementData = config.optJSONArray(PLACEMENTS_JSON_KEY) ?: return

        for (i in 0 until placementData.length()) {
            (placementData[i] as JSONObject).let {
                val heliumPlacementName = it.getString(HELIUM_PLACEMENT_JSON_KEY)
                // If the rate is missing, optInt gives 0.
                val refreshRate = it.optInt(AUTO_REFRESH_RATE_KEY)
                PlacementConfig.addRefreshTime(heliumPlacementName, refreshRate)
            }
        }
    }

    private fun save(config: JSONObject) {
        val edit = sharedPreferences.edit()
        edit.putString(HELIUM_PLACEMENTS_IDENTIFIER_KEY, config.toString())
        // apply writes the change asynchronously and does not report whether it succeeded.
        edit.apply()
    }

    fun get() {
        CoroutineScope(Dispatchers.IO).launch {
            // The server request finishes before the cache is read.
            val serverConfig: JSONObject = getServerConfig(networkController)
            val localConfig: JSONObject = getLocalConfig()
            handleConfigRetrieved(decideConfig(serverConfig, localConfig))
        }
    }

    companion object {
        /**
         * The same string is used both as the preferences file name and as the key of the stored
         * entry.
         */
        private const val HELIUM_PLACEMENTS_IDENTIFIER_KEY = "HELIUM_PLACEMENTS_IDENTIFIER"
        private const val PLACEMENTS_JSON_KEY = "placements"
        private const val HELIUM_PLACEMENT_JSON_KEY = "helium_placement"
        private const val AUTO_REFRESH_RATE_KEY = "auto_refresh_rate"
    }
}
