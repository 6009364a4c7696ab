package com.ralvavan.utils.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.utils.JsonExplorer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

/**
 * Receiver that folds successive notifications of one channel into a single inbox-style
 * notification. For each channel it stores the posted titles and texts in shared preferences, as
 * one JSON object keyed by the channel number as a string. Any click or dismissal routed back here
 * clears that channel's list.
 */
public class NotificationStackWrapper extends BroadcastReceiver {
    private static final String SHARED_PREFS = "NotificationStackWrapperPrefs";
    private static final String SHARED_PREFS_DISPLAYED_NOTIFICATIONS_LIST_KEY = "displayed_notifications_list";
    private static final String SHARED_PREFS_DISPLAYED_NOTIFICATION_TITLE_KEY = "title";
    private static final String SHARED_PREFS_DISPLAYED_NOTIFICATION_CONTENT_KEY = "content";

    /**
     * Each value is both the notification id given to notify() and the key of the stored list, so
     * each kind of notification stacks separately from the others.
     */
    public final static int NOTIFICATION_CHANNEL_CURRENT_DOWNLOAD = 11721614;
    public final static int NOTIFICATION_CHANNEL_DOWNLOAD_FINISHED = 11721613;
    public final static int NOTIFICATION_CHANNEL_PUSH_ALERT = 11721611;
    public final static int NOTIFICATION_CHANNEL_PUSH_NEW_CONTENT = 11721612;
    public final static int NOTIFICATION_CHANNEL_DOWNLOAD_CANCELED = 11721615;
    public final static int NOTIFICATION_CHANNEL_DOWNLOAD_FAILED = 11721616;

    private static final String BUNDLE_KEY_CHANNEL = "notification_stack_wrapper_channel";
    private static final String BUNDLE_KEY_CONTENT_INTENT = "notification_stack_wrapper_content_intent";
    private static final String BUNDLE_KEY_DELETE_INTENT = "notification_stack_wrapper_delete_intent";
    public static final String INTENT_ACTION_CLICKED = "ralvavan_notification_clicked";
    public static final String INTENT_ACTION_CANCELLED = "ralvavan_notification_cancelled";

    private static final String LOG_TAG = "NotificationStackWrapper";

