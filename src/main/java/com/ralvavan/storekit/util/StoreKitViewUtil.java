package com.ralvavan.storekit.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.graphics.Palette;
import android.text.Html;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.util.palette.StoreKitPalette;
import com.ralvavan.storekit.view.SKSnackbar;
import com.ralvavan.storekit.view.cellview.BaseCellView;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.view.StoreModelUtils;

import com.facebook.common.references.CloseableReference;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;

public class StoreKitViewUtil {

    public static final int WIDTH_TYPE = 10;
    public static final int HEIGHT_TYPE = 11;

    public static final int SHARE_APP_TYPE = 0;
    public static final int SHARE_ISSUE_TYPE = 1;

    public static final float DEFAULT_RATIO = 0.8f;

    public static int getBorderSize(Context context) {
        // This is the corner radius plus the elevation plus the grid interspace on both sides. For
        // example 4 + 2 + 2 * 8 = 22 px.
        return context.getResources().getDimensionPixelOffset(R.dimen.cellview_cardCornerRadius)
                + context.getResources().getDimensionPixelOffset(R.dimen.cellview_cardElevation)
                + context.getResources().getDimensionPixelOffset(R.dimen.storekit_detailview_category_grid_interspace) * 2;
    }

    /**
     * @param context    the current context
     * @param numColumns the number of desired columns
     * @param widthSize  width of the parent
     */
    public static Point getGridItemSizeFromWidth(Context context,
                                                 int numColumns, int widthSize, float defaultRatio) {
        Point point = new Point();
        // With zero or negative columns, a (0, 0) point is returned.
        if (numColumns > 0) {
            int textViewTotalHeight = BaseCellView.getTextViewTotalHeight(context);
            point.x = widthSize / numColumns;
            // Each cell is the column width divided by the ratio, plus the text height. With width
            // 800, 4 columns and ratio 0.8, x = 200 and y = 250 + text height, before the border
            // is added.
            point.y = Math.round((float) widthSize / numColumns / defaultRatio + textViewTotalHeight);
            point.y += getBorderSize(context);
        }
        return point;
    }

    /**
     * @param context       the current context
     * @param heightSize    height of the parent
     * @param numberDisplay width of the parent
     * @param defaultRatio  the current ratio
     */
    public static Point getGridItemSizeFromHeight(Context context,
                                                  int heightSize, int numberDisplay, float defaultRatio) {
        Point point = new Point();
        int textViewTotalHeight = BaseCellView.getTextViewTotalHeight(context);

        // A height of zero or less returns a (0, 0) point.
        if (heightSize > 0) {
            // The cover width is the height left after the text, scaled by the ratio. With height
            // 400, text 50 and ratio 0.8, that is 280. A numberDisplay of 1000 then gives 3
            // columns, and y = round(1000 / 3 / 0.8 + 50) = 467, plus the border.
            float withHeight = (heightSize - textViewTotalHeight) * defaultRatio;
            int numColumns = Math.max(1, (int) Math.floor(numberDisplay / withHeight));
            point.x = (int) withHeight;
            point.y = Math.round((float) numberDisplay / numColumns / defaultRatio + textViewTotalHeight);
            point.y += getBorderSize(context);
        }
        return point;
    }


