/*
 * Builds and shows AlertDialogs in three forms. There is an informational dialog with a single OK
 * button, and a question dialog that reports the user's choice through SimpleQuestionListener
 * together with an opaque caller tag. The third shows a raw HTML resource in a WebView. The
 * question dialog exists with and without an explicit theme; the shorter overloads and
 * metaDataDialogue forward to one of them. A question dialog shows either a text message or, when
 * there is no text, a View passed as the tag.
 */
package com.ralvavan.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.IOException;

public class DialogUtils {

    /**
     * Methode qui affiche une pop-up de description/selection des metas.
     *
     * @param context
     * @param view
     * @param titre
     * @param posButtonText
     * @param negButtonText
     * @param listener
     */
    public static void metaDataDialogue(Context context, View view, final String titre, final String posButtonText, final String negButtonText,
                                        final SimpleQuestionListener listener) {


        // With a null question the view becomes the dialog content, and is also handed back as the
        // tag in listener calls; a null view makes the call throw.
        AlertDialog alert = DialogUtils.showSimpleQuestionDial(context, -1, titre, null, posButtonText, negButtonText, listener, view);
        // Lets the window resize when the soft keyboard opens, so input fields inside the view
        // stay visible.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    /**
     * Builds the dialog inside a Runnable so it can be run on the UI thread when the context is an
     * Activity.
     */
    public static void showSimpleDialog(final Context context, final int theme, final int iconRessourceID, final String title, final String message,
                                        final Runnable onCloseRunnable) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A theme of -1 means the builder is created without an explicit theme.
                AlertDialog.Builder builder =
                        (theme != -1) ?
                                new AlertDialog.Builder(context, theme) :
                                new AlertDialog.Builder(context);

                // A cancelable dialog can be dismissed with Back, which goes through the cancel
                // listener below.
                builder.setCancelable(true);
                // An icon of -1 means no icon, and a null title means no title.
                if (iconRessourceID != -1)
                    builder.setIcon(iconRessourceID);
                if (title != null)
                    builder.setTitle(title);

                builder.setMessage(message);
                // The close callback runs after OK and after cancel alike; when it is non-null,
                // the context must be an Activity for the cast.
                builder.setPositiveButton("OK", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onCloseRunnable != null)
                            ((Activity) context).runOnUiThread(onCloseRunnable);
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (onCloseRunnable != null)
                            ((Activity) context).runOnUiThread(onCloseRunnable);
                    }
                });
                AlertDialog alert = builder.show();
                // Applied after show because it acts on the created dialog; touching outside then
                // counts as a cancel.
                alert.setCanceledOnTouchOutside(true);
            }
        };
        // Non-Activity contexts run the builder on the calling thread, which must already be able
        // to show UI.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(runnable);
        } else {
            runnable.run();
        }


    }

    public static void showSimpleDialog(final Context context, final int iconRessourceID, final String title, final String message,
                                        final Runnable onCloseRunnable) {
        // Forwards with theme -1, so the default-theme builder is used.
        showSimpleDialog(context, -1, iconRessourceID, title, message, onCloseRunnable);
    }

    /**
     * Show a simpleQuestionDial
     *
     * @param context
     * @param theme               new Theme to use for Dialog
     * @param iconRessourceID
     * @param title
     * @param question
     * @param positiveButtonText
     * @param negativeButtonText
     * @param listener
     * @param userTag
     * @return
     */
    @SuppressLint("NewApi")
    public static AlertDialog showSimpleQuestionDial(Context context, int theme, final int iconRessourceID, final String title, final String question,
                                                     final String positiveButtonText, final String negativeButtonText, final SimpleQuestionListener listener, final Object userTag) {

        // The theme is passed to the builder unchanged, with no -1 check as in showSimpleDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);


        builder.setCancelable(true);
        if (iconRessourceID != -1)
            builder.setIcon(iconRessourceID);
        builder.setTitle(title);
        // Fires on Back or on touching outside, never after a button press, which dismisses
        // instead of canceling.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null)
                    listener.dialogCancelled(userTag);
            }
        });

        // Content is chosen in order: text message first, then the tag as a View; if neither is
        // present, the dialog is not built at all.
        if (question != null) {
            builder.setMessage(question);
        } else if (userTag instanceof View) {
            builder.setView((View) userTag);
        } else {
            throw new RuntimeException("Couldn't determine appropriate content for SimpleQuestionDial  (question == null and userTag not instanceof View)");
        }


        // A null negative text produces a dialog with only the positive button.
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismisses before notifying, so the listener sees the dialog already closed.
                    dialog.dismiss();
                    if (listener != null)
                        listener.dialogResponse(false, userTag);
                }
            });
        }

        builder.setPositiveButton(positiveButtonText, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null)
                    listener.dialogResponse(true, userTag);
            }
        });


        // The shown dialog is returned so callers can adjust it, as metaDataDialogue does with the
        // soft-input mode.
        AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(true);

        return alert;
    }

    /**
     * Show a simpleQuestionDial
     *
     * @param context
     * @param iconRessourceID
     * @param title
     * @param question
     * @param positiveButtonText
     * @param negativeButtonText
     * @param listener
     * @param userTag
     * @return
     */
    public static AlertDialog showSimpleQuestionDial(Context context, final int iconRessourceID, final String title, final String question,
                                                     final String positiveButtonText, final String negativeButtonText, final SimpleQuestionListener listener, final Object userTag) {

        // The same flow as the themed overload, but with the builder's default theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);


        builder.setCancelable(true);
        if (iconRessourceID != -1)
            builder.setIcon(iconRessourceID);
        builder.setTitle(title);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null)
                    listener.dialogCancelled(userTag);
            }
        });

        if (question != null) {
            builder.setMessage(question);
        } else if (userTag instanceof View) {
            builder.setView((View) userTag);
        } else {
            throw new RuntimeException("Couldn't determine appropriate content for SimpleQuestionDial  (question == null and userTag not instanceof View)");
        }


        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (listener != null)
                        listener.dialogResponse(false, userTag);
                }
            });
        }

        builder.setPositiveButton(positiveButtonText, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null)
                    listener.dialogResponse(true, userTag);
            }
        });


        AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(true);

        return alert;
    }

    /**
     * Show a simpleQuestionDial
     *
     * @param context
     * @param iconRessourceID
     * @param title
     * @param question
     * @param positiveButtonText
     * @param negativeButtonText
     * @param listener
     */
    public static void showSimpleQuestionDial(Context context, final int iconRessourceID, final String title, final String question,
                                              final String positiveButtonText, final String negativeButtonText, final SimpleQuestionListener listener) {
        // Passes a null tag, so a null question makes the delegate throw instead of showing a
        // view.
        showSimpleQuestionDial(context, iconRessourceID, title, question, positiveButtonText, negativeButtonText, listener, null);
    }

    /**
     * Methode qui affiche une pop-up d'info avec un bouton "OK"
     *
     * @param context
     * @param title
     * @param resource
     * @throws java.io.IOException
     */
    public static void createHTMLDialog(Context context, final String title, int resource) throws IOException {
        // Shows a raw HTML resource in a WebView with a plain OK button that only closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        WebView viewDialog = new WebView(context);

        // Load the raw HTML resource into the web view.
        String html = ResourceUtils.loadRawResourceString(context.getResources(), resource);
        // With a null base URL, the HTML is rendered without a base for resolving relative links.
        viewDialog.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);


        builder.setView(viewDialog);
        builder.setTitle(title);

        // A null listener is enough because the dialog dismisses itself on a button press.
        builder.setPositiveButton("OK", null);

        AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(true);
    }

    /**
     * Callback used by showSimpleQuestionDial
     */
    public interface SimpleQuestionListener {
        /**
         * Called after the dialog is dismissed, with true for the positive button and the tag
         * given when the dialog was shown.
         */
        void dialogResponse(boolean isPositive, Object userTag);

        /**
         * Called when the dialog is canceled without a button press, with the same tag.
         */
        void dialogCancelled(Object userTag);
    }



}
