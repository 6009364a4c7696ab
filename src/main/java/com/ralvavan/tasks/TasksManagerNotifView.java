/*
 * Shows task-queue progress as one ongoing notification. The constructor builds a starting
 * notification at 0% progress, and setProgress passes updates to updateNotification at most once
 * per 500 ms of uptime. updateNotification reads display data from a TaskInfo stored in the task's
 * tag map, or in the head task's map, rebuilds the notification with a builder it reuses, and
 * posts it under the fixed id that getId also returns. getNotification hands out the most recently
 * built notification.
 */
package com.ralvavan.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralvavan.framework.R;

import java.util.HashMap;

/**
 * A view for AAA background task.</br>
 * Use a {@link android.app.Notification} in the notification center
 */
public class TasksManagerNotifView implements ITasksManagerView {

    private NotificationCompat.Builder _notificationUpdateBuilder;
    private Notification _notification;
    private int _iconResource;
    private Context _context;
    private PendingIntent _contentIntent = null;
    private long _lastTimeNotifUpdated;

    @Override
    public void setPresenter(Object presenter) {
        // nothing to do
    }


    public TasksManagerNotifView(Context context, int iconResource, String tickerText, String contentTitle, Intent intentAnchor) {
        _context = context.getApplicationContext();
        _iconResource = iconResource;

        if (intentAnchor != null) {
            // The request code is the same number used as the notification id; without an anchor
            // intent, _contentIntent stays null and the notification has no tap action.
            _contentIntent = PendingIntent.getActivity(context, 11721614, intentAnchor, 0);
        }
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(_context);

        notifBuilder.setContentIntent(_contentIntent);
        notifBuilder.setSmallIcon(_iconResource);
        notifBuilder.setTicker(tickerText);
        notifBuilder.setContentTitle(contentTitle);
        notifBuilder.setContentText("");
        // Maximum 100 and current 0 give a determinate bar, so later percents map directly onto
        // it.
        notifBuilder.setProgress(100, 0, false);
        notifBuilder.setOngoing(true);
        notifBuilder.setOnlyAlertOnce(true);

        _notification = notifBuilder.build();
        // Assigning replaces every flag the builder set, leaving only these three.
        _notification.flags = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE;
        // Starting the throttle clock here means a setProgress call within 500 ms of construction
        // is dropped.
        _lastTimeNotifUpdated = SystemClock.uptimeMillis();
    }

    @Override
    public void setProgress(Task<?, ?, ?> task, int percentCurrentTask, int nbTasksCompleted, int totalNbTasks, GlobalProgress globalProgress) {
        long now = SystemClock.uptimeMillis();

        // Throttle: with the last update at 1000 ms, a call at 1400 or 1500 is skipped and one at
        // 1501 goes through, since the test is strictly greater.
        if (now - _lastTimeNotifUpdated > 500) {

            _lastTimeNotifUpdated = now;

            updateNotification(task, percentCurrentTask, nbTasksCompleted, totalNbTasks, globalProgress);

            if (com.ralvavan.utils.Debug.LOGENABLED) {
                Log.i("TaskNotification", "Update notification at " + now);
            }
        }
    }

    /**
     * Starts from defaults (empty strings, the constructor's icon, -1 color, no intent) and
     * replaces them with TaskInfo values when a map holding one is found.
     */
    private void updateNotification(Task<?, ?, ?> task, int percentCurrentTask, int nbTasksCompleted, int totalNbTasks, GlobalProgress globalProgress) {
        String title = "", text = "", ellipse = "";
        Bitmap largeIcon = null;
        int smallIcon = _iconResource;
        int color = -1;

        Intent intentProgressing = null;
        try {
            if (task != null) {
                // A tag that is not a HashMap throws ClassCastException, which the catch below
                // absorbs.
                HashMap<String, Object> map = (HashMap<String, Object>) task.getTag();
                if (map == null) {
                    map = (HashMap<String, Object>) task.head().getTag();
                }

                // The TaskInfo entry is keyed by the fully qualified class name of TaskInfo.
                if (map != null && map.containsKey(TaskInfo.class.getName())) {
                    TaskInfo taskInfo = (TaskInfo) map.get(TaskInfo.class.getName());


                    if (taskInfo != null) {
                        title = taskInfo.getTitleForTask();
                        text = taskInfo.getTextForTask();
                        ellipse = taskInfo.getTextForEllipse();

                        largeIcon = taskInfo.getIconBitmap();

                        // the icon is kept only if both icon resources could be read
                        int iconResource = taskInfo.getIconResource();
                        int notifIconResource = taskInfo.getSmallIconResource();
                        // A small-icon resource of -1 means none was given, so the general icon
                        // resource is used.
                        if(notifIconResource!=-1) {
                            iconResource = notifIconResource;
                        }
                        smallIcon = iconResource;

                        // the color is kept only if the progressing intent could be read too
                        int taskColor = taskInfo.getColor();

                        intentProgressing = taskInfo.getIntentProgressing();
                        color = taskColor;
                    }
                }
            }
        } catch (Exception e) {
            // Values read before the failure stay assigned; the rest keep their defaults and the
            // notification is still posted.
            e.printStackTrace();
        }

        // With 5 tasks in total and 2 completed, one is running and 2 are reported as pending.
        int pendingTaskCount = totalNbTasks - nbTasksCompleted - 1; //minus current task
        // With no TaskInfo, this is a single space.
        String fullTitle = title + " " + text + ellipse;
        // Built once and reused, so every field set below must be set on every call or an earlier
        // value remains.
        if (_notificationUpdateBuilder == null) {
            _notificationUpdateBuilder = new NotificationCompat.Builder(_context);
            _notificationUpdateBuilder.setOngoing(true);
            _notificationUpdateBuilder.setOnlyAlertOnce(true);
        }

        _notificationUpdateBuilder.setContentIntent(_contentIntent);
        _notificationUpdateBuilder.setLargeIcon(largeIcon);
        _notificationUpdateBuilder.setSmallIcon(smallIcon);
        _notificationUpdateBuilder.setContentTitle(fullTitle);
        _notificationUpdateBuilder.setProgress(100, percentCurrentTask, false);

        // -1 skips setColor, so a color set by an earlier call stays on the reused builder.
        if (color != -1) {
            _notificationUpdateBuilder.setColor(color);
        }

        if (pendingTaskCount > 0) {
            // Picks the plural string for more than one pending task, so 1 gives "1 " plus the
            // singular text.
            String pendingDownload = _context.getString((pendingTaskCount > 1) ? R.string.task_notif_pending_downloads : R.string.task_notif_pending_download);
            _notificationUpdateBuilder.setContentText(pendingTaskCount + " " + pendingDownload);
        } else {
            _notificationUpdateBuilder.setContentText("");
        }

        // Replaces the anchor content intent set above; the request code comes from the intent's
        // hash.
        if (intentProgressing != null) {
            int flag = 0;
            _notificationUpdateBuilder.setContentIntent(PendingIntent.getActivity(_context, intentProgressing.hashCode(), intentProgressing, flag));
        }

        _notification = _notificationUpdateBuilder.build();
        _notification.flags = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE;
        NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id as getId, so each post replaces the previous notification.
        notificationManager.notify(11721614, _notification);
    }

    @Override
    public Notification getNotification() {
        return _notification;
    }

    @Override
    public int getId() {
        return 11721614;
    }

    @Override
    public void setErrorMessage(String errorMessage) {
    }

}
