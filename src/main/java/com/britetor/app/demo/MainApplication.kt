/*
 * Sets up the app process as a React Native host with Expo modules. The reactHost is built lazily
 * from the autolinked package list the first time it is read. onCreate sets the new-architecture
 * release level, loads React Native, then notifies Expo's lifecycle dispatcher. Configuration
 * changes go to the same dispatcher.
 */
package com.britetor.app.demo

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import java.util.Locale

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    PackageList(this)
      .packages
      .let { packages ->
        ExpoReactHostFactory.getDefaultReactHost(applicationContext, packages)
      }
  }

  override fun onCreate() {
    super.onCreate()
    // Parses a fixed name into the enum, and falls back to STABLE if valueOf finds no matching
    // constant.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
