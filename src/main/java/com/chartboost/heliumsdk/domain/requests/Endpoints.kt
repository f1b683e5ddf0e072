package com.chartboost.heliumsdk.domain.requests

/**
 * The backend's URLs, all under [baseUrl].
 */
object Endpoints {
    /**
     * The backend's base URL, such as "https://example.com"; the app sets it before any request.
     */
    @Volatile
    var baseUrl = ""

    object URL {
        val placements get() = "$baseUrl/placements"

        object Sdk {
            /**
             * The SDK events whose metrics are posted, each to its own URL.
             */
            enum class Event {
                INITIALIZATION,
                PREBID,
                LOAD,
                SHOW;

                val url get() = "$baseUrl/event/${name.lowercase()}"
            }
        }
    }
}
