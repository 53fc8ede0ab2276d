/*
 * Exposes scene download controls to JavaScript as an Expo module and forwards each call to
 * SceneDownloadManager with the application context. While an instance is alive, maps handed to
 * DownloadEventHub's listener are sent to JavaScript as onDownloadChange events. Only download,
 * pause and resume first reject devices below Android 8.
 */
package com.britetor.offlinedownloads

import android.content.Context
import android.os.Build

import com.britetor.offlinedownloads.SceneDownloadManager.INSTANCE as SceneDownloadManager

import events.DownloadEventHub

import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class OfflineDownloadsModule : Module() {

    /**
     * Kept in a field so OnDestroy can compare this exact lambda instance by identity.
     */
    private val downloadChangeListener: (Map<String, Any?>) -> Unit =
        { body -> sendEvent("onDownloadChange", body) }

    /**
     * Fails the call with ReactContextLost instead of passing on a null context once React is
     * gone.
     */
    private fun resolveAppContext(): Context =
        appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()

    /**
     * Throwing here stops the call before SceneDownloadManager is touched.
     */
    private fun requireAndroid8() {
        if (!SceneDownloadManager.isApi26OrLater()) {
            throw UnsupportedOperationException("downloads need Android 8 or newer")
        }
    }

    override fun definition() = ModuleDefinition {
        Name("OfflineDownloads")
        Events("onDownloadChange")

        OnCreate {
            // A newer module instance overwrites this, so only the latest instance relays events.
            DownloadEventHub.listener = downloadChangeListener
        }
        OnDestroy {
            // Only detach if no newer module instance has replaced the listener.
            if (DownloadEventHub.listener === downloadChangeListener) {
                DownloadEventHub.listener = null
            }
        }

        Function("isSupported") {
            SceneDownloadManager.isApi26OrLater()
        }

        AsyncFunction("download") { sceneId: String, masterUrl: String, quality: Int, options: DownloadOptions ->
            requireAndroid8()
            SceneDownloadManager.createDownload(
                resolveAppContext(),
                sceneId,
                masterUrl,
                quality,
                options.wifiOnly,
                options.openUrl,
                options.texts.toTexts(),
            )
        }

        AsyncFunction("pause") { sceneId: String ->
            requireAndroid8()
            // Pausing is done by cancelling the download, and resume starts it again.
            SceneDownloadManager.cancelDownload(resolveAppContext(), sceneId)
        }

        AsyncFunction("resume") { sceneId: String, wifiOnly: Boolean ->
            requireAndroid8()
            // The Wi-Fi restriction is given again on resume rather than read from the original
            // download options.
            SceneDownloadManager.resume(resolveAppContext(), sceneId, wifiOnly)
        }

        AsyncFunction("remove") { sceneId: String ->
            SceneDownloadManager.deleteDownload(resolveAppContext(), sceneId)
        }

        AsyncFunction("removeAll") {
            SceneDownloadManager.deleteAll(resolveAppContext())
        }

        AsyncFunction("list") {
            SceneDownloadManager.listDownloads(resolveAppContext())
        }

        Function("playableUri") { sceneId: String ->
            SceneDownloadManager.getLocalMasterUrl(resolveAppContext(), sceneId)
        }

        AsyncFunction("freeSpaceBytes") {
            // Converted to Double because JavaScript numbers are doubles, and values above 2^53
            // lose precision.
            SceneDownloadManager.availableBytes(resolveAppContext()).toDouble()
        }

        // Takes the promise directly so the permissions manager can resolve it after the user
        // answers.
        AsyncFunction("requestNotificationPermission") { promise: Promise ->
            // Before Android 13 posting notifications needs no runtime permission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                promise.resolve(mapOf("granted" to true, "canAskAgain" to true))
            } else {
                Permissions.askForPermissionsWithPermissionsManager(
                    appContext.permissions,
                    promise,
                    "android.permission.POST_NOTIFICATIONS",
                )
            }
        }
    }
}
