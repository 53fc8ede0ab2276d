// Stand-in for React Native's entry point. The real one loads React Native's native libraries,
// which cannot run on this JVM; this one records that the app loaded React Native, which the
// ReactHost needs before it starts.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Volatile
  var isLoaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    isLoaded = true
  }
}
