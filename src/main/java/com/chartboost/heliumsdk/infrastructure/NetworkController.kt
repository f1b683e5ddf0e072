package com.chartboost.heliumsdk.infrastructure

import com.chartboost.heliumsdk.ad.HeliumAdError
import com.chartboost.heliumsdk.domain.requests.HeliumRequest
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Sends the SDK's requests to the backend over HTTP.
 */
class NetworkController {
    /**
     * POSTs the request's body on the IO dispatcher. A 2xx JSON answer goes to onSuccess; any
     * other status, an I/O error or a body that is not JSON goes to onFailure, whose error code is
     * the HTTP status, or 0 when there was none.
     */
    fun postRequest(request: HeliumRequest) {
        CoroutineScope(Dispatchers.IO).launch {
            var status = 0
            var headers = emptyMap<String, List<String>>()
            runCatching {
                val connection = URL(request.url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(request.body.toString().toByteArray()) }
                status = connection.responseCode
                headers = connection.headerFields
                if (status !in 200..299) throw IOException("HTTP $status from ${request.url}")
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            }.onSuccess {
                request.callback?.onSuccess(request, it, headers)
            }.onFailure {
                request.callback?.onFailure(request, HeliumAdError(it.message.toString(), status), headers)
            }
        }
    }
}