    /**
     * Creates an {@link android.app.PendingIntent} that will be broadcasted when the user clicks on the notification and invokes an Intent.
     *
     * @param context       The context
     * @param channel       The channel of the notification
     * @param contentIntent Custom Intent to be broadcasted
     * @return a PendingIntent that broadcasts a {@link android.content.Intent}
     * @see #createPendingDeleteIntent
     */
    private static PendingIntent createPendingContentIntent(Context context, int channel, Intent contentIntent) {
        // The channel as request code gives each channel its own click PendingIntent, told apart
        // from the delete one by action. FLAG_UPDATE_CURRENT makes the extras of the latest call
        // on that channel replace the earlier ones.
        Intent intent = new Intent(context, NotificationStackWrapper.class);
        intent.putExtra(BUNDLE_KEY_CHANNEL, channel);
        intent.setAction(INTENT_ACTION_CLICKED);
        if (contentIntent != null) {
            intent.putExtra(BUNDLE_KEY_CONTENT_INTENT, contentIntent);
        }
        return PendingIntent.getBroadcast(context, channel, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Creates an {@link android.app.PendingIntent} that will be broadcasted when the user clears the notification.
     *
     * @param context      The context
     * @param channel      The channel of the notification
     * @param deleteIntent Custom Intent to be broadcasted
     * @return a PendingIntent that broadcasts a {@link android.content.Intent}
     * @see #createPendingContentIntent
     */
    private static PendingIntent createPendingDeleteIntent(Context context, int channel, Intent deleteIntent) {
        Intent intent = new Intent(context, NotificationStackWrapper.class);
        intent.putExtra(BUNDLE_KEY_CHANNEL, channel);
        intent.setAction(INTENT_ACTION_CANCELLED);
        if (deleteIntent != null) {
            intent.putExtra(BUNDLE_KEY_DELETE_INTENT, deleteIntent);
        }
        // FLAG_CANCEL_CURRENT cancels the channel's previous delete PendingIntent, so only the one
        // set on the channel's most recently built notification still fires.
        return PendingIntent.getBroadcast(context, channel, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Load a list of displayed notifications.
     *
     * @param context the context
     * @param channel the channel for which to get the notifications.
     * @return a json array of notifications containing the keys {@value SHARED_PREFS_DISPLAYED_NOTIFICATION_CONTENT_KEY} and {@value SHARED_PREFS_DISPLAYED_NOTIFICATION_TITLE_KEY}.
     */
    public static JsonArray loadDisplayedNotifications(Context context, int channel) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, 0);
        String displayedNotificationListStringFormat = prefs.getString(SHARED_PREFS_DISPLAYED_NOTIFICATIONS_LIST_KEY, null);
        JsonArray displayedNotifications = new JsonArray();
        JsonExplorer explorer = new JsonExplorer(displayedNotificationListStringFormat);
        // Entries are keyed by the channel as text, for example 11721613 becomes "11721613".
        explorer = explorer.findArray("" + channel);
        JsonElement displayedNotificationsArrayElement = explorer.getCurrentJsonElement();
        // When nothing is stored for the channel, or the value is not an array, an empty array is
        // returned.
        if (displayedNotificationsArrayElement != null && displayedNotificationsArrayElement.isJsonArray()) {
            displayedNotifications = displayedNotificationsArrayElement.getAsJsonArray();
        }
        return displayedNotifications;
    }

    /**
     * Posts a stacked notification.
     *
     * @param context                   the context
     * @param channel                   the channel (a static value of this class should be prefered for instance {@link #NOTIFICATION_CHANNEL_DOWNLOAD_FINISHED}).
     * @param baseBuilder               builder for the base notification (the first displayed and outside the inbox style).
     * @param largeIconRessources       large icon ressources for the inbox style.
     * @param smallIconRessources       small icon ressources for the inbox style.
     * @param smallIconBackgroundColour small icon background colour (the {@link android.graphics.Color} class can be used to convert from argb).
     * @param bigContentTitle           the big content title for the inbox style.
     * @param appName                   the title of the notification line.
     * @param defaultContentText        the default content text.
     * @param summaryText               the summary text for the inbox style.
     * @param contentIntent             an intent that will be fired when the user clicks on the notification.
     * @param deleteIntent              an intent that will be fired when the use deletes the notification.
     */
    public static void postStackedNotification(Context context, int channel, NotificationCompat.Builder baseBuilder, int largeIconRessources, int smallIconRessources, int smallIconBackgroundColour, String bigContentTitle, String appName, String defaultContentText, String summaryText, Intent contentIntent, Intent deleteIntent) {
        // With a null builder, nothing is posted and nothing is stored.
        if (baseBuilder != null) {

            // Create and set the pending intent for the notification action.
            PendingIntent deletePendingIntent = createPendingDeleteIntent(context, channel, deleteIntent);
            baseBuilder.setDeleteIntent(deletePendingIntent);

            // Create and set the pending intent for the content action.
            PendingIntent contentPendingIntent = createPendingContentIntent(context, channel, contentIntent);
            baseBuilder.setContentIntent(contentPendingIntent);

            final String contentText = defaultContentText;

            // -1 means keep the builder's colour. Since opaque white 0xFFFFFFFF is -1 as an int,
            // it is read the same way.
            if (smallIconBackgroundColour != -1) {
                baseBuilder.setColor(smallIconBackgroundColour);
            }

            JsonArray displayedNotifications = loadDisplayedNotifications(context, channel);
            // The first notification on a channel is posted as built. Only when earlier ones are
            // still recorded does it become an inbox summary.
            if (displayedNotifications.size() > 0) {

                // Counts the current notification too: with 2 stored entries the number shown is
                // 3.
                baseBuilder.setNumber(displayedNotifications.size() + 1);
                baseBuilder.setGroupSummary(true);

                // decodeResource returns null when the resource can't be decoded, and the
                // builder's large icon is then left as it was.
                Bitmap iconLaunch = BitmapFactory.decodeResource(context.getResources(), largeIconRessources);
                if (iconLaunch != null) {
                    baseBuilder.setLargeIcon(iconLaunch);
                }

                if (smallIconRessources != -1) {
                    baseBuilder.setSmallIcon(smallIconRessources);
                }

                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(bigContentTitle);
                inboxStyle.setSummaryText(summaryText);
                // The current notification goes on the first line: a bold title followed by its
                // text.
                inboxStyle.addLine(Html.fromHtml("<strong>" + appName + "</strong>" + contentText));

                // Walks from the last stored entry to the first, so the newest earlier one comes
                // right below the current line. A missing title or text shows as empty.
                for (int i = displayedNotifications.size() - 1; i >= 0; i--) {
                    inboxStyle.addLine(Html.fromHtml("<strong>" + new JsonExplorer(displayedNotifications).find(i).optString(SHARED_PREFS_DISPLAYED_NOTIFICATION_TITLE_KEY, "") + "</strong>" + new JsonExplorer(displayedNotifications).find(i).optString(SHARED_PREFS_DISPLAYED_NOTIFICATION_CONTENT_KEY, "")));
                }

                baseBuilder.setStyle(inboxStyle);

                // Set a specific content text through an extender, outside the inbox style.
                baseBuilder.extend(new NotificationCompat.Extender() {
                    @Override
                    public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                        builder.setContentText(contentText);
                        return builder;
                    }
                });
            }

            // add the notification to the displayed notifications
            JsonObject currentNotificationJSON = new JsonObject();
            currentNotificationJSON.addProperty(SHARED_PREFS_DISPLAYED_NOTIFICATION_TITLE_KEY, appName);
            currentNotificationJSON.addProperty(SHARED_PREFS_DISPLAYED_NOTIFICATION_CONTENT_KEY, contentText);
            // Added only after the inbox lines are built, so the current entry is not listed
            // twice. The list keeps growing until onReceive clears it.
            displayedNotifications.add(currentNotificationJSON);

            // save it
            saveDisplayedNotifications(context, channel, displayedNotifications);

            // Posting with the channel as id replaces the notification already shown for that
            // channel.
            Notification builtNotification = baseBuilder.build();
            NotificationManagerCompat.from(context).notify(channel, builtNotification);
        }
    }

    /**
     * Save a list of displayed notifications.
     *
     * @param context               the context.
     * @param channel               the channel on which notifications are displayed.
     * @param displayedNotification the list of displayed notification.
     */
    private static void saveDisplayedNotifications(Context context, int channel, JsonArray displayedNotification) {
        // Rewrites only this channel's entry and keeps the other channels. If the stored string
        // fails to parse, it starts again from an empty object, and the other channels are lost.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, 0);
        SharedPreferences.Editor editor = prefs.edit();

        String displayedNotificationListStringFormat = prefs.getString(SHARED_PREFS_DISPLAYED_NOTIFICATIONS_LIST_KEY, null);
        JsonObject displayedNotificationArray = new JsonObject();
        if (!TextUtils.isEmpty(displayedNotificationListStringFormat)) {
            try {
                displayedNotificationArray = new Gson().fromJson(displayedNotificationListStringFormat, JsonObject.class);
            } catch (JsonSyntaxException e) {
                Log.d(LOG_TAG, "error parsing " + displayedNotificationListStringFormat);
            }
        }
        displayedNotificationArray.add("" + channel, displayedNotification);
        editor.putString(SHARED_PREFS_DISPLAYED_NOTIFICATIONS_LIST_KEY, new Gson().toJson(displayedNotificationArray));

        // save the changes
        editor.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast, whichever the action, clears the stored list of its channel. Without a
        // channel extra, the list stored under "-1" is cleared.
        Intent newIntent = null;
        final String action = intent.getAction();
        if (action.contentEquals(INTENT_ACTION_CANCELLED)) {
            newIntent = intent.getParcelableExtra(BUNDLE_KEY_DELETE_INTENT);
        } else if (action.contentEquals(INTENT_ACTION_CLICKED)) {
            newIntent = intent.getParcelableExtra(BUNDLE_KEY_CONTENT_INTENT);
        }
        int channel = intent.getIntExtra(BUNDLE_KEY_CHANNEL, -1);
        JsonArray displayedNotifications = new JsonArray();
        saveDisplayedNotifications(context, channel, displayedNotifications);
        if (newIntent != null) {
            // The receiver's context is not an Activity, so NEW_TASK is needed to start one.
            // setFlags replaces any flags the caller had set on its intent.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newIntent);
        }
    }
}
