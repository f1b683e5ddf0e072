package com.chartboost.heliumsdk.domain

/**
 * Handed to a partner adapter with each load, so the adapter can report on the ad it loads.
 */
interface PartnerAdListener
