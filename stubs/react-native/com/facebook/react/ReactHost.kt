// Stand-in for React Native's ReactHost. React Native runs the app's JavaScript on a native engine
// that cannot run on this JVM. This plain host creates the Expo modules of its packages when the
// app is loaded and is the JavaScript side's entry: callFunction calls a module's function with JS
// values and answers through a Promise, and addEventListener receives the modules' events.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import expo.modules.ExpoModulesPackage
import expo.modules.interfaces.permissions.PermissionsService
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CopyOnWriteArrayList

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  private val modules = LinkedHashMap<String, Module>()
  private val listeners = CopyOnWriteArrayList<(String, String, Map<String, Any?>?) -> Unit>()

  /** Loads the app and gives the plain view that the component named [appKey] renders into. */
  fun createRootView(activity: Activity, appKey: String): View {
    start()
    return FrameLayout(activity).apply { tag = appKey }
  }

  @Synchronized
  fun start() {
    if (modules.isNotEmpty()) return
    check(ReactNativeApplicationEntryPoint.isLoaded) { "React Native is not loaded" }
    val appContext = AppContext(context, PermissionsService(context), ::emit)
    for (type in packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules }) {
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = appContext
      modules[module.definitionData.name] = module
    }
    modules.values.forEach { it.definitionData.onCreate?.invoke() }
  }

  @Synchronized
  fun destroy() {
    modules.values.forEach { it.definitionData.onDestroy?.invoke() }
    modules.clear()
  }

  fun callFunction(moduleName: String, functionName: String, args: List<Any?>, promise: Promise) {
    val module = synchronized(this) { modules[moduleName] }
      ?: return promise.reject("ERR_MODULE_NOT_FOUND", "no module $moduleName", null)
    module.definitionData.call(functionName, args, promise)
  }

  fun addEventListener(listener: (moduleName: String, eventName: String, body: Map<String, Any?>?) -> Unit) {
    listeners += listener
  }

  private fun emit(module: Module, eventName: String, body: Map<String, Any?>?) {
    val definition = module.definitionData
    if (eventName in definition.events) listeners.forEach { it(definition.name, eventName, body) }
  }
}
