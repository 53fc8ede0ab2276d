/*
 * End-to-end tests of the OfflineDownloads module against the loopback HLS server. Downloads are
 * started through the host and worked off with runWork. They are checked through list() status
 * maps, emitted events, posted notifications and the content URIs that serve the stored files
 * decrypted. The tests cover variant choice, the Wi-Fi-only wait, pause and resume, quality
 * changes, removal and purge, failure names and retries, playlist rewriting, status precedence,
 * free space and permission queries, the API 26 floor, event routing to the newest module, and the
 * conversion of JavaScript objects.
 */
package com.britetor.offlinedownloads

import android.Manifest
import android.app.NotificationManager
import com.facebook.react.PackageList
import com.facebook.react.ReactHost
import com.britetor.gestureexclusion.ExclusionRect
import common.MediaAccess
import events.DownloadEventHub
import expo.modules.ExpoModulesPackage
import expo.modules.ExpoReactHostFactory
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

class OfflineDownloadsTest : AppTest() {
    private val master = url("/hls/master.m3u8")
    /**
     * Allows metered networks; without wifiOnly a job is Wi-Fi only, as
     * jsObjectsFillRecordsAndMissingKeysKeepDefaults checks.
     */
    private val mobile = mapOf("wifiOnly" to false)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun downloadStoresTheChosenVariantAndServesItDecrypted() {
        // 720.0 picks the 1280x720 variant; numbers arrive as doubles, as they do from JavaScript.
        call("download", "s1", master, 720.0, mapOf("wifiOnly" to false, "texts" to mapOf("done" to "Saved")))
        runWork()

        // distinct() drops the repeated progress events and leaves the sequence of states.
        assertEquals(listOf("queued", "downloading", "downloaded"), events.map { it["state"] }.distinct())
        val status = status("s1")
        // 6017 bytes is the 720p variant's two segments, 3000 + 3017; byte counts come back as
        // doubles, while quality and percentage come back as integers.
        assertEquals(listOf("downloaded", 100, 6017.0, 6017.0, 720, null, false),
            listOf("state", "progressPct", "bytesDone", "bytesTotal", "quality", "failure", "waitingForWifi").map { status[it] })
        val uri = call("playableUri", "s1") as String
        assertEquals("content://com.britetor.app.demo.offlinemedia/s1/master.m3u8", uri)
        // The stored master lists only the chosen variant, under the local name p1.m3u8.
        assertEquals("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720\np1.m3u8\n", String(read(uri)))
        // Local names are numbered in the order they are met: p1 is the variant playlist, f2 and
        // f3 are its segments, so f3.ts reads back as b.ts.
        assertArrayEquals(files["/hls/high/b.ts"], read("content://com.britetor.app.demo.offlinemedia/s1/f3.ts"))
        assertEquals("Saved", shadowOf(notifications.single()).contentText)

        // Downloading a completed scene again at the same quality only reports it as downloaded.
        events.clear()
        call("download", "s1", master, 720.0, mobile)
        runWork()
        assertTrue(events.all { it["state"] == "downloaded" })
    }

    @Test
    fun wifiOnlyDownloadWaitsForWifi() {
        // Empty options mean Wi-Fi only, so on mobile data both scenes stay queued and runWork
        // returns without them.
        call("download", "s1", master, 720.0, emptyMap<String, Any?>())
        call("download", "s2", master, 720.0, emptyMap<String, Any?>())
        runWork()
        assertEquals(listOf("queued", true), status("s1").let { listOf(it["state"], it["waitingForWifi"]) })
        // Repeating the call with wifiOnly false lets s2 download over mobile data.
        call("download", "s2", master, 720.0, mobile)
        runWork()
        assertEquals("downloaded", status("s2")["state"])
        // Only with wifi does runWork wait for s1's unmetered job as well.
        runWork(wifi = true)
        assertEquals("downloaded", status("s1")["state"])
    }

    @Test
    fun pauseDuringDownloadEndsPausedAndResumeFinishesIt() {
        // Holds the GET of the variant playlist, so the download is caught partway through.
        val hold = CountDownLatch(1).also { holds["/hls/high/index.m3u8"] = it }
        call("download", "s1", master, 720.0, mobile)
        // Returns as soon as the worker is blocked in that request.
        runWork { heldRequests.get() > 0 }
        assertNull(call("pause", "s1"))
        runWork()
        // Releasing the hold lets the stopped worker finish its request; the test then waits until
        // the scene's mutex is free, so the status it reads is final.
        hold.countDown()
        while (SceneDownloadManager.INSTANCE.mutexFor("s1").isLocked) Thread.sleep(10)
        val paused = status("s1")
        assertEquals(listOf("paused", null), listOf(paused["state"], paused["failure"]))
        // The job file stays, so a paused scene can be resumed.
        assertTrue(File(sceneDir("s1"), "job.json").isFile)

        // Resume needs a stored job, and s2 was never started.
        assertEquals(Rejected("no download to resume"), call("resume", "s2", false))
        call("resume", "s1", false)
        runWork()
        assertEquals("downloaded", status("s1")["state"])
        // Pausing a finished download leaves it downloaded.
        call("pause", "s1")
        assertEquals("downloaded", status("s1")["state"])
    }

