/*
 * Base class for the offline-download tests. Before each test it starts a loopback HTTP server
 * that serves in-memory files, loads a two-variant HLS stream under /hls, and reports a metered
 * mobile network and the disk's free space. It then sets up WorkManager's test instance, grants
 * notification permission, launches MainActivity and records every event body from the React host.
 * Tests call module functions through call(), which turns both answers and rejections into return
 * values, and drive background work with runWork(). After each test, held requests are released,
 * the server is closed, SDK_INT is restored and the work database is closed.
 */
package com.britetor.offlinedownloads

import android.Manifest
import android.net.Uri
import android.os.Build
import android.os.Looper
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.britetor.app.demo.AppStart
import com.britetor.app.demo.MainActivity
import com.britetor.app.demo.MainApplication
import com.facebook.react.ReactHost
import expo.modules.kotlin.Promise
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The app as the tests drive it: started from its manifest with WorkManager's test instance, an HLS
 * set served from 127.0.0.1, and the JavaScript side's calls and events through the host.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * Every event body the host delivers, in arrival order; tests clear it to look only at a later
     * phase.
     */
    val events = CopyOnWriteArrayList<Map<String, Any?>>()

    /** Served files by path; a status for a path overrides them; a hold stops a path's GETs until released. */
    val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * Overrides the answer code for a path; any code other than 200 is sent with an empty body, so
     * 500 on the master playlist makes every fetch of it fail.
     */
    val status = ConcurrentHashMap<String, Int>()
    /**
     * A GET for a held path counts itself in heldRequests and then waits on the latch until a test
     * counts it down or stopServer releases it.
     */
    val holds = ConcurrentHashMap<String, CountDownLatch>()
    val heldRequests = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port; the socket is bound to loopback only, with a
     * backlog of 50.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @Before
    fun startApp() {
        // Accepts until the socket is closed, when accept throws and the loop ends; each
        // connection is served on its own daemon thread, so a held GET does not block other
        // requests.
        thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
        serveStream("/hls")
        // Mobile data by default, which is metered; the same helper also registers the disk's free
        // space for StatFs.
        AppStart.showDevice(app, wifi = false)
        // PRESERVE_EXECUTORS keeps WorkManager's own executors, so workers run on background
        // threads while runWork releases constraints and delays through the test driver.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        app.reactHost.addEventListener { _, _, body -> events += body!! }
    }

    @After
    fun stopServer() {
        // Held requests are released first, so server threads waiting on a latch can end before
        // the socket closes.
        holds.values.forEach { it.countDown() }
        server.close()
        setSdk(35)
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    fun setSdk(level: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)

    fun sceneDir(sceneId: String): File = OfflineMediaStore.sceneDir(app, sceneId)

    /** One HTTP/1.1 exchange: a GET or HEAD answered with the file's length, then the connection closes. */
    private fun serve(socket: Socket) {
        val reader = socket.getInputStream().bufferedReader()
        // Takes the method and path from the request line, for example "GET /hls/master.m3u8
        // HTTP/1.1"; the header lines after it are read and ignored up to the blank line.
        val (method, path) = reader.readLine().split(" ")
        while (!reader.readLine().isNullOrEmpty()) continue
        val body = files[path]
        // An entry in status wins; otherwise a missing file gets 404 and a present one gets 200.
        val code = status[path] ?: if (body == null) 404 else 200
        // Only GETs are held; a HEAD is answered at once.
        if (method == "GET") holds[path]?.let { heldRequests.incrementAndGet(); it.await() }
        // A non-200 answer declares a length of 0 and sends no body.
        val length = if (code == 200) body!!.size else 0
        socket.getOutputStream().write("HTTP/1.1 $code -\r\nContent-Length: $length\r\nConnection: close\r\n\r\n".toByteArray())
        if (code == 200 && method == "GET") socket.getOutputStream().write(body)
    }

    fun url(path: String) = "http://127.0.0.1:${server.localPort}$path"

    /** A master playlist with a 360p and a 720p variant, each of two segments. */
    fun serveStream(dir: String) {
        // The variant lines are relative to the master, so they resolve to $dir/low/index.m3u8 and
        // $dir/high/index.m3u8.
        files["$dir/master.m3u8"] = ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720\nhigh/index.m3u8\n").toByteArray()
        // a.ts has size bytes and b.ts has size + 17 bytes, so the 720p variant totals 3000 + 3017
        // = 6017 bytes and the 360p variant 1000 + 1017 = 2017.
        for ((variant, size) in listOf("low" to 1000, "high" to 3000)) {
            files["$dir/$variant/index.m3u8"] = "#EXTM3U\n#EXTINF:4,\na.ts\n#EXTINF:4,\nb.ts\n#EXT-X-ENDLIST\n".toByteArray()
            // Each segment of each variant has its own byte pattern, so a stored file that is read
            // back can be matched to its source.
            files["$dir/$variant/a.ts"] = ByteArray(size) { (it * 7 + size).toByte() }
            files["$dir/$variant/b.ts"] = ByteArray(size + 17) { (it * 13).toByte() }
        }
    }

    /** Calls an OfflineDownloads function as the JavaScript side does; a rejection comes back as [Rejected]. */
    fun call(function: String, vararg args: Any?) = callOn(app.reactHost, "OfflineDownloads", function, *args)

    fun callOn(host: ReactHost, module: String, function: String, vararg args: Any?): Any? {
        // This relies on the host answering before callFunction returns; a later answer would
        // leave the result null.
        var answer: Any? = null
        host.callFunction(module, function, args.toList(), object : Promise {
            override fun resolve(value: Any?) { answer = value }
            override fun reject(code: String, message: String?, cause: Throwable?) { answer = Rejected(message) }
        })
        return answer
    }

    /**
     * Keeps only the rejection message, so tests can compare a rejection with assertEquals.
     */
    data class Rejected(val message: String?)

    /**
     * Picks the scene's entry from list(); single() throws if the scene is missing or listed more
     * than once.
     */
    @Suppress("UNCHECKED_CAST")
    fun status(sceneId: String) = (call("list") as List<Map<String, Any?>>).single { it["sceneId"] == sceneId }

    /**
     * Reads a content URI in full through the app's content provider.
     */
    fun read(uri: String): ByteArray =
        app.contentResolver.openFileDescriptor(Uri.parse(uri), "r")!!.use { FileInputStream(it.fileDescriptor).readBytes() }

    /**
     * Lets the app work on a connected mobile network (Wi-Fi with [wifi]) until no download runs
     * and no queued one can start, or [until] holds; retries wait out their back-off on the
     * device's clock.
     */
    fun runWork(wifi: Boolean = false, until: () -> Boolean = { false }) {
        // Not null, because startApp set up the test WorkManager.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val looper = shadowOf(Looper.getMainLooper())
        // Gives up after 30 real seconds and fails the test.
        val deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos()
        while (System.nanoTime() < deadline) {
            looper.idle()
            // Only work tagged "kclub-offline-download" counts; unfinished Wi-Fi-only work is
            // ignored unless wifi is set, so it can stay queued without keeping this loop running.
            val pending = WorkManager.getInstance(app).getWorkInfosByTag("kclub-offline-download").get()
                .filter { !it.state.isFinished && (wifi || it.constraints.requiredNetworkType != NetworkType.UNMETERED) }
            if (pending.isEmpty() || until()) return
            // Every enqueued job has its constraints marked as met through the test driver, so it
            // can run.
            pending.filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            val next = pending.filter { it.state == WorkInfo.State.ENQUEUED }.minOfOrNull { it.nextScheduleTimeMillis }
            // When nothing is running and the earliest enqueued job is due later, as a retry in
            // back-off is, the main looper's clock moves ahead by that gap. For example, a job due
            // in 30 s moves the clock by 30 s, so the retry can run without a real wait.
            if (pending.none { it.state == WorkInfo.State.RUNNING } && next != null && next > System.currentTimeMillis()) {
                looper.idleFor(Duration.ofMillis(next - System.currentTimeMillis()))
            }
            // A short real pause lets the worker threads make progress before the next check.
            Thread.sleep(10)
        }
        fail("the downloads did not settle")
    }
}
