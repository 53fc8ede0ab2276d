package com.britetor.app.demo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import expo.modules.kotlin.Promise
import java.io.File
import java.io.FileInputStream
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs

/**
 * The app's start under Robolectric, its Android host. MainApplication comes from the manifest,
 * WorkManager is initialised as its startup provider does at process start, and MainActivity is
 * launched with its launcher intent. The network is mobile data, or Wi-Fi with -Dwifi=true.
 *
 * Then the example plays the JavaScript side: each line of the file that -Dcalls names is a JSON
 * array of a function name and its arguments; it calls OfflineDownloads through the host and
 * prints each answer and each onDownloadChange event as one JSON line. ["open", uri] plays the
 * video player: it opens a content URI and prints its size and, for a playlist, its text, or the
 * error that the open gave; the calls go on.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    private val app = RuntimeEnvironment.getApplication() as MainApplication

    @Test
    fun start() {
        showDevice(app, System.getProperty("wifi") == "true")
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        app.reactHost.addEventListener { _, name, body -> println(JSONObject(mapOf("event" to name, "body" to body))) }
        for (line in File(System.getProperty("calls", "example/calls.jsonl")).readLines().filter { it.isNotBlank() }) {
            val call = JSONArray(line)
            val name = call.getString(0)
            val args = (1 until call.length()).map { toJs(call.get(it)) }
            if (name == "open") open(args[0] as String) else app.reactHost.callFunction("OfflineDownloads", name, args, answer(name))
            letAppWork(app)
        }
    }

    private fun answer(name: String) = object : Promise {
        override fun resolve(value: Any?) = println(JSONObject(mapOf("call" to name, "result" to value)))

        override fun reject(code: String, message: String?, cause: Throwable?) =
            println(JSONObject(mapOf("call" to name, "error" to message)))
    }

    private fun open(uri: String) = try {
        val type = app.contentResolver.getType(Uri.parse(uri))
        val bytes = app.contentResolver.openFileDescriptor(Uri.parse(uri), "r")!!.use { FileInputStream(it.fileDescriptor).readBytes() }
        val text = if (type == "application/vnd.apple.mpegurl") String(bytes) else null
        println(JSONObject(mapOf("open" to uri, "type" to type, "size" to bytes.size, "text" to text)))
    } catch (e: Exception) {
        println(JSONObject(mapOf("open" to uri, "error" to e.message)))
    }

    private fun toJs(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is Number -> value.toDouble()
        is JSONObject -> value.keys().asSequence().associateWith { toJs(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toJs(value.get(it)) }
        else -> value
    }

    companion object {
        private const val TAG = "kclub-offline-download"

        private fun connectivity(context: Context) = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        /**
         * Shows the app the device's connected network, mobile data (metered) or Wi-Fi, and the
         * free space of this machine's disk.
         */
        fun showDevice(context: Context, wifi: Boolean) {
            val connectivity = shadowOf(connectivity(context))
            val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
            connectivity.setNetworkCallbacksEnabled(true)
            announceNetwork(context)
            val dir = context.noBackupFilesDir
            ShadowStatFs.registerStats(dir, (dir.totalSpace / 4096).toInt(), (dir.freeSpace / 4096).toInt(), (dir.usableSpace / 4096).toInt())
        }

        /** Tells the network callbacks of the active network, as the platform does when they register. */
        private fun announceNetwork(context: Context) {
            val manager = connectivity(context)
            val wifi = manager.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
            val capabilities = NetworkCapabilities.Builder()
                .addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
            for (capability in listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
                NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED, NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED,
                NetworkCapabilities.NET_CAPABILITY_FOREGROUND, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
                + if (wifi) listOf(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) else emptyList()) {
                capabilities.addCapability(capability)
            }
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities.build())
            shadowOf(manager).networkCallbacks.forEach { it.onBlockedStatusChanged(manager.activeNetwork!!, false) }
        }

        /**
         * Lets the app work, the main looper and WorkManager, until no download runs and no queued
         * one can start, for at most nine minutes: six attempts with their back-off. The looper's
         * clock moves with the real clock that WorkManager plans retries by, so a retry runs when
         * its back-off ends, as on a device.
         */
        private fun letAppWork(context: Context) {
            var last = System.nanoTime()
            val deadline = last + Duration.ofMinutes(9).toNanos()
            val metered = connectivity(context).isActiveNetworkMetered
            val looper = shadowOf(Looper.getMainLooper())
            while (last < deadline) {
                looper.idle()
                announceNetwork(context)
                looper.idle()
                val pending = WorkManager.getInstance(context).getWorkInfosByTag(TAG).get().filter { !it.state.isFinished }
                val startable = pending.filter { !(metered && it.constraints.requiredNetworkType == NetworkType.UNMETERED) }
                if (startable.isEmpty()) return
                Thread.sleep(20)
                val now = System.nanoTime()
                looper.idleFor(Duration.ofNanos(now - last))
                last = now
            }
        }
    }
}