    @Test
    fun anotherQualityStartsOver() {
        call("download", "s1", master, 720.0, mobile)
        runWork()
        // 360.0 replaces the 720p download: the total becomes 1000 + 1017 = 2017 bytes, and f2.ts
        // now holds the low variant's a.ts.
        call("download", "s1", master, 360.0, mobile)
        runWork()
        assertEquals(listOf("downloaded", 360, 2017.0), status("s1").let { listOf(it["state"], it["quality"], it["bytesTotal"]) })
        assertArrayEquals(files["/hls/low/a.ts"], read("content://com.britetor.app.demo.offlinemedia/s1/f2.ts"))
    }

    @Test
    fun removeDeletesOneSceneAndRemoveAllPurgesMediaAccess() {
        call("download", "s1", master, 720.0, mobile)
        call("download", "s2", master, 360.0, mobile)
        runWork()
        // One result notice for each scene.
        assertEquals(2, notifications.size)
        call("remove", "s1")
        assertEquals(listOf("s2"), (call("list") as List<*>).map { (it as Map<*, *>)["sceneId"] })
        assertFalse(sceneDir("s1").exists())
        assertEquals(1, notifications.size)

        // removeAll also purges MediaAccess, so no stored file can be decrypted afterwards.
        call("removeAll")
        assertEquals(emptyList<Any>(), call("list"))
        assertFalse(MediaAccess.isAvailable(app))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun failuresAreNamedByTheirCause() {
        // A master playlist that answers 404 is named a "source" failure.
        call("download", "gone", url("/gone/master.m3u8"), 720.0, mobile)
        runWork()
        assertEquals(listOf("failed", "source"), status("gone").let { listOf(it["state"], it["failure"]) })

        // Reports the app's storage as 100 blocks with 10 free, which the download treats as too
        // little space.
        ShadowStatFs.registerStats(app.noBackupFilesDir, 100, 10, 10)
        call("download", "full", master, 720.0, mapOf("wifiOnly" to false, "texts" to mapOf("noSpace" to "Full")))
        runWork()
        assertEquals(listOf("failed", "no_space"), status("full").let { listOf(it["state"], it["failure"]) })
        // The noSpace text appears on the last notification.
        assertEquals("Full", notifications.map { shadowOf(it).contentText }.last())
    }

    @Test
    fun serverErrorsAreRetriedUntilTheSixthAttemptFails() {
        // Answering 500 for the master playlist makes every attempt fail.
        status["/hls/master.m3u8"] = 500
        call("download", "s1", master, 720.0, mobile)
        runWork()
        // One queued event for the first attempt and one for each of five retries, so six attempts
        // end in a "network" failure.
        assertEquals(1 + 5, events.count { it["state"] == "queued" })
        assertEquals(listOf("failed", "network"), status("s1").let { listOf(it["state"], it["failure"]) })
    }

    @Test
    fun playlistsAreStoredOnceUnderLocalNames() {
        // A playlist with an init map, a segment and a nested playlist; the nested playlist lists
        // itself and reaches the same segment by another path.
        files["/nest/index.m3u8"] = "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:4,\nseg.ts\n#EXTINF:4,\nmore.m3u8\n".toByteArray()
        files["/nest/more.m3u8"] = "#EXTM3U\n#EXTINF:4,\nmore.m3u8\n#EXTINF:4,\n../nest/./seg.ts\n".toByteArray()
        files["/nest/init.mp4"] = ByteArray(5)
        files["/nest/seg.ts"] = ByteArray(7)
        call("download", "n1", url("/nest/index.m3u8"), 720.0, mobile)
        runWork()
        val base = "content://com.britetor.app.demo.offlinemedia/n1/"
        // URIs in every playlist are rewritten to local names, and the start playlist is stored as
        // master.m3u8.
        assertEquals("#EXTM3U\n#EXT-X-MAP:URI=\"f1.mp4\"\n#EXTINF:4,\nf2.ts\n#EXTINF:4,\np3.m3u8\n", String(read(base + "master.m3u8")))
        assertEquals("#EXTM3U\n#EXTINF:4,\np3.m3u8\n#EXTINF:4,\nf2.ts\n", String(read(base + "p3.m3u8")))
        // 12 bytes = init 5 + segment 7, with each file counted once.
        assertEquals(12.0, status("n1")["bytesTotal"])
    }

    @Test
    fun statusFollowsItsPrecedenceAndCapsProgressUntilComplete() {
        val dir = sceneDir("s1").apply { mkdirs() }
        // Writes a job with the given pause and failure, then builds the status with an optional
        // override state.
        fun status(paused: Boolean, failure: String?, override: String?): Map<*, *> {
            OfflineMediaStore.writeJob(dir, OfflineMediaStore.Job("s1", "j", master, 720, false, paused, failure, null,
                NotificationTexts().toTexts()))
            return SceneDownloadManager.INSTANCE.buildStatus(app, "s1", override)
        }
        // With no override and no completion, an unpaused job without a failure reads as paused.
        assertEquals("paused", status(false, null, null)["state"])
        assertEquals("queued", status(false, null, "queued")["state"])
        // A stored pause beats the override, and a stored failure beats both.
        assertEquals("paused", status(true, null, "queued")["state"])
        assertEquals("failed", status(true, "network", "queued")["state"])
        OfflineMediaStore.writePlan(dir, OfflineMediaStore.Plan(listOf(OfflineMediaStore.PlannedFile(master, "f1.ts", 100)), 720))
        // 20 header bytes plus 100 data bytes: every planned byte is present, yet progress stays
        // at 99 until markComplete.
        File(dir, "f1.ts").writeBytes(ByteArray(20 + 100))
        assertEquals(99, status(false, null, "downloading")["progressPct"])
        OfflineMediaStore.markComplete(dir)
        // Once the scene is marked complete, downloaded at 100 wins over pause, failure and
        // override.
        assertEquals(listOf("downloaded", 100), status(true, "network", "queued").let { listOf(it["state"], it["progressPct"]) })
    }

    @Test
    fun freeSpaceAndNotificationPermission() {
        // Free space comes back as a double that matches availableBytes.
        assertEquals(SceneDownloadManager.INSTANCE.availableBytes(app).toDouble(), call("freeSpaceBytes"))
        assertEquals(mapOf("granted" to true, "canAskAgain" to true), call("requestNotificationPermission"))
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(mapOf("granted" to false, "canAskAgain" to true), call("requestNotificationPermission"))
        // Below API 33 the permission counts as granted even while it is denied.
        setSdk(32)
        assertEquals(mapOf("granted" to true, "canAskAgain" to true), call("requestNotificationPermission"))
    }

    @Test
    fun belowApi26DownloadsAreRejected() {
        call("download", "s1", master, 720.0, mobile)
        runWork()
        // After a download at API 35, dropping to 25 makes isSupported false and rejects download,
        // pause and resume with one message, while playableUri answers null instead of rejecting.
        setSdk(25)
        assertEquals(false, call("isSupported"))
        val rejected = Rejected("downloads need Android 8 or newer")
        assertEquals(rejected, call("download", "s2", master, 720.0, mobile))
        assertEquals(rejected, call("pause", "s1"))
        assertEquals(rejected, call("resume", "s1", false))
        assertNull(call("playableUri", "s1"))
    }

    @Test
    fun eventsReachTheNewestModuleUntilItIsDestroyed() {
        // A second host built from the app's package list starts a newer module, which takes over
        // the event listener.
        val newer = ExpoReactHostFactory.getDefaultReactHost(app, PackageList(app).packages)
        val newerEvents = mutableListOf<Map<String, Any?>?>()
        newer.addEventListener { _, _, body -> newerEvents += body }
        newer.start()
        call("download", "s1", master, 720.0, mobile)
        // With the first host destroyed, none of the download's events reach the old listener, and
        // the newer one sees the download finish.
        app.reactHost.destroy()
        runWork()
        assertTrue(events.isEmpty())
        assertEquals("downloaded", newerEvents.last()!!["state"])
        newer.destroy()
        // Destroying the newest module clears the hub's listener.
        assertNull(DownloadEventHub.listener)
    }

    @Test
    fun jsObjectsFillRecordsAndMissingKeysKeepDefaults() {
        // Keys missing from the options keep their defaults: wifiOnly is true, and every text
        // other than done falls back to "Downloads" or an empty string.
        call("download", "s1", master, 720.0, mapOf("openUrl" to "app://scene/s1", "texts" to mapOf("done" to "Saved")))
        val job = OfflineMediaStore.readJob(sceneDir("s1"))!!
        assertEquals(listOf(true, "app://scene/s1"), listOf(job.wifiOnly, job.openUrl))
        assertEquals(OfflineMediaStore.Texts("Downloads", "", "Saved", "", ""), job.texts)

        // A separate host with only RectModule checks that a JavaScript object fills an
        // ExclusionRect, with the missing y and height set to 0.
        val host = ReactHost(app, listOf(ExpoModulesPackage(listOf(RectModule::class.java)))).apply { start() }
        assertEquals(listOf(1.0, 0.0, 3.0, 0.0), callOn(host, "Rect", "rect", mapOf("x" to 1.0, "width" to 3.0)))
    }

    /**
     * A module that returns an ExclusionRect's fields in the order x, y, width, height.
     */
    class RectModule : Module() {
        override fun definition() = ModuleDefinition {
            Name("Rect")
            Function("rect") { rect: ExclusionRect -> listOf(rect.x, rect.y, rect.width, rect.height) }
        }
    }
}
