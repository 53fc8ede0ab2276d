package com.britetor.app.demo

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(this, true,
      object : DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled) {})
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    expo.modules.splashscreen.SplashScreenManager.registerOnActivity(this)
    // Passing null instead of savedInstanceState discards any saved state, so the activity never
    // restores its previous views after recreation.
    super.onCreate(null)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Keep getIntent() returning the newest intent rather than the one that launched the activity.
    setIntent(intent)
  }

  override fun invokeDefaultOnBackPressed() {
    // Only API 30 and below take the move-to-back path.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // Move the task to the back instead of finishing the Activity;
      // fall back to the default behaviour if that is not possible.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    super.invokeDefaultOnBackPressed()
  }
}
