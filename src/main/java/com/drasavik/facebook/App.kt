/*
 * Brings up the process: Koin gets the application context and module first, then both native ads
 * start loading and the interstitial singleton is created.
 */
package com.drasavik.facebook

import android.app.Application
import com.drasavik.facebook.a.module
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

/**
 * Starts Koin with the app's module, then the ads.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@App)
            modules(module)
        }
        NativeAds.getInstance().load(this)
        InterstitialAds.init(this)
    }
}
