/*
 * Receives notifications from the reflow page's JavaScript and turns them into actions on the
 * ReflowWebViewActivity, which must be its context. Messages arrive either as an array or as a
 * JSON array string that Gson parses into the same array form. The first element selects share or
 * analytics; otherwise every string element is checked for ready, loaded, exit, currentArticleId
 * or a target. UI work is posted with runOnUiThread, since JavaScript interface calls arrive off
 * the main thread. The last notification name and target id are kept for the getters.
 */
package com.ralvavan.dp.reader.reflow;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ralvavan.dp.reader.stats.StatsController;
import com.ralvavan.utils.Debug;
import com.google.gson.Gson;

/**
 * Class used to interface with javascript
 */
public class ReflowWebJavascriptInterface {
    private static final String REFLOW_WEB_INTERFACE_TAG = "ReflowWebAppInterface";
    /**
     * Name of the last handled notification, or null after a null array.
     */
    private String _notification;
    private String _reflowTarget;
    Context _context;

    /**
     * Constructor instantiates the local context
     */
    ReflowWebJavascriptInterface(Context context) {
        _context = context;
    }

    public String getNotification() {
        return _notification;
    }

    public String getReflowTarget() {
        return _reflowTarget;
    }

    @JavascriptInterface
    public void handleReaderNotification(final Object[] notifications) {
        if (notifications != null) {

            // A share needs at least four elements. The second is passed to shareContent as a
            // string and the fourth as it is.
            if (notifications.length >= 4 && ((String) notifications[0]).equalsIgnoreCase("share")) {
                _notification = "share";
                if (Debug.LOGENABLED)
                    Log.d(REFLOW_WEB_INTERFACE_TAG, "share");

                ((ReflowWebViewActivity) _context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ReflowWebViewActivity reflowWebViewActivity = (ReflowWebViewActivity) _context;
                        reflowWebViewActivity.shareContent((String) notifications[1], notifications[3]);
                    }
                });
            } else if (notifications.length == 2 && ((String) notifications[0]).equalsIgnoreCase("analyticsArticleChanged")
                    && !TextUtils.isEmpty((String) notifications[1])) {
                // Only an exact pair with a non-empty article id counts as a page view.
                StatsController.getInstance(_context.getApplicationContext()).pageViewed((String) notifications[1]);
            } else {
                // Each string element is checked on its own. So ["currentArticleId", "a12"]
                // records currentArticleId for the first element, then treats "a12" as a target
                // and calls setReflowTargetId with notifications[1].
                for (Object fieldLoop : notifications) {
                    if (fieldLoop instanceof String) {
                        String field = (String) fieldLoop;
                        Activity activity;
                        Runnable r;
                        // ready asks the activity to load the reflow content.
                        if (field.equalsIgnoreCase("ready")) {
                            _notification = "ready";
                            if (Debug.LOGENABLED)
                                Log.d(REFLOW_WEB_INTERFACE_TAG, "ready");
                            activity = (ReflowWebViewActivity) _context;
                            r = new Runnable() {
                                @Override
                                public void run() {
                                    ((ReflowWebViewActivity) _context).loadReflow();
                                }
                            };
                        } else if (field.equalsIgnoreCase("loaded")) {
                            // loaded and currentArticleId only record the notification name and
                            // post nothing.
                            _notification = "loaded";
                            if (Debug.LOGENABLED)
                                Log.d(REFLOW_WEB_INTERFACE_TAG, "loaded");
                            continue;
                        } else if (field.equalsIgnoreCase("exit")) {
                            // exit finishes the activity on the UI thread, and any failure is
                            // printed.
                            _notification = "exit";
                            ((ReflowWebViewActivity) _context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ((ReflowWebViewActivity) _context).finish();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            if (Debug.LOGENABLED)
                                Log.d(REFLOW_WEB_INTERFACE_TAG, "exit");
                            continue;
                        } else if (field.equalsIgnoreCase("currentArticleId")) {
                            _notification = "currentArticleId";
                            if (Debug.LOGENABLED)
                                Log.d(REFLOW_WEB_INTERFACE_TAG, "currentArticleId");
                            continue;
                        } else {
                            // Any other string counts as a target, and the second element becomes
                            // the target id, whichever element matched.
                            _reflowTarget = (String) notifications[1];
                            if (Debug.LOGENABLED)
                                Log.d(REFLOW_WEB_INTERFACE_TAG, "target id = " + _reflowTarget);
                            activity = (ReflowWebViewActivity) _context;
                            r = new Runnable() {
                                @Override
                                public void run() {
                                    ((ReflowWebViewActivity) _context).setReflowTargetId(_reflowTarget);
                                }
                            };
                        }
                        // Runs the ready or target action chosen above on the UI thread.
                        activity.runOnUiThread(r);
                    }
                }
            }
        } else {
            // A null array clears both stored values.
            _notification = null;
            _reflowTarget = null;
            if (Debug.LOGENABLED) {
                Log.d(REFLOW_WEB_INTERFACE_TAG, "notifcation null");
                Log.d(REFLOW_WEB_INTERFACE_TAG, "target id = null");
            }
        }
    }

    @JavascriptInterface
    public void handleReaderNotificationJSON(String notifications) {
        Gson gson = new Gson();

        try {
            // Gson turns a JSON array string such as ["ready"] into an Object array, with JSON
            // strings becoming String elements so the string checks apply. Malformed JSON is
            // printed and ignored.
            Object[] notificationsArray = gson.fromJson(notifications, Object[].class);
            handleReaderNotification(notificationsArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
