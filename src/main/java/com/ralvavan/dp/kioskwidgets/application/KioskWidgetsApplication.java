/*
 * Base Android application that, at start-up, asks the subclass for a status-bar notification view
 * and, if one is given, hands it to the shared ZaveDownloadManager instance.
 */
package com.ralvavan.dp.kioskwidgets.application;

import com.ralvavan.tasks.TasksManagerNotifView;
import com.ralvavan.utils.greendroid.GDApplication;
import com.ralvavan.utils.zave.ZaveDownloadManager;

public abstract class KioskWidgetsApplication extends GDApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Intialize the tasks Manager for notifications in status bar
        final TasksManagerNotifView notifView = initializedTasksManagerNotifView();
        if (notifView != null) {
            ZaveDownloadManager.getInstance(this).setTasksManagerNotifView(notifView);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Called once from onCreate; returning null leaves the download manager without a notification
     * view.
     */
    protected abstract TasksManagerNotifView initializedTasksManagerNotifView();
}