    /**
     * Get the desired height or width depending on the screen dimensions and the desired percent
     *
     * @param context    the current context
     * @param type       HEIGHT_TYPE or WIDTH_TYPE
     * @param percent    the desired percent of the screen
     * @param removeSize size removed on each side
     */
    public static int getPercentScreen(Context context, int type, int percent, int removeSize) {
        Display display = ((WindowManager) context
                .getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
        Point realScreenSize = new Point();
        display.getSize(realScreenSize);
        int _screenSize;
        if (HEIGHT_TYPE == type) {
            _screenSize = realScreenSize.y;
        } else {
            _screenSize = realScreenSize.x;
        }

        // removeSize is taken off both sides before applying the percent. A 1080 px screen,
        // removeSize 20 and 50% give 520. Any type other than HEIGHT_TYPE uses the width.
        return (int) ((_screenSize - removeSize * 2) / 100F * percent);
    }

    /**
     * Extract the ratio form the content json
     */
    public static float getRatioDimensions(HashMap<String, Object> content) {
        HashMap<String, Object> physical = CollectionsUtils.optHashMapFromMap(content, "physicalData", new HashMap<String, Object>());
        HashMap<String, Object> coverData = CollectionsUtils.optHashMapFromMap(physical, "cover", new HashMap<String, Object>());

        int height = CollectionsUtils.optIntFromMap(coverData, "height", 0);
        int width = CollectionsUtils.optIntFromMap(coverData, "width", 0);
        // The result is width over height, so 600 x 800 gives 0.75. A missing or zero dimension
        // falls back to DEFAULT_RATIO.
        if (height != 0 && width != 0) {
            return (float) width / height;
        }
        return DEFAULT_RATIO;
    }

    /**
     * Get status bar height
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen, and then the height is 0.
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Change the dominant colors depending of the values extracted from the {@link Palette}.
     * Then, notify the palette listeners.
     *
     * @param context the current context
     * @param palette (can be null)
     */
    public static void changeTheme(Context context, @Nullable Palette palette) {
        // Contexts that do not implement the palette interface are left unchanged.
        if (context instanceof StoreKitPalette.StoreKitPaletteInterface) {
            final StoreKitPalette.StoreKitPaletteInterface skpi = (StoreKitPalette.StoreKitPaletteInterface) context;
            Resources resources = context.getResources();
            int defaultDarkColor;
            int defaultLightColor;
            if (palette != null) {
                //If the appropriate res is given, change the dark and light colors depending of the previously generated palette.
                defaultDarkColor = palette.getDarkMutedColor(palette.getDarkVibrantColor(resources.getColor(R.color.app_solid_primary_color)));
                defaultLightColor = palette.getLightMutedColor(palette.getLightVibrantColor(resources.getColor(R.color.app_solid_primary_color)));
            } else {
                //If palette is null, use the current palette colors with the primary colour as default
                StoreKitPalette storeKitPalette = skpi.getStoreKitPalette();
                defaultDarkColor = storeKitPalette.getDarkColor(resources.getColor(R.color.app_solid_primary_color));
                defaultLightColor = skpi.getStoreKitPalette().getLightColor(resources.getColor(R.color.app_solid_primary_color));
            }
            skpi.getStoreKitPalette().setDarkColor(defaultDarkColor);
            skpi.getStoreKitPalette().setLightColor(defaultLightColor);
            // Listeners get the palette argument itself, which is null when the current colors
            // were kept.
            skpi.getStoreKitPalette().notifyPaletteListener(palette);
        }
    }

    /**
     * Blur the given bitmap into a new bitmap created by the given factory, with a blur radius of 20.
     *
     * @param context        the current context
     * @param originalBitmap the bitmap to blur
     * @param bitmapFactory  the bitmap factory that will produce blurred bitmap
     * @return The blurred bitmap reference or null if blurring failed.
     */
    @Nullable
    public static CloseableReference<Bitmap> postProcessorActionBlur(Context context, Bitmap originalBitmap, PlatformBitmapFactory bitmapFactory) {
        return postProcessorActionBlur(context, originalBitmap, bitmapFactory, 20);
    }


    /**
     * Blur the given bitmap into a new bitmap created by the given factory.
     *
     * @param context        the current context
     * @param originalBitmap the bitmap to blur
     * @param bitmapFactory  the bitmap factory that will produce blurred bitmap
     * @param radius         the blur radius
     * @return The blurred bitmap reference or null if blurring failed.
     */
    @Nullable
    public static CloseableReference<Bitmap> postProcessorActionBlur(Context context, Bitmap originalBitmap, PlatformBitmapFactory bitmapFactory, int radius) {
        // Any exception, including one from the factory, is logged and makes the method return
        // null.
        CloseableReference<Bitmap> bitmapRef = null;
        CloseableReference<Bitmap> result = null;

        try {
            bitmapRef = bitmapFactory.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight());
            BitmapUtils.fastblur(context, originalBitmap, bitmapRef.get(), radius);
            result = CloseableReference.cloneOrNull(bitmapRef);
        } catch (Exception e) {
            Log.d("IssueDetail", "Exception while blurring bitmap");
            e.printStackTrace();
        } finally {
            // The finally block runs on success and failure alike, so bitmapRef is always passed
            // to closeSafely. The caller gets only the reference returned by cloneOrNull.
            CloseableReference.closeSafely(bitmapRef);
        }

        return result;
    }

