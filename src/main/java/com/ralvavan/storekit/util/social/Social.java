package com.ralvavan.storekit.util.social;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * Builds view intents for social pages, preferring the installed native app and falling back to
 * the plain web URL.
 */
public class Social {

    public static final String TWITTER_URL = "https://www.twitter.com/";

    /**
     * Return an intent for facebook application
     *
     * @param packageManager the package manager
     * @param fbPageName facebook page url
     * @return the intent to be used
     */
    @NonNull
    public static Intent newFacebookIntent(PackageManager packageManager, String fbPageName) {
        String uri2Open;
        try
        {
            // Only checks that the Facebook app is installed; getPackageInfo throws
            // NameNotFoundException when it is not.
            packageManager.getPackageInfo("com.facebook.katana", 0);
            uri2Open = "fb://facewebmodal/f?href=" + fbPageName;
        } catch (PackageManager.NameNotFoundException e)
        {
            // Without the app, the page URL is opened unchanged, normally in a browser.
            uri2Open = fbPageName;
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri2Open));
    }

    /**
     * Return an intent for google+ application
     *
     * @param googlePlusUrl google+ page url
     * @return the intent to be used
     */
    public static Intent newGooglePlusIntent(String googlePlusUrl) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlusUrl));
    }

    /**
     * Return an intent for twitter application
     *
     * @param packageManager the package manager
     * @param twitterPageName twitter page url
     * @return the intent to be used
     */
    @NonNull
    public static Intent newTwitterIntent(PackageManager packageManager, String twitterPageName) {

        int startIndex = twitterPageName.indexOf(TWITTER_URL);
        if (startIndex >= 0) {
            // we get the social name
            String userParameter = twitterPageName.substring(startIndex + TWITTER_URL.length());

            try {
                packageManager.getPackageInfo("com.twitter.android", 0);

                // we try the URI with native twitter app
                // if it is not available, use the social name from twitter.com
                Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + userParameter));
                twitterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                return twitterIntent;
            } catch (Exception e) {
                // Any failure, including the app not being installed, falls back to the web
                // profile of the same user.
                return new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_URL + userParameter));
            }
        } else {
            // No recognisable profile URL: open the Twitter home page instead.
            return new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_URL));
        }
    }
}
