package com.chartboost.heliumsdk.domain

/**
 * Why a partner event failed, as posted with its metrics.
 */
enum class HeliumErrorCode(val message: String) {
    INTERNAL("An internal error occurred."),
    PARTNER_ERROR("The partner returned an error."),
    PARTNER_SDK_INIT_SKIPPED("The partner's SDK initialization was skipped."),
}
