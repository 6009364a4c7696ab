/*
 * Drives TaskNotifView with hand-built tasks whose tag map holds a TaskInfo under the TaskInfo
 * class name. It reads back what Robolectric's shadow NotificationManager shows under the
 * download-finished id. The first test checks the stack's count: one completion shows number 0 and
 * two show 2, and handling the delete intent clears the saved list so the next completion starts
 * over. The second test checks that a later failed download does not change what a click on the
 * completed one opens.
 */
package com.ralvavan.utils.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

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

    /**
     * Used both as the notification id looked up in the shadow manager and as the key of the saved
     * list.
     */
    private static final int CHANNEL = NotificationStackWrapper.NOTIFICATION_CHANNEL_DOWNLOAD_FINISHED;

    private static Task<String, SimpleProgress, String> completedTask(String issueName) {
        // process only echoes its parameter; these tasks are never executed, and only their tag is
        // read by the view.
        Task<String, SimpleProgress, String> task = new Task<String, SimpleProgress, String>() {
            @Override
            protected String process(String params) {
                return params;
            }
        };
        // The map key is TaskInfo's class name, the key the second test also uses to reach the
        // TaskInfo again.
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
        // A single completion shows a plain notification: number stays 0, not 1.
        assertEquals(0, shown(app).number);

        new TaskNotifView(app, completedTask("Issue 2")).setStatus(ITaskView.TaskStatus.COMPLETED);
        Notification stacked = shown(app);
        assertEquals(2, stacked.number);
        // Both completions are also saved, as two entries in the list kept for this id.
        assertEquals(2, NotificationStackWrapper.loadDisplayedNotifications(app, CHANNEL).size());

        // dismissing the notification fires its delete intent at the wrapper, which empties the stack
        new NotificationStackWrapper().onReceive(app, shadowOf(stacked.deleteIntent).getSavedIntent());
        assertEquals(0, NotificationStackWrapper.loadDisplayedNotifications(app, CHANNEL).size());

        new TaskNotifView(app, completedTask("Issue 3")).setStatus(ITaskView.TaskStatus.COMPLETED);
        // After the reset a third completion counts as the first again, so number is back to 0.
        assertEquals(0, shown(app).number);
    }

    @Test
    public void clickOnCompletedDownloadOpensItsIssueAfterAnotherDownloadFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Task<String, SimpleProgress, String> completed = completedTask("Issue 1");
        ((TaskInfo) ((HashMap<?, ?>) completed.getTag()).get(TaskInfo.class.getName()))
                .setIntentCompleted(new Intent(app, Activity.class).putExtra("issue", "Issue 1"));
        new TaskNotifView(app, completed).setStatus(ITaskView.TaskStatus.COMPLETED);

        // another download then fails; its notification goes on the failed-downloads channel
        Task<String, SimpleProgress, String> failed = completedTask("Issue 2");
        ((TaskInfo) ((HashMap<?, ?>) failed.getTag()).get(TaskInfo.class.getName()))
                .setException("Download failed", "Issue 2", new Intent(app, Activity.class).putExtra("issue", "Issue 2"));
        new TaskNotifView(app, failed).setErrorMessage("no network");

        // a click on the completed download's notification opens its issue and empties its stack
        shown(app).contentIntent.send();
        // Idling the main looper lets the sent PendingIntent deliver before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The first started activity must carry Issue 1, not the failed download's Issue 2.
        assertEquals("Issue 1", shadowOf(app).getNextStartedActivity().getStringExtra("issue"));
        assertEquals(0, NotificationStackWrapper.loadDisplayedNotifications(app, CHANNEL).size());
    }
}
