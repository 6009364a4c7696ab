package com.ralvavan.utils.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ralvavan.tasks.ITaskView;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TaskNotifView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * The notification stack: completed downloads stack into one notification counting them, until
 * the user dismisses it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationStackJobsTest {

    private static final int CHANNEL = NotificationStackWrapper.NOTIFICATION_CHANNEL_DOWNLOAD_FINISHED;

    private static Task<String, SimpleProgress, String> completedTask(String issueName) {
        Task<String, SimpleProgress, String> task = new Task<String, SimpleProgress, String>() {
            @Override
            protected String process(String params) {
                return params;
            }
        };
        HashMap<String, Object> tag = new HashMap<String, Object>();
        tag.put(TaskInfo.class.getName(), new TaskInfo(android.R.drawable.stat_sys_download_done, -1, null, null,
                null, null, null, null, "Downloading", issueName, issueName, "Download finished", "", "", "", ""));
        task.setTag(tag);
        return task;
    }

    private static Notification shown(Application app) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(CHANNEL);
    }

    @Test
    public void completedDownloadsStackUntilDismissed() {
        Application app = RuntimeEnvironment.getApplication();

        new TaskNotifView(app, completedTask("Issue 1")).setStatus(ITaskView.TaskStatus.COMPLETED);
        assertEquals(0, shown(app).number);

        new TaskNotifView(app, completedTask("Issue 2")).setStatus(ITaskView.TaskStatus.COMPLETED);
        Notification stacked = shown(app);
        assertEquals(2, stacked.number);
        assertEquals(2, NotificationStackWrapper.loadDisplayedNotifications(app, CHANNEL).size());

        // dismissing the notification fires its delete intent at the wrapper, which empties the stack
        new NotificationStackWrapper().onReceive(app, shadowOf(stacked.deleteIntent).getSavedIntent());
        assertEquals(0, NotificationStackWrapper.loadDisplayedNotifications(app, CHANNEL).size());

        new TaskNotifView(app, completedTask("Issue 3")).setStatus(ITaskView.TaskStatus.COMPLETED);
        assertEquals(0, shown(app).number);
    }
}