    /**
     * Hack to remove the decor view of the given activity from the running transitions
     *
     * @param activity from which we are removing the decor view
     */
    public static void removeActivityFromTransitionManager(Activity activity) {
        try {
            // sRunningTransitions is a private static field of TransitionManager, reached by
            // reflection, so get() ignores its argument. If the field is absent or inaccessible,
            // the exception is only printed and nothing is removed.
            Field runningTransitionsField = TransitionManager.class.getDeclaredField("sRunningTransitions");
            runningTransitionsField.setAccessible(true);

            ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> runningTransitions =
                    (ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>) runningTransitionsField.get(TransitionManager.class);

            // The map sits behind a ThreadLocal, so only transitions started on the calling thread
            // are seen. Call this on the thread that ran them.
            if (runningTransitions.get() != null && runningTransitions.get().get() != null) {
                ArrayMap<ViewGroup, ArrayList<Transition>> map = runningTransitions.get().get();
                // Entries are keyed by the root ViewGroup of each transition, so only transitions
                // begun on this activity's decor view are dropped.
                View view = activity.getWindow().getDecorView();
                if (map.containsKey(view)) {
                    map.remove(view);
                }
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Display or hide progressbar
     *
     * @param view       progressbar view
     * @param visibility true for visibility / false for invisibility
     *
     * @return ViewGroup progressbar ViewGroup
     */
    public static ViewGroup setProgressBar(ViewGroup view, boolean visibility) {
        ViewGroup progressbarContainer = (ViewGroup) view.findViewById(R.id.sk_progressBar_container);

        // The layout is inflated and attached to view only when showing. Hiding a view that never
        // had a progress bar does nothing and returns null.
        if (progressbarContainer == null && visibility) {
            progressbarContainer = (ViewGroup) LayoutInflater.from(view.getContext()).inflate(R.layout.sk_progressbar, view, true).findViewById(R.id.sk_progressBar_container);
        }

        if (progressbarContainer != null && visibility) {
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.sk_progressBar);
            TextView progressTextView = (TextView)view.findViewById(R.id.sk_progressBar_text);
            int darkColor = view.getResources().getColor(R.color.black_light_translucent);
            int lightColor = view.getResources().getColor(R.color.white_translucent);
            Drawable d = view.getBackground();
            boolean _shouldRestoreTheColor = false;
            if (d instanceof ColorDrawable) {
                ColorDrawable cd = (ColorDrawable) d;
                int colorDrawable = cd.getColor();
                // The background's alpha is forced opaque first, so a translucent background is
                // judged by its hue alone.
                colorDrawable = ColorUtils.setAlphaComponent(colorDrawable, 255);
                // If the dark color contrasts with the background below 2.6, the light color is
                // used. Backgrounds that are not a ColorDrawable always get the dark color.
                _shouldRestoreTheColor = ColorUtils.calculateContrast(darkColor, colorDrawable) < 2.6;
            }
            if (_shouldRestoreTheColor) {
                progressTextView.setTextColor(lightColor);
                progressBar.getIndeterminateDrawable().setColorFilter(lightColor, PorterDuff.Mode.MULTIPLY);
            } else {
                progressTextView.setTextColor(darkColor);
                progressBar.getIndeterminateDrawable().setColorFilter(darkColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        if (progressbarContainer != null) {
            progressbarContainer.setVisibility(visibility ? View.VISIBLE : View.GONE);
            BaseInterpolator interp = visibility ? new AccelerateDecelerateInterpolator() : new AccelerateInterpolator();

            // The alpha is reset before animating, so showing fades in from 0 and hiding starts
            // from 1, whatever alpha was left by a previous call.
            progressbarContainer.setAlpha(visibility ? 0f : 1f);

            progressbarContainer.animate()
                    .alpha(visibility ? 1f : 0f)
                    .setDuration(progressbarContainer.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime))
                    .setInterpolator(interp)
                    .start();
        }

        return progressbarContainer;
    }

    /**
     * Display  progressbar and hide progressbar after certain time
     *
     * @param view     progressbar view
     * @param duration delay in ms
     *
     * @return ViewGroup ViewGroup of progressbar
     */
    public static ViewGroup showProgressBar(final ViewGroup view, long duration) {
        final ViewGroup viewGroup = setProgressBar(view, true);

        // Each call posts its own hide, and it is never cancelled. Overlapping calls can hide a
        // bar that a later call has just shown.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                setProgressBar(view, false);
            }
        }, duration);

        return viewGroup;
    }

    /**
     * Apply the palette or theme colors to the layers of the given progress bar
     * @param context     the current context
     * @param progressBar the progress bar to color
     */
    public static void setProgressBarColorFilter(Context context, ProgressBar progressBar){
        int progressColor;
        int texteProgressColor;
        // Palette colors are used only when the palette flag is on and the context implements the
        // palette interface. Otherwise the kiosk theme's primary dark color is used.
        if (context.getResources().getBoolean(R.bool.app_is_palette_enable) && context instanceof StoreKitPalette.StoreKitPaletteInterface) {
            final StoreKitPalette.StoreKitPaletteInterface skpi = (StoreKitPalette.StoreKitPaletteInterface) context;
            progressColor = skpi.getStoreKitPalette().getDarkColor(ContextCompat.getColor(context, R.color.app_solid_control_background_color));
            texteProgressColor = skpi.getStoreKitPalette().getLightColor(ContextCompat.getColor(context, R.color.app_solid_text_light_color));
        } else {
            progressColor = StoreKitApplication.getInstance().getKioskTheme().getPrimaryDarkColor();
            texteProgressColor = ContextCompat.getColor(context, R.color.app_solid_text_light_color);
        }

        // The progress drawable must be a LayerDrawable with at least three layers: layer 0 is
        // tinted near-white, layer 1 gets the text color and layer 2 gets the progress color.
        LayerDrawable progressDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        Drawable line = progressDrawable.getDrawable(0);
        Drawable lineColor = progressDrawable.getDrawable(1);
        Drawable progress = progressDrawable.getDrawable(2);
        line.setColorFilter(Color.rgb(250, 250, 250), android.graphics.PorterDuff.Mode.SRC_ATOP);
        progress.setColorFilter(progressColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        lineColor.setColorFilter(texteProgressColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Generate the uri for a given resource.
     *
     * @return uri string
     */
    public static String getUriStringForResource(Resources resources, int resNameId) {
        return "res://"
                + resources.getResourcePackageName(resNameId)
                + File.separator
                + resNameId;
    }

    /**
     * Parse json to height
     *
     * @return int heights
     */
    public static int parseHeights(Context context, HashMap<String, Object> content) {
        HashMap<String, Object> physicalData =
                CollectionsUtils.optHashMapFromMap(content, "physicalData", new HashMap<String, Object>());
        // A missing physicalData or header map is replaced by an empty one, so the parser always
        // gets a map.
        HashMap<String, Object> dataHeader = CollectionsUtils.optHashMapFromMap(physicalData, "header", new HashMap<String, Object>());

        return StoreModelUtils.parseHeights(context, dataHeader);
    }

    /**
     * Generate the uri for a given resource.
     *
     * @return uri
     */
    public static Uri getUriForResource(Resources resources, int resNameId) {
        return Uri.parse(StoreKitViewUtil.getUriStringForResource(resources, resNameId));
    }

    /**
     * @param context       the current context
     * @param issueSharing  the issue to be shared
     * @param sharingType   SHARE_ISSUE or SHARE_APP
     * @param formattedUrl  the final url to share
     */
    public static void shareByViewType(@NonNull Context context, @Nullable final Issue issueSharing, @NonNull int sharingType, String formattedUrl) {
        String titleName = "";
        String issueName = "";
        // A null issue, or an issue with no title, shares with empty names instead of failing.
        if (issueSharing != null) {
            if(issueSharing.getTitle() != null) {
                titleName = issueSharing.getTitle().getName();
            }
            issueName = issueSharing.getName();
        }
        // The tracked type is the one returned by the chooser builder, not the app the user chose.
        String shareType = shareByViewType(context, titleName, issueName, sharingType, formattedUrl);
        trackShareInformationEvent(issueSharing, shareType);
    }

    /**
     * @param context       the current context
     * @param titleName     the name of the title
     * @param issueName     the name of the issue
     * @param sharingType   SHARE_ISSUE or SHARE_APP
     * @param formattedUrl  the final url to share
     * @return the type of share found among the available apps
     */
    public static String shareByViewType(@NonNull Context context, @Nullable String titleName, @Nullable String issueName, @NonNull int sharingType, String formattedUrl) {
        // The returned type comes from the last package in query order that matches a known name,
        // with "gmail" when none match. It does not tell which app the user picked.
        String shareType = "gmail";
        PackageManager pm = context.getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();
        String appName = context.getResources().getString(R.string.afsmt_app_name);

        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo infodInfo = resInfo.get(i);
            String packageName = infodInfo.activityInfo.packageName;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setComponent(new ComponentName(packageName, infodInfo.activityInfo.name));
            intent.setType("text/plain");

            // Mail apps are reached through the mail chooser below
            if (packageName.contains("android.email")) {
                shareType = "email";
            } else if (packageName.contains("android.gm")) {
                shareType = "gmail";
            } else if (packageName.contains("twitter")) {
                shareType = "twitter";
                intent.putExtra(Intent.EXTRA_TEXT, sharingType == SHARE_APP_TYPE
                        ? String.format(Locale.getDefault(), context.getResources().getString(R.string.app_share_twitter), appName, formattedUrl)
                        : String.format(Locale.getDefault(), context.getResources().getString(R.string.issue_detail_share_twitter), titleName, issueName, formattedUrl));
                intentList.add(new LabeledIntent(intent, packageName, infodInfo.loadLabel(pm), infodInfo.icon));
            } else if (packageName.contains("facebook")) {
                shareType = "facebook";
                if (sharingType == SHARE_APP_TYPE) {
                    intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), context.getResources().getString(R.string.app_share_facebook), appName, formattedUrl));
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), context.getResources().getString(R.string.issue_detail_share_facebook), titleName, issueName, formattedUrl));
                }
                intentList.add(new LabeledIntent(intent, packageName, infodInfo.loadLabel(pm), infodInfo.icon));
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, sharingType == SHARE_APP_TYPE
                        ? String.format(Locale.getDefault(), context.getResources().getString(R.string.app_share_facebook), appName, formattedUrl)
                        : String.format(Locale.getDefault(), context.getResources().getString(R.string.issue_detail_share_facebook), titleName, issueName, formattedUrl));
                intentList.add(new LabeledIntent(intent, packageName, infodInfo.loadLabel(pm), infodInfo.icon));
            }
        }

        //Share by mail specifically
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, sharingType == SHARE_APP_TYPE
                ? String.format(Locale.getDefault(), context.getResources().getString(R.string.share_app_mail_subject_label), appName)
                : String.format(Locale.getDefault(), context.getResources().getString(R.string.share_issue_mail_subject_label), titleName));

        // The mail body is parsed from HTML, so EXTRA_TEXT holds styled text rather than the raw
        // markup.
        emailIntent.putExtra(Intent.EXTRA_TEXT, sharingType == SHARE_APP_TYPE
                ? Html.fromHtml(String.format(Locale.getDefault(), context.getResources().getString(R.string.app_share_mail), appName, formattedUrl))
                : Html.fromHtml(String.format(Locale.getDefault(), context.getResources().getString(R.string.issue_detail_share_mail), titleName, issueName, formattedUrl)));

        // The chooser targets mailto handlers, and the per-app intents are added as extra choices,
        // so every resolved app except mail apps shows up once.
        Intent openInChooser = Intent.createChooser(emailIntent, context.getResources().getString(R.string.share_intent_title));
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
        context.startActivity(openInChooser);
        return shareType;
    }

    /**
     * @param context  the current context
     * @param issueId  the id of the issue to be shared
     */
    public static void shareIssueType(@NonNull final Context context, @NonNull String issueId) {
        // An empty or null id does nothing and never queries the issue manager.
        if (!TextUtils.isEmpty(issueId)) {
            // The callback may be called more than once. lastResult keeps the latest successful
            // object, so a failed later call still shares the earlier result.
            StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager().retrieveIssueKiosk(issueId, 259, new Callback<IssueKiosk>() {
                private IssueKiosk lastResult = null;

                @Override
                public void callback(@Nullable IssueKiosk object, int flags, @NonNull ConnectionError connectionError) {
                    if(ConnectionError.isSuccess(connectionError)) {
                        lastResult = object;
                    }

                    // Sharing happens only on a call whose flags lack bit 0x10000, and only once
                    // some call has succeeded.
                    if((flags & 0x10000) == 0 && lastResult != null) {
                        shareByViewType(context, lastResult,SHARE_ISSUE_TYPE, buildIssueSharingUrl(context, lastResult.getId()));
                    }
                }
            });
        }
    }

    /**
     * @param context       the current context
     * @param issueSharing  the issue to be shared
     */
    public static void shareIssueType(Context context, Issue issueSharing) {
        if (issueSharing != null) {
            shareByViewType(context, issueSharing, SHARE_ISSUE_TYPE, buildIssueSharingUrl(context, issueSharing.getId()));
        }
    }

    @NonNull
    public static String buildIssueSharingUrl(@NonNull Context context, @NonNull String issueId) {
        // This yields "<issue base url>/<package name>/<issue id>".
        return new StringBuilder(StoreKitApplication.getInstance().getSocialSharingData().getIssueBaseUrl())
                .append("/")
                .append(context.getPackageName())
                .append("/")
                .append(issueId).toString();
    }

    /////////////////TRACKING/////////////
    public static void trackShareInformationEvent(Issue issueRef, String shareType) {
        ISKTracking trackingController = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
        // A null issue is allowed, and the title reference then becomes null too.
        trackingController.onTrackEvent(trackingController.createKioskElementEvent()
                .setIssueRef(issueRef)
                .setTitleRef(issueRef != null ? issueRef.getTitle() : null)
                .setMetadata(shareType)
                .setType(22));
    }

    /**
     * checkNetworkAvailability Checks if there is an internet connection and display the snackbar with a "No internet" message if not.
     *
     * @return true if there is an internet connection
     */
    public static boolean checkNetworkAvailability(View view) {
        boolean havingNetwork = Internet.checkInternetConnection(view.getContext());
        // The snackbar is shown as a side effect, so callers should not show their own offline
        // message as well.
        if (!havingNetwork) {
            SKSnackbar.makeNoInternetSnackBar(view, null).show();
        }
        return havingNetwork;
    }

}
