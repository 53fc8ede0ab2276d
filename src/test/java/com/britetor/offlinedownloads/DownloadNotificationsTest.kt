/*
 * Checks the download notifications directly. Progress and result notices share the
 * kclub_offline_downloads channel and replace each other, so a scene has one notification. Tapping
 * a result opens the job's openUrl, or MainActivity when it has none, and cancelNotifications
 * clears the scene's notice. From API 33, nothing is posted without POST_NOTIFICATIONS.
 */
package com.britetor.offlinedownloads

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import com.britetor.app.demo.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DownloadNotificationsTest : AppTest() {
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * A job for scene s1 with its texts filled in; the first text becomes the channel's name, as
     * the test checks.
     */
    private val job = OfflineMediaStore.Job("s1", "j", "http://127.0.0.1/m.m3u8", 720, true, false, null, "app://scene/s1",
        OfflineMediaStore.Texts("Offline", "Loading", "Saved", "Failed", "Full"))

    @Test
    fun progressAndResultShareOneChannelAndOpenTheScene() {
        DownloadNotifications.INSTANCE.showProgress(app, job, 0)
        val progress = shadowOf(manager).allNotifications.single()
        assertEquals("Offline", manager.getNotificationChannel("kclub_offline_downloads").name)
        assertEquals("kclub_offline_downloads", progress.channelId)
        assertTrue(progress.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // At 0 progress the notice is ongoing and indeterminate.
        assertTrue(shadowOf(progress).isIndeterminate)

        DownloadNotifications.INSTANCE.showResult(app, job, "Failed", false)
        val result = shadowOf(manager).allNotifications.single()
        assertEquals("Failed", shadowOf(result).contentText)
        assertEquals(Uri.parse("app://scene/s1"), shadowOf(result.contentIntent).savedIntent.data)
        // With openUrl null, tapping the notice launches MainActivity instead.
        DownloadNotifications.INSTANCE.showResult(app, job.copy(openUrl = null), "Saved", true)
        assertEquals(MainActivity::class.java.name, shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent.component!!.className)

        DownloadNotifications.INSTANCE.cancelNotifications(app, "s1")
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    @Test
    fun nothingIsPostedWithoutThePermissionFromApi33() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        DownloadNotifications.INSTANCE.showProgress(app, job, 40)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        // At API 32 the runtime permission does not apply, so the notice is posted although the
        // permission is still denied.
        setSdk(32)
        DownloadNotifications.INSTANCE.showProgress(app, job, 40)
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }
}
