// Stand-in for Expo's SplashScreenManager. The app has no splash art here; this records the
// activity that the splash screen is registered on.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  private var activity = WeakReference<Activity>(null)

  val registeredActivity: Activity?
    get() = activity.get()

  fun registerOnActivity(activity: Activity) {
    this.activity = WeakReference(activity)
  }
}
