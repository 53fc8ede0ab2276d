package com.facebook.react

import android.app.Application
import com.britetor.offlinedownloads.OfflineDownloadsModule
import expo.modules.ExpoModulesPackage

/**
 * The app's autolinked packages, which React Native's build writes from the app's dependencies:
 * Expo's package with the app's own Expo modules.
 */
class PackageList(private val application: Application) {

  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(ExpoModulesPackage(listOf(OfflineDownloadsModule::class.java)))
}
