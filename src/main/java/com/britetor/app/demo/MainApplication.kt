package com.britetor.app.demo

import W6.d_2
import android.app.Application
import android.content.res.Configuration
import com.facebook.react.I_2
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import s9.a_2
import s9.h_2
import java.util.Locale

class MainApplication : Application(), ReactApplication {

  /**
   * Built once, on first access.
   */
  override val reactHost: ReactHost by lazy {
    PackageList(this)
      .packages
      .let { packages ->
        h_2.b(applicationContext, packages)
      }
  }

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      // Locale.ROOT keeps uppercasing independent of the device locale, so the name matches the
      // enum constant; an unknown name falls back to STABLE.
      d_2.valueOf("stable".uppercase(Locale.ROOT))
    } catch (e: IllegalArgumentException) {
      d_2.STABLE
    }
    I_2.a(this)
    a_2.b(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    a_2.c(this, newConfig)
  }
}
