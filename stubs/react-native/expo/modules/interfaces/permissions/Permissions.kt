// Stand-in for Expo's permissions interface and the host's permissions manager. The manager
// answers from the platform's own permission state and prompts nobody: a permission is granted
// when the app holds it, and can be asked for again while the app's manifest requests it.
package expo.modules.interfaces.permissions

import android.content.Context
import android.content.pm.PackageManager
import expo.modules.kotlin.Promise

interface Permissions {
  fun getPermissions(vararg permissions: String): Map<String, Any?>

  companion object {
    fun askForPermissionsWithPermissionsManager(
      permissionsManager: Permissions?,
      promise: Promise,
      vararg permissions: String,
    ) {
      if (permissionsManager == null) {
        promise.reject("E_NO_PERMISSIONS", "Permissions module is null.", null)
      } else {
        promise.resolve(permissionsManager.getPermissions(*permissions))
      }
    }
  }
}

class PermissionsService(private val context: Context) : Permissions {
  override fun getPermissions(vararg permissions: String): Map<String, Any?> {
    val requested = context.packageManager
      .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
    val granted = permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    return mapOf("granted" to granted, "canAskAgain" to (granted || permissions.all { it in requested }))
  }
}
