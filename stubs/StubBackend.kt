/*
 * A stand-in for the SDK's backend, which can't be had here: an HTTP server on 127.0.0.1 at a free
 * port that answers the placements URL with the config it is given and keeps each metrics post.
 */
package com.chartboost.heliumsdk.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class StubBackend(private val placementConfig: JSONObject) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /**
     * Each metrics post: its path and its JSON body.
     */
    val posts: MutableList<Pair<String, JSONObject>> = CopyOnWriteArrayList()

    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.bufferedReader().use { it.readText() }
            val answer = if (path == "/placements") {
                placementConfig.toString()
            } else {
                posts += path to JSONObject(body)
                "{}"
            }.toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    fun stop() {
        server.stop(0)
    }
}
