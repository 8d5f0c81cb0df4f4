/*
 * Registers one shared BillingManager in the app's Koin graph.
 */
package com.dranevio.di

import com.dranevio.data.billing.BillingManager
import org.koin.dsl.module

val appModule = module {
    single { BillingManager() }
}
