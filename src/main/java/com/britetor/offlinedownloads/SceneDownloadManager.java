/*
 * Runs offline scene downloads. Each scene has a job record stored through OfflineMediaStore, a
 * single unique WorkManager request, and status maps sent through DownloadEventHub. Every method
 * that reads, changes and rewrites the job record, or deletes scene files, does so while holding
 * fileLock, so two such updates cannot interleave. createDownload and resume write the job first,
 * then enqueue work, then emit a "queued" state. cancelDownload, markFailed and the delete methods
 * update or remove files, cancel work and clear notifications. knownBytes holds byte counts that
 * workers report, and buildStatus prefers them when they exceed what is on disk.
 */
package com.britetor.offlinedownloads;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.os.storage.StorageManager;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import common.MediaAccess;

import events.DownloadEventHub;

import storage.DownloadException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

public final class SceneDownloadManager {
    public static final SceneDownloadManager INSTANCE = new SceneDownloadManager();
    /**
     * Holds one coroutine Mutex per scene id, handed out by mutexFor. Entries are never removed
     * here.
     */
    private static final ConcurrentHashMap<String, Mutex> sceneMutexes = new ConcurrentHashMap<>();
    /**
     * A single monitor shared by all job-file reads, writes and directory deletions in this class.
     */
    private static final Object fileLock = new Object();
    /**
     * Holds the latest reported bytes per scene. Entries are dropped on failure, cancel and delete
     * so a stale count cannot inflate the next status.
     */
    private static final ConcurrentHashMap<String, Long> knownBytes = new ConcurrentHashMap<>();

    private SceneDownloadManager() {
    }

    private final void enqueueWork(Context context, String sceneId, boolean wifiOnly, ExistingWorkPolicy existingWorkPolicy) {
        // Wi-Fi-only downloads require an unmetered network, and all others accept any connection.
        // Retries back off exponentially from 15 seconds. The tag is what deleteAll uses to cancel
        // every download at once.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(wifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(OfflineDownloadWorker.class).setConstraints(constraints).setInputData(new Data.Builder().putString("sceneId", sceneId).build()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15L, TimeUnit.SECONDS).addTag("kclub-offline-download").build();
        // The unique name is per scene, so the policy decides whether an existing request for that
        // scene is kept or replaced.
        WorkManager.getInstance(context).enqueueUniqueWork(workName(sceneId), existingWorkPolicy, request);
    }

