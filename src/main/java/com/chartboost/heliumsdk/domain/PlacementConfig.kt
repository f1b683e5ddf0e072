package com.chartboost.heliumsdk.domain

import java.util.concurrent.ConcurrentHashMap

/**
 * The auto refresh rate of each Helium placement, as the placement config gives it.
 */
object PlacementConfig {
    val refreshTimes: MutableMap<String, Int> = ConcurrentHashMap()

    fun addRefreshTime(placement: String, refreshRate: Int) {
        refreshTimes[placement] = refreshRate
    }
}
