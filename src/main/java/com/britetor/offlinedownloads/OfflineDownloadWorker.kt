/*
 * A WorkManager coroutine worker that downloads one scene for offline use and turns the outcome
 * into a WorkManager result. doWork takes the scene id from the input data and holds that scene's
 * mutex from SceneDownloadManager while downloadScene runs. downloadScene loads the saved job,
 * reuses the saved plan or gets one from downloadPlaylists, checks disk space, then downloads
 * segments while sending progress to SceneDownloadManager and the notification. Each exception
 * type maps to a failure reason passed to markFailed, or to a retry. getForegroundInfo builds its
 * notification from the same saved job.
 */
package com.britetor.offlinedownloads

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.britetor.offlinedownloads.DownloadNotifications.INSTANCE as DownloadNotifications
import com.britetor.offlinedownloads.SceneDownloadManager.INSTANCE as SceneDownloadManager
import errors.NetworkException
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.withLock
import storage.DownloadException
import storage.NoSpaceException
import storage.PlaylistException

class OfflineDownloadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing id fails outright, since a retry could not supply one.
        val sceneId = inputData.getString("sceneId") ?: return Result.failure()
        // Only one download of a scene runs at a time.
        val mutex = SceneDownloadManager.mutexFor(sceneId)
        mutex.withLock {
            // withLock is inline, so this return leaves doWork directly, and the lock is released
            // on the way out.
            return downloadScene(sceneId)
        }
    }

    private suspend fun downloadScene(sceneId: String): Result {
        val context = applicationContext
        val dir = OfflineMediaStore.sceneDir(context, sceneId)
        // With no saved job there is nothing to download, so the work ends as a success rather
        // than being retried.
        val job = OfflineMediaStore.readJob(dir) ?: return Result.success()
        if (job.paused || job.failure != null || OfflineMediaStore.isComplete(dir)) {
            return Result.success() // nothing to do (paused, failed or done)
        }

        // Run as foreground work. Best-effort: if the platform rejects it, the
        // download goes on as a normal background worker.
        try {
            setForeground(DownloadNotifications.createForegroundInfo(context, sceneId, job, 0))
        } catch (e: Exception) {
            Log.w("KClubOffline", "downloading without a foreground notification", e)
        }

        // The lambda lets the downloader read this worker's isStopped flag while it runs.
        val downloader = HlsDownloader(context, dir, job) { isStopped }
        // Holds the elapsedRealtime of the last notification update, so progress callbacks share a
        // single throttle.
        val throttle = AtomicLong(0L)
        return try {
            SceneDownloadManager.emitProgress(
                sceneId,
                job,
                0L,
                0L,
                null,
            )
            val plan = OfflineMediaStore.readPlan(dir) ?: downloader.downloadPlaylists()
            downloader.checkDiskSpace(plan)
            downloader.downloadSegments(plan) { bytes, total ->
                SceneDownloadManager.knownBytes[sceneId] = bytes
                SceneDownloadManager.emitProgress(sceneId, job, bytes, total, plan.storedQuality)
                // Update the notification at most once a second.
                val now = SystemClock.elapsedRealtime()
                val last = throttle.get()
                // compareAndSet lets only one caller claim a given one-second window, even if
                // callbacks overlap.
                if (now - last >= 1000L && throttle.compareAndSet(last, now)) {
                    // For example, 750 of 1000 bytes gives 75. When all bytes are done, 100 is
                    // clamped to 99, so only showResult reports completion. An unknown total of 0
                    // shows 0.
                    val pct = if (total > 0L) (bytes * 100 / total).toInt().coerceIn(0, 99) else 0
                    DownloadNotifications.showProgress(context, job, pct)
                }
            }
            // When isJobOwner is false, the scene is neither marked complete nor reported.
            if (!downloader.isJobOwner()) return Result.success()
            OfflineMediaStore.markComplete(dir)
            SceneDownloadManager.knownBytes.remove(sceneId)
            DownloadNotifications.showResult(context, job, job.texts.done, true)
            SceneDownloadManager.emitState(context, sceneId, null)
            Result.success()
        } catch (e: NoSpaceException) {
            SceneDownloadManager.markFailed(context, job, "no_space")
            Result.failure()
        } catch (e: PlaylistException) {
            Log.w("KClubOffline", "the server refused part of $sceneId", e)
            SceneDownloadManager.markFailed(context, job, "source")
            Result.failure()
        } catch (e: DownloadException) {
            Log.w("KClubOffline", "could not write $sceneId", e)
            SceneDownloadManager.markFailed(context, job, "storage")
            Result.failure()
        } catch (e: java.util.concurrent.CancellationException) {
            throw e // cancellation must propagate
        } catch (e: NetworkException) {
            // This path retries with no limit on attempts and records no failure.
            Result.retry()
        } catch (e: IOException) {
            // runAttemptCount starts at 0, so the sixth run (count 5) fails, after five retries.
            if (runAttemptCount + 1 >= 6) {
                SceneDownloadManager.markFailed(context, job, "network")
                Result.failure()
            } else {
                // A connection error is retried until the attempts run out.
                SceneDownloadManager.knownBytes.remove(sceneId)
                SceneDownloadManager.emitState(context, sceneId, "queued")
                Result.retry()
            }
        } catch (e: Exception) {
            Log.e("KClubOffline", "download of $sceneId failed", e)
            SceneDownloadManager.markFailed(context, job, "unknown")
            Result.failure()
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // A missing id becomes an empty string, and any error from readJob leaves job null.
        val sceneId = inputData.getString("sceneId").orEmpty()
        val job = runCatching { OfflineMediaStore.readJob(OfflineMediaStore.sceneDir(applicationContext, sceneId)) }.getOrNull()
        return DownloadNotifications.createForegroundInfo(applicationContext, sceneId, job, 0)
    }
}