    private final WorkInfo.State getWorkState(Context context, String sceneId) {
        WorkInfo next;
        try {
            // Blocks the calling thread for up to 5 seconds while waiting for WorkManager.
            List<WorkInfo> workInfos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(workName(sceneId)).get(5L, TimeUnit.SECONDS);
            Iterator<WorkInfo> it = workInfos.iterator();
            while (true) {
                if (!it.hasNext()) {
                    next = null;
                    break;
                }
                next = it.next();
                // The result is the state of the first work info that has not finished. It is null
                // when all have finished, when there are none, or when anything throws, including
                // a timeout.
                if (!next.getState().isFinished()) {
                    break;
                }
            }
            if (next != null) {
                return next.getState();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private final int progressPercent(long bytesDone, long bytesTotal) {
        // For example, 50 done of 200 gives 25. Equal values give 100, which is clamped to 99, so
        // 100 is reported only by buildStatus for a complete download. A total of 0 or less gives
        // 0.
        return bytesTotal <= 0 ? 0 : RangesKt.coerceIn((int) ((bytesDone * 100) / bytesTotal), 0, 99);
    }

    private final String workName(String sceneId) {
        return "kclub-offline-download:" + sceneId;
    }

    public final void emitProgress(String sceneId, OfflineMediaStore.Job job, long bytesDone, long bytesTotal, Integer quality) {
        Intrinsics.checkNotNullParameter(sceneId, "sceneId");
        Intrinsics.checkNotNullParameter(job, "job");
        // Reports live progress without reading disk. The quality falls back to the job's own when
        // none is given. Byte counts are sent as Double values.
        DownloadEventHub.INSTANCE.emit(MapsKt.mapOf(new Pair[]{TuplesKt.to("sceneId", sceneId), TuplesKt.to("state", "downloading"), TuplesKt.to("progressPct", Integer.valueOf(progressPercent(bytesDone, bytesTotal))), TuplesKt.to("bytesDone", Double.valueOf((double) bytesDone)), TuplesKt.to("bytesTotal", Double.valueOf((double) bytesTotal)), TuplesKt.to("quality", Integer.valueOf(quality != null ? quality.intValue() : job.getQuality())), TuplesKt.to("failure", null), TuplesKt.to("waitingForWifi", Boolean.FALSE)}));
    }

    public final void emitState(Context context, String sceneId, String stateOverride) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sceneId, "sceneId");
        Map buildStatus = buildStatus(context, sceneId, stateOverride);
        // Nothing is emitted for a scene without a readable job.
        if (buildStatus != null) {
            DownloadEventHub.INSTANCE.emit(buildStatus);
        }
    }

    public final void markFailed(Context context, OfflineMediaStore.Job job, String reason) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(job, "job");
        Intrinsics.checkNotNullParameter(reason, "reason");
        File sceneDir = OfflineMediaStore.INSTANCE.sceneDir(context, job.getSceneId());
        synchronized (fileLock) {
            OfflineMediaStore.Job readJob = OfflineMediaStore.INSTANCE.readJob(sceneDir);
            // The failure is written only if the stored job is still the same job. If the job was
            // replaced by a new download, a late failure from the old worker leaves the new record
            // alone.
            if (readJob == null || !Intrinsics.areEqual(readJob.getJobId(), job.getJobId())) {
                return;
            }
            OfflineMediaStore.INSTANCE.writeJob(sceneDir, readJob.copy(readJob.getSceneId(), readJob.getJobId(), readJob.getMasterUrl(), readJob.getQuality(), readJob.getWifiOnly(), readJob.getPaused(), reason, readJob.getOpenUrl(), readJob.getTexts()));
        }
        // Clearing the count lets the next status use only the bytes on disk.
        knownBytes.remove(job.getSceneId());
        OfflineMediaStore.Texts texts = job.getTexts();
        // A reason of "no_space" shows the no-space text, and any other reason shows the generic
        // failure text.
        DownloadNotifications.INSTANCE.showResult(context, job, Intrinsics.areEqual(reason, "no_space") ? texts.getNoSpace() : texts.getFailed(), false);
        emitState(context, job.getSceneId(), null);
    }

