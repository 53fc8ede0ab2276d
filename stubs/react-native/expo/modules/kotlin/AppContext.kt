// Stand-in for Expo's AppContext: what a module reaches of the app through its host.
package expo.modules.kotlin

import android.content.Context
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.modules.Module

class AppContext(
  val reactContext: Context?,
  val permissions: Permissions?,
  internal val emitEvent: (module: Module, eventName: String, body: Map<String, Any?>?) -> Unit,
)
