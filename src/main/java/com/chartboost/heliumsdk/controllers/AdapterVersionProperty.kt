/*
 * Exposes PartnerAdapter's adapterVersion as a standalone property object by delegating to its
 * property reference.
 */
package com.chartboost.heliumsdk.controllers

import com.chartboost.heliumsdk.domain.PartnerAdapter
import kotlin.reflect.KProperty1

internal object AdapterVersionProperty :
    KProperty1<PartnerAdapter, String> by PartnerAdapter::adapterVersion