    public final long availableBytes(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File noBackupFilesDir = context.getNoBackupFilesDir();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                StorageManager storageManager = context.getSystemService(StorageManager.class);
                if (storageManager != null) {
                    // On API 26 and later this asks for allocatable bytes on the volume holding
                    // the no-backup directory. It falls back to StatFs free bytes when there is no
                    // StorageManager or the call throws.
                    return storageManager.getAllocatableBytes(storageManager.getUuidForPath(noBackupFilesDir));
                }
            } catch (Exception e) {
            }
        }
        return new StatFs(noBackupFilesDir.getPath()).getAvailableBytes();
    }

    public final ConcurrentHashMap<String, Long> getKnownBytes() {
        // Returns the live shared map, so callers' writes change what buildStatus reads.
        return knownBytes;
    }

    public final boolean isApi26OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public final List listDownloads(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Scenes without a readable job produce no status and are skipped.
        Iterable<String> sceneIds = OfflineMediaStore.INSTANCE.listSceneIds(context);
        ArrayList statuses = new ArrayList();
        Iterator<String> it = sceneIds.iterator();
        while (it.hasNext()) {
            Map buildStatus = buildStatus(context, it.next(), null);
            if (buildStatus != null) {
                statuses.add(buildStatus);
            }
        }
        return statuses;
    }

    public final Mutex mutexFor(String sceneId) {
        Intrinsics.checkNotNullParameter(sceneId, "sceneId");
        Mutex mutex = sceneMutexes.get(sceneId);
        if (mutex == null) {
            Mutex newMutex = MutexKt.Mutex(false);
            // If two callers race, putIfAbsent returns the winner's mutex and the loser's new one
            // is dropped. Each scene id therefore maps to exactly one Mutex.
            mutex = sceneMutexes.putIfAbsent(sceneId, newMutex);
            if (mutex == null) {
                mutex = newMutex;
            }
        }
        return mutex;
    }

    public final void cancelDownload(Context context, String sceneId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sceneId, "sceneId");
        File sceneDir = OfflineMediaStore.INSTANCE.sceneDir(context, sceneId);
        synchronized (fileLock) {
            OfflineMediaStore.Job readJob = OfflineMediaStore.INSTANCE.readJob(sceneDir);
            if (readJob == null) {
                // With no job on disk, nothing is cancelled or emitted.
                return;
            }
            // A complete download keeps its record unchanged. Only an unfinished one is marked
            // paused, which buildStatus then reports.
            if (!OfflineMediaStore.INSTANCE.isComplete(sceneDir)) {
                OfflineMediaStore.INSTANCE.writeJob(sceneDir, readJob.copy(readJob.getSceneId(), readJob.getJobId(), readJob.getMasterUrl(), readJob.getQuality(), readJob.getWifiOnly(), true, readJob.getFailure(), readJob.getOpenUrl(), readJob.getTexts()));
            }
        }
        // Work is cancelled after the lock is released, so the lock is not held during the
        // WorkManager call.
        WorkManager.getInstance(context).cancelUniqueWork(workName(sceneId));
        knownBytes.remove(sceneId);
        DownloadNotifications.INSTANCE.cancelNotification(context, sceneId);
        emitState(context, sceneId, null);
    }

    public final String getLocalMasterUrl(Context context, String sceneId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sceneId, "sceneId");
        // Below API 26 there is never a local URL.
        if (!isApi26OrLater()) {
            return null;
        }
        File sceneDir;
        try {
            sceneDir = OfflineMediaStore.INSTANCE.sceneDir(context, sceneId);
        } catch (Throwable th) {
            sceneDir = null;
        }
        if (sceneDir == null) {
            return null;
        }
        // A content URI is returned only when the scene is complete, its master playlist file
        // exists and MediaAccess is available. In every other case the result is null.
        if (OfflineMediaStore.INSTANCE.isComplete(sceneDir) && new File(sceneDir, "master.m3u8").isFile()) {
            if (!MediaAccess.INSTANCE.isAvailable(context)) {
                return null;
            }
            return "content://" + context.getPackageName() + ".offlinemedia/" + sceneId + "/master.m3u8";
        }
        return null;
    }

    /**
     * Returns null when the scene directory cannot be resolved or no job exists. Otherwise it
     * returns the same keys that emitProgress sends.
     */
    public final Map buildStatus(Context context, String sceneId, String stateOverride) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sceneId, "sceneId");
        File sceneDir;
        try {
            sceneDir = OfflineMediaStore.INSTANCE.sceneDir(context, sceneId);
        } catch (Throwable th) {
            sceneDir = null;
        }
        if (sceneDir == null) {
            return null;
        }
        OfflineMediaStore.Job readJob = OfflineMediaStore.INSTANCE.readJob(sceneDir);
        if (readJob == null) {
            return null;
        }
        OfflineMediaStore.Plan readPlan = OfflineMediaStore.INSTANCE.readPlan(sceneDir);
        boolean isComplete = OfflineMediaStore.INSTANCE.isComplete(sceneDir);
        String state = "downloaded";
        // State is picked in this order: complete becomes downloaded, then a stored failure, then
        // paused, then the caller's override, and finally the WorkManager state.
        if (!isComplete) {
            if (readJob.getFailure() != null) {
                state = "failed";
            } else if (readJob.getPaused()) {
                state = "paused";
            } else {
                if (stateOverride != null) {
                    state = stateOverride;
                } else {
                    // This may block for up to 5 seconds. Callers that have just enqueued work
                    // pass an override to avoid this step.
                    WorkInfo.State workState = getWorkState(context, sceneId);
                    if (workState == null) {
                        // No unfinished work, for example after it was cancelled, is shown as
                        // paused.
                        state = "paused";
                    } else {
                        switch (workState) {
                            case RUNNING:
                                state = "downloading";
                                break;
                            case ENQUEUED:
                            case BLOCKED:
                                // Work waiting on its constraints also counts as queued, which is
                                // what waitingForWifi relies on.
                                state = "queued";
                                break;
                            default:
                                state = "paused";
                                break;
                        }
                    }
                }
            }
        }
        // Without a stored plan both the total and the planned size are 0, so the progress is 0.
        long estimatedTotalSize = readPlan != null ? OfflineMediaStore.INSTANCE.totalSize(readPlan) : 0;
        long bytesDone;
        if (isComplete) {
            bytesDone = estimatedTotalSize;
        } else {
            long plannedSize = readPlan != null ? OfflineMediaStore.INSTANCE.plannedSize(sceneDir, readPlan) : 0;
            Long known = knownBytes.get(sceneId);
            // For example, 40 MB planned on disk and 42 MB last reported gives 42 MB. A missing
            // count falls back to the disk figure.
            bytesDone = Math.max(plannedSize, known != null ? known.longValue() : 0);
        }
        Integer storedQuality = readPlan != null ? readPlan.getStoredQuality() : null;
        // waitingForWifi is true only for a queued job that is set to Wi-Fi only.
        return MapsKt.mapOf(new Pair[]{TuplesKt.to("sceneId", sceneId), TuplesKt.to("state", state), TuplesKt.to("progressPct", Integer.valueOf(isComplete ? 100 : progressPercent(bytesDone, estimatedTotalSize))), TuplesKt.to("bytesDone", Double.valueOf((double) bytesDone)), TuplesKt.to("bytesTotal", Double.valueOf((double) estimatedTotalSize)), TuplesKt.to("quality", Integer.valueOf(storedQuality != null ? storedQuality.intValue() : readJob.getQuality())), TuplesKt.to("failure", readJob.getFailure()), TuplesKt.to("waitingForWifi", Boolean.valueOf(Intrinsics.areEqual(state, "queued") && readJob.getWifiOnly()))});
    }

    public final void deleteDownload(Context context, String sceneId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sceneId, "sceneId");
        // Work is cancelled before the files are removed, and the directory is deleted under
        // fileLock so no job write can interleave. No state is emitted afterwards.
        WorkManager.getInstance(context).cancelUniqueWork(workName(sceneId));
        synchronized (fileLock) {
            FilesKt.deleteRecursively(OfflineMediaStore.INSTANCE.sceneDir(context, sceneId));
        }
        knownBytes.remove(sceneId);
        DownloadNotifications.INSTANCE.cancelNotifications(context, sceneId);
    }

    public final void deleteAll(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        WorkManager.getInstance(context).cancelAllWorkByTag("kclub-offline-download");
        // Scene ids are collected before the directory is deleted, because they are listed from
        // it. They are still needed afterwards to cancel each scene's notifications.
        Iterable<String> sceneIds = OfflineMediaStore.INSTANCE.listSceneIds(context);
        synchronized (fileLock) {
            FilesKt.deleteRecursively(OfflineMediaStore.INSTANCE.offlineMediaDir(context));
        }
        for (String sceneId : sceneIds) {
            DownloadNotifications.INSTANCE.cancelNotifications(context, sceneId);
        }
        knownBytes.clear();
        MediaAccess.INSTANCE.purge(context);
    }

    public final void resume(Context context, String sceneId, boolean wifiOnly) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sceneId, "sceneId");
        File sceneDir = OfflineMediaStore.INSTANCE.sceneDir(context, sceneId);
        synchronized (fileLock) {
            OfflineMediaStore.Job readJob = OfflineMediaStore.INSTANCE.readJob(sceneDir);
            if (readJob != null) {
                // Resuming clears both the paused flag and any failure and applies the new Wi-Fi
                // setting, so buildStatus no longer reports failed or paused.
                OfflineMediaStore.INSTANCE.writeJob(sceneDir, readJob.copy(readJob.getSceneId(), readJob.getJobId(), readJob.getMasterUrl(), readJob.getQuality(), wifiOnly, false, null, readJob.getOpenUrl(), readJob.getTexts()));
            } else {
                // Throws when there is no stored job, and then nothing is enqueued.
                throw new IllegalStateException("no download to resume");
            }
        }
        // REPLACE swaps out any request built with the old network constraint.
        enqueueWork(context, sceneId, wifiOnly, ExistingWorkPolicy.REPLACE);
        emitState(context, sceneId, "queued");
    }

    public final void createDownload(Context context, String sceneId, String masterUrl, int quality, boolean wifiOnly, String openUrl, OfflineMediaStore.Texts texts) throws DownloadException {
        ExistingWorkPolicy existingWorkPolicy;
        OfflineMediaStore.Job job;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sceneId, "sceneId");
        Intrinsics.checkNotNullParameter(masterUrl, "masterUrl");
        Intrinsics.checkNotNullParameter(texts, "texts");
        File sceneDir = OfflineMediaStore.INSTANCE.sceneDir(context, sceneId);
        // KEEP leaves an already queued or running worker untouched when the same download is
        // requested again with the same Wi-Fi-only setting.
        existingWorkPolicy = ExistingWorkPolicy.KEEP;
        synchronized (fileLock) {
            OfflineMediaStore.Job readJob = OfflineMediaStore.INSTANCE.readJob(sceneDir);
            // An existing job is reused only when both the URL and the quality match. Otherwise it
            // is treated as absent.
            if (readJob == null || !Intrinsics.areEqual(readJob.getMasterUrl(), masterUrl) || readJob.getQuality() != quality) {
                readJob = null;
            }
            if (readJob == null && sceneDir.exists()) {
                // A scene whose job no longer matches loses its running work and its files before
                // the new job is written.
                WorkManager.getInstance(context).cancelUniqueWork(workName(sceneId));
                FilesKt.deleteRecursively(sceneDir);
            }
            if (readJob != null && OfflineMediaStore.INSTANCE.isComplete(sceneDir)) {
                // A complete matching download is only reported again. No work is enqueued for it.
                emitState(context, sceneId, null);
                return;
            }
            // A paused or failed job has no live work worth keeping, and a changed Wi-Fi-only
            // setting needs a new network constraint, so its request is replaced.
            if (readJob != null && (readJob.getPaused() || readJob.getFailure() != null || readJob.getWifiOnly() != wifiOnly)) {
                existingWorkPolicy = ExistingWorkPolicy.REPLACE;
            }
            sceneDir.mkdirs();
            // A reused job keeps its job id, so markFailed still accepts failures from its worker.
            // It takes the new Wi-Fi setting, open URL and texts, and its paused and failure flags
            // are cleared.
            if (readJob == null || (job = readJob.copy(readJob.getSceneId(), readJob.getJobId(), readJob.getMasterUrl(), readJob.getQuality(), wifiOnly, false, (String) null, openUrl, texts)) == null) {
                job = new OfflineMediaStore.Job(sceneId, OfflineMediaStore.Job.Companion.newJobId(), masterUrl, quality, wifiOnly, false, (String) null, openUrl, texts);
            }
            // If the job cannot be saved, the call throws and no work is enqueued.
            if (!OfflineMediaStore.INSTANCE.writeJob(sceneDir, job)) {
                throw new DownloadException("could not save the download", null);
            }
        }
        // Enqueuing happens after the lock is released, once the job record is on disk for the
        // worker.
        enqueueWork(context, sceneId, wifiOnly, existingWorkPolicy);
        emitState(context, sceneId, "queued");
    }
}
