package com.dranevio

import android.app.Application
import com.dranevio.di.appModule
import com.dranevio.di.dataModule
import com.dranevio.di.processingModule
import com.dranevio.di.shareModule
import com.dranevio.di.transformationModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Robolectric creates a new Application per test, so a running Koin is stopped first.
        stopKoin()
        startKoin {
            androidContext(this@App)
            modules(appModule, dataModule, processingModule, transformationModule, shareModule)
        }
    }
}
