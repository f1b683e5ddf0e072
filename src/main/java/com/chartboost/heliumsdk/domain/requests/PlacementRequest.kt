package com.chartboost.heliumsdk.domain.requests

import org.json.JSONObject

/**
 * Asks the backend for the placement config.
 */
class PlacementRequest(callback: HeliumRequestResponseCallback) :
    HeliumRequest(Endpoints.URL.placements, JSONObject(), callback)
