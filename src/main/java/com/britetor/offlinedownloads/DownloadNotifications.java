package com.britetor.offlinedownloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ForegroundInfo;

import common.NotificationChannels;

import kotlin.jvm.internal.Intrinsics;

/**
 * Builds and posts the progress and result notifications for offline downloads on one shared
 * channel.
 */
public final class DownloadNotifications {
    public static final DownloadNotifications INSTANCE = new DownloadNotifications();

    private DownloadNotifications() {
    }

    /**
     * The channel is created only when absent, so its display name is fixed by the first call;
     * later names do not rename it. No channels exist before API 26.
     */
    private final void ensureChannel(Context context, String channelName) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
            if (notificationManager != null && notificationManager.getNotificationChannel("kclub_offline_downloads") == null) {
                notificationManager.createNotificationChannel(NotificationChannels.create("kclub_offline_downloads", channelName, 2));
            }
        }
    }

    /**
     * Always even, with the scene hash's low 15 bits shifted into the low 16 bits of a fixed base.
     * Example: hash bits 5 give base|10. Scenes whose hashes share these bits share notifications.
     */
    private final int progressNotificationId(String sceneId) {
        return ((sceneId.hashCode() & 0x7fff) << 1) | 0x4b430000;
    }

    /**
     * On API 33+ nothing is posted without the notification permission, and a SecurityException is
     * swallowed, so posting never throws to callers.
     */
    private final void postNotification(Context context, int id, Notification notification) {
        if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == 0) {
            try {
                NotificationManagerCompat.from(context).notify(id, notification);
            } catch (SecurityException e) {
            }
        }
    }

    private final Notification buildProgressNotification(Context context, OfflineMediaStore.Job job, int progress) {
        NotificationCompat.Builder createNotificationBuilder = createNotificationBuilder(context, job);
        OfflineMediaStore.Texts texts;
        String text;
        if (job == null || (texts = job.getTexts()) == null || (text = texts.getDownloading()) == null) {
            text = "";
        }
        // Progress 0 or below shows an indeterminate bar.
        createNotificationBuilder.setContentText(text).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setOnlyAlertOnce(true).setProgress(100, progress, progress <= 0);
        Notification build = createNotificationBuilder.build();
        Intrinsics.checkNotNullExpressionValue(build, "build(...)");
        return build;
    }

    /**
     * Odd id right after the progress id, e.g. base|11 for base|10; the low 16 bits peak at
     * 0xFFFE, so adding 1 never reaches the base bits and never collides with a progress id.
     */
    private final int failureNotificationId(String sceneId) {
        return progressNotificationId(sceneId) + 1;
    }

    /**
     * Null when the package has no launcher intent. With an open URL, the launch intent is turned
     * into a VIEW of that URL.
     */
    private final PendingIntent createContentIntent(Context context, OfflineMediaStore.Job job) {
        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String sceneId = "";
        if (launchIntentForPackage == null) {
            return null;
        }
        if (job != null) {
            String openUrl = job.getOpenUrl();
            if (openUrl != null) {
                launchIntentForPackage.setAction("android.intent.action.VIEW");
                launchIntentForPackage.setData(Uri.parse(openUrl));
            }
        }
        launchIntentForPackage.addFlags(805306368);
        if (job != null) {
            sceneId = job.getSceneId();
        }
        // The request code is per scene, so different scenes do not overwrite each other's pending
        // intent; without a job the empty string's id is used.
        return PendingIntent.getActivity(context, progressNotificationId(sceneId), launchIntentForPackage, 201326592);
    }

    private final NotificationCompat.Builder createNotificationBuilder(Context context, OfflineMediaStore.Job job) {
        OfflineMediaStore.Texts texts;
        String channelName;
        if (job == null || (texts = job.getTexts()) == null || (channelName = texts.getChannelName()) == null) {
            channelName = "Downloads";
        }
        ensureChannel(context, channelName);
        NotificationCompat.Builder silent = new NotificationCompat.Builder(context, "kclub_offline_downloads").setCategory("progress").setPriority(-1).setSilent(true);
        Intrinsics.checkNotNullExpressionValue(silent, "setSilent(...)");
        PendingIntent contentIntent = INSTANCE.createContentIntent(context, job);
        if (contentIntent != null) {
            silent.setContentIntent(contentIntent);
        }
        return silent;
    }

    /**
     * Removes both the progress and the result notification for the scene.
     */
    public final void cancelNotifications(Context context, String sceneId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sceneId, "sceneId");
        NotificationManagerCompat from = NotificationManagerCompat.from(context);
        Intrinsics.checkNotNullExpressionValue(from, "from(...)");
        from.cancel(progressNotificationId(sceneId));
        from.cancel(failureNotificationId(sceneId));
    }

    /**
     * Removes only the progress notification; a result notification stays visible.
     */
    public final void cancelNotification(Context context, String sceneId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sceneId, "sceneId");
        NotificationManagerCompat.from(context).cancel(progressNotificationId(sceneId));
    }

    /**
     * Uses the progress id, so later showProgress calls update this same foreground notification.
     * API 29+ also passes a foreground service type.
     */
    public final ForegroundInfo createForegroundInfo(Context context, String sceneId, OfflineMediaStore.Job job, int progress) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sceneId, "sceneId");
        Notification buildProgressNotification = buildProgressNotification(context, job, progress);
        int progressNotificationId = progressNotificationId(sceneId);
        if (Build.VERSION.SDK_INT >= 29) {
            return new ForegroundInfo(progressNotificationId, buildProgressNotification, 1);
        }
        return new ForegroundInfo(progressNotificationId, buildProgressNotification);
    }

    public final void showProgress(Context context, OfflineMediaStore.Job job, int progress) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(job, "job");
        postNotification(context, progressNotificationId(job.getSceneId()), buildProgressNotification(context, job, progress));
    }

    /**
     * Replaces the progress notification with a dismissible one under the result id, used for both
     * success and failure.
     */
    public final void showResult(Context context, OfflineMediaStore.Job job, String text, boolean success) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(job, "job");
        Intrinsics.checkNotNullParameter(text, "text");
        cancelNotification(context, job.getSceneId());
        NotificationCompat.Builder createNotificationBuilder = createNotificationBuilder(context, job);
        createNotificationBuilder.setContentText(text).setSmallIcon(success ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error).setAutoCancel(true);
        Notification build = createNotificationBuilder.build();
        Intrinsics.checkNotNullExpressionValue(build, "build(...)");
        postNotification(context, failureNotificationId(job.getSceneId()), build);
    }
}
