package com.ralvavan.utils.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Base of the shares started from an activity.
 */
public abstract class AbstractShare implements IShare {

    protected final Activity _activity;

    public AbstractShare(Activity activity) {
        _activity = activity;
    }

    /**
     * @return true when the app of the service is installed
     */
    protected boolean isInstalled(ShareServiceFactory.ShareServiceEnum service) {
        try {
            _activity.getPackageManager().getPackageInfo(service.getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store page of the app.
     */
    protected void startMarket(String packageName) {
        try {
            _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
