/*
 * Sets up partner SDK adapters and reports when setup is done. start registers every adapter by
 * partner ID, then launches setUpAdapters on the main dispatcher. Skipped partners get finished
 * metrics and are removed from the adapter map. Every other adapter is set up in its own async
 * block, and the blocks are awaited together. A shared AtomicBoolean makes sure the
 * PartnerSDKStartedEvent is posted only once: either by a timeout task or after all setups finish,
 * whichever wins. A second timer posts the collected metrics later.
 */
package com.chartboost.heliumsdk.controllers

import android.content.Context
import com.chartboost.heliumsdk.domain.AppConfig
import com.chartboost.heliumsdk.domain.HeliumErrorCode
import com.chartboost.heliumsdk.domain.Metrics
import com.chartboost.heliumsdk.domain.PartnerAdapter
import com.chartboost.heliumsdk.domain.PartnerConfiguration
import com.chartboost.heliumsdk.domain.requests.Endpoints
import com.chartboost.heliumsdk.events.PartnerSDKStartedEvent
import com.chartboost.heliumsdk.utils.LogController
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * Registers the app's adapters and sets up those not in [skippedPartnerIds] on the main thread.
 */
fun PartnerController_New.start(
    context: Context,
    partnerAdapters: List<PartnerAdapter>,
    partnerConfigurationMap: Map<String, PartnerConfiguration>,
    skippedPartnerIds: Set<String>,
) {
    // The map is keyed by partnerId, so a later adapter with the same ID replaces an earlier one.
    partnerAdapters.forEach { adapters[it.partnerId] = it }
    CoroutineScope(Dispatchers.Main).launch {
        // A new, unclaimed flag is made for each call, so every start call can post its own
        // started event.
        setUpAdapters(skippedPartnerIds, this@start, AtomicBoolean(), partnerConfigurationMap, context)
    }
}

/**
 * Posts the INITIALIZATION metrics of every partner, set up or skipped.
 */
private fun postMetricsTask(allMetrics: Set<Metrics>) = object : TimerTask() {
    override fun run() {
        // The task holds the same set that setUpAdapters keeps adding to, so metrics added before
        // the timer fires are included.
        LogController.postMetricsData(allMetrics)
    }
}

private suspend fun CoroutineScope.setUpAdapters(
    skippedPartnerIds: Set<String>,
    controller: PartnerController_New,
    initCompletionReported: AtomicBoolean,
    partnerConfigurationMap: Map<String, PartnerConfiguration>,
    context: Context
) {
    var timer = Timer()
    // The config value is in seconds. For example, a value of 10 gives 10000 ms.
    val timeout = AppConfig.partnerInitTimeoutSeconds * 1000L
    val timerTask = object : TimerTask() {
        override fun run() {
            // initCompletionReported is shared with the end of this function and claimed with
            // compareAndSet, so the started event is posted once, by whichever side gets there
            // first.
            if (initCompletionReported.compareAndSet(false, true)) {
                controller.postToEventBus(PartnerSDKStartedEvent(null, true))
                // This stops the timer from running again.
                cancel()
            }
        }
    }
    timer.schedule(timerTask, timeout)

    val allMetrics = mutableSetOf<Metrics>()
    // Set skipped partner statuses
    skippedPartnerIds.forEach { id ->
        val metrics = Metrics(id, Endpoints.URL.Sdk.Event.INITIALIZATION)
        allMetrics.add(metrics)
        controller.initStatuses[id] = PartnerController_New.InitializationStatus.SKIPPED

        // Skipped partners get start and end times taken at almost the same moment, so their
        // duration is close to zero.
        metrics.start = System.currentTimeMillis()
        metrics.end = System.currentTimeMillis()
        // If start were null, the duration would count from 0 instead.
        metrics.duration = metrics.end?.let { it - (metrics.start ?: 0L) } ?: 0L
        val errorCode = HeliumErrorCode.PARTNER_SDK_INIT_SKIPPED
        metrics.heliumErrorCode = errorCode
        metrics.errorMessage = errorCode.message

        // Removing the entry here keeps the setup loop below from starting skipped partners.
        controller.adapters.remove(id)
    }

    // Set up a timeout for the metrics post
    timer = Timer()
    val metricsTask = postMetricsTask(allMetrics)
    val metricsTimeout = AppConfig.initializationMetricsPostTimeout * 1000L
    // The metrics are posted only when this timer fires, whether or not the setups below have
    // finished by then.
    timer.schedule(metricsTask, metricsTimeout)

    // Set up each remaining adapter concurrently and wait for all of them.
    controller.adapters.keys.map { partnerId ->
        val metrics = Metrics(partnerId, Endpoints.URL.Sdk.Event.INITIALIZATION)
        allMetrics.add(metrics)
        // Each async block starts on the main dispatcher of the scope that start launched.
        async {
            // startTime is taken before the lookups. A partner with no adapter or no configuration
            // still gets a near-zero duration, but its start stays unset.
            val startTime = System.currentTimeMillis()
            controller.adapters[partnerId]?.let { adapter ->
                partnerConfigurationMap[adapter.partnerId]?.let { partnerConfig ->
                    metrics.start = System.currentTimeMillis()
                    controller.setUp(
                        context,
                        adapter,
                        partnerConfig,
                        metrics
                    )
                }
            }
            // The block's result is its duration in milliseconds.
            val duration = System.currentTimeMillis() - startTime
            metrics.duration = duration
            duration
        }
    }.awaitAll()

    // If the timeout task already claimed the flag, nothing is posted and its event stands.
    if (initCompletionReported.compareAndSet(false, true)) {
        timerTask.cancel()
        controller.postToEventBus(PartnerSDKStartedEvent(null, true))
    }
}
