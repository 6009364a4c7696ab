package com.ralvavan.dp.kioskwidgets.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.ralvavan.dp.connection.server.CatalogueServer;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.StoreKitControllerFactoryImpl;
import com.ralvavan.tasks.TasksManagerService;
import com.ralvavan.utils.firebase.FirebaseUtils;
import com.ralvavan.utils.notifications.NotificationStackWrapper;

import kiosk.task.CoverTaskInfoFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A push that names an issue is shown and, with background downloads allowed, the issue's package
 * is fetched from the catalogue server stand-in, as PushController hands pushes to PushReceiver;
 * a click on the notification opens the app on the issue. The download runs in TasksManagerService,
 * which the test starts when the app asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverJobsTest {

    private static CatalogueServer server;

    @BeforeClass
    public static void startCatalogue() throws Exception {
        server = CatalogueServer.startInProcess();
    }

    private static boolean fetched(String path) {
        for (String line : server.requestLog) {
            if (line.contains(path)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pushNamingAnIssueIsShownAndDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // what the store splash sets up before pushes arrive
        PushReceiver.NOTIFICATION_ICON_SMALL = android.R.drawable.stat_sys_download_done;
        PushReceiver.NOTIFICATION_ACTIVITY_LAUNCHER_CLASS = Activity.class;
        PushReceiver.NOTIFICATION_APP_NAME = "app";
        PushReceiver.sTaskInfoFactory = new CoverTaskInfoFactory();
        StoreKitApplication.getInstance().setStoreKitControllerFactory(new StoreKitControllerFactoryImpl(app));
        PushReceiver.allowDownloadInBackground(app, true);

        // a user subscribed to pushes: PushController hands the pushes it receives to PushReceiver
        app.getSharedPreferences(PushController.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PushController.SHARED_PREFS_IS_SUBSCRIBED_TO_PUSH_KEY, true).commit();
        PushController.getInstance(app);
        Bundle push = new Bundle();
        push.putString("aps", "{\"alert\":\"Concrete structures 2024 is out\",\"content-available\":true}");
        push.putString("new_content", "true");
        push.putString("issueId", "1001");
        push.putString("titleId", "t1");
        push.putString("subscriber", "false");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(FirebaseUtils.PUSH_INTENT_RECEIVED)
                .putExtra(FirebaseUtils.PUSH_INTENT_DATA, new RemoteMessage(push)));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
        long end = System.currentTimeMillis() + 20000;
        while (!fetched("/packages/i1.zave")) {
            if (System.currentTimeMillis() > end) {
                fail("the issue named by the push was not downloaded");
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                Robolectric.buildService(TasksManagerService.class, started).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // a click on the notification opens the app on the issue
        shadowOf(notifications).getNotification(NotificationStackWrapper.NOTIFICATION_CHANNEL_PUSH_NEW_CONTENT).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1001", shadowOf(app).getNextStartedActivity().getStringExtra(PushReceiver.EXTRA_PUSH_ISSUE));
    }
}
