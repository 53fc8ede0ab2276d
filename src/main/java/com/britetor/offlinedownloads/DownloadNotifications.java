/*
 * Posts and clears two notifications per scene. The first is an ongoing progress notification with
 * a bar. The second is a dismissible result notification that shows a done or error icon. Both ids
 * come from the scene id. Every notification is built through createNotificationBuilder, which
 * first makes sure the low-importance channel exists and then attaches a tap intent that launches
 * the app, opening the job's URL when it has one. createForegroundInfo wraps the progress
 * notification for a foreground WorkManager worker. showResult removes the progress notification
 * before it posts the result. On Android 13 and later, nothing is posted unless notification
 * permission has been granted.
 */
package com.britetor.offlinedownloads;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ForegroundInfo;

import common.NotificationChannels;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadNotifications {
    public static final DownloadNotifications INSTANCE = new DownloadNotifications();

    private DownloadNotifications() {
    }

    /**
     * The channel is created only on API 26 and later, and only when it does not exist yet, so
     * channelName takes effect only on first creation. A different name passed later does not
     * change the existing channel.
     */
    private final void ensureChannel(Context context, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null && notificationManager.getNotificationChannel("kclub_offline_downloads") == null) {
                notificationManager.createNotificationChannel(NotificationChannels.create("kclub_offline_downloads", channelName, NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    private final int progressNotificationId(String sceneId) {
        // The id is built by keeping the low 15 bits of the hash, shifting them left by one and
        // setting the fixed high bits. For example, low bits 3 give 6, so the id is 0x4b430006.
        // Ids are always even, which leaves the odd id one above free for the result notification.
        // Two scenes whose hashes share the low 15 bits get the same ids.
        return ((sceneId.hashCode() & 0x7fff) << 1) | 0x4b430000;
    }

    private final void postNotification(Context context, int id, Notification notification) {
        // Below API 33 no runtime permission is needed. A SecurityException from notify is
        // swallowed, so a failed post never reaches the caller.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            try {
                NotificationManagerCompat.from(context).notify(id, notification);
            } catch (SecurityException e) {
            }
        }
    }

    private final Notification buildProgressNotification(Context context, OfflineMediaStore.Job job, int progress) {
        NotificationCompat.Builder builder = createNotificationBuilder(context, job);
        OfflineMediaStore.Texts texts;
        String text;
        // Falls back to empty text when there is no job, no texts or no downloading string.
        if (job == null || (texts = job.getTexts()) == null || (text = texts.getDownloading()) == null) {
            text = "";
        }
        // A progress of 0 or less shows an indeterminate bar. setOngoing stops the user from
        // swiping it away, and setOnlyAlertOnce keeps repeated updates under the same id quiet.
        builder.setContentText(text).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setOnlyAlertOnce(true).setProgress(100, progress, progress <= 0);
        return builder.build();
    }

    /**
     * Always odd, so it never equals any progress id.
     */
    private final int resultNotificationId(String sceneId) {
        return progressNotificationId(sceneId) + 1;
    }

    private final PendingIntent createContentIntent(Context context, OfflineMediaStore.Job job) {
        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String sceneId = "";
        if (launchIntentForPackage == null) {
            // Without a launch intent the builder simply gets no content intent.
            return null;
        }
        if (job != null) {
            String openUrl = job.getOpenUrl();
            if (openUrl != null) {
                // A job with an open URL turns the launch into a VIEW of that URL, so tapping
                // opens that content.
                launchIntentForPackage.setAction(Intent.ACTION_VIEW);
                launchIntentForPackage.setData(Uri.parse(openUrl));
            }
        }
        launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (job != null) {
            sceneId = job.getSceneId();
        }
        // Using the progress id as request code gives each scene its own PendingIntent.
        // FLAG_UPDATE_CURRENT then replaces the data of an earlier one for the same scene.
        return PendingIntent.getActivity(context, progressNotificationId(sceneId), launchIntentForPackage, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private final NotificationCompat.Builder createNotificationBuilder(Context context, OfflineMediaStore.Job job) {
        OfflineMediaStore.Texts texts;
        String channelName;
        if (job == null || (texts = job.getTexts()) == null || (channelName = texts.getChannelName()) == null) {
            channelName = "Downloads";
        }
        ensureChannel(context, channelName);
        // The channel id here must match the one ensureChannel creates, or the notification has no
        // channel on API 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "kclub_offline_downloads").setCategory(NotificationCompat.CATEGORY_PROGRESS).setPriority(NotificationCompat.PRIORITY_LOW).setSilent(true);
        PendingIntent contentIntent = createContentIntent(context, job);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        return builder;
    }

    /**
     * Removes both the progress and the result notification, as used when a download is deleted.
     */
    public final void cancelNotifications(Context context, String sceneId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sceneId, "sceneId");
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.cancel(progressNotificationId(sceneId));
        manager.cancel(resultNotificationId(sceneId));
    }

    /**
     * Removes only the progress notification, so any result notification stays visible.
     */
    public final void cancelNotification(Context context, String sceneId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sceneId, "sceneId");
        NotificationManagerCompat.from(context).cancel(progressNotificationId(sceneId));
    }

    public final ForegroundInfo createForegroundInfo(Context context, String sceneId, OfflineMediaStore.Job job, int progress) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sceneId, "sceneId");
        Notification notification = buildProgressNotification(context, job, progress);
        int id = progressNotificationId(sceneId);
        // On API 29 and later the foreground service is declared as data sync. Earlier versions
        // take no type argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        return new ForegroundInfo(id, notification);
    }

    public final void showProgress(Context context, OfflineMediaStore.Job job, int progress) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(job, "job");
        postNotification(context, progressNotificationId(job.getSceneId()), buildProgressNotification(context, job, progress));
    }

    public final void showResult(Context context, OfflineMediaStore.Job job, String text, boolean success) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(job, "job");
        Intrinsics.checkNotNullParameter(text, "text");
        // Clearing the ongoing progress notification first keeps it from staying next to the
        // result.
        cancelNotification(context, job.getSceneId());
        NotificationCompat.Builder builder = createNotificationBuilder(context, job);
        builder.setContentText(text).setSmallIcon(success ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error).setAutoCancel(true);
        postNotification(context, resultNotificationId(job.getSceneId()), builder.build());
    }
}
