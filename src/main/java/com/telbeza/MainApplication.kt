package com.telbeza

import android.app.Application
import app.MainReactNativeHost
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/**
 * Application entry point that supplies the React Native host and loads native libraries before
 * any React code runs.
 */
class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = MainReactNativeHost(this)

    override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

    /**
     * SoLoader must be initialised before React Native loads its merged native libraries.
     */
    override fun onCreate() {
        super.onCreate()
        SoLoader.init(this, OpenSourceMergedSoMapping)
    }
}
