/*
 * Launches the document reader for a kiosk issue. startReader reads the optional extras map
 * through the four get* helpers and turns what it finds into reader-side objects. It loads them
 * into an IReaderFactory along with integrity data, the decryption key, glasspane bar classes, the
 * GUI file, the title, a back-press listener and the theme from setReaderCustomTheme, then lets
 * the factory choose the activity to start. Touch input stays locked during the launch: it is
 * released two seconds after the start request, or at once if the document type cannot be
 * determined. After start returns, the issue id goes to _helper as a recent issue, whichever
 * callback runs.
 */
package com.pelnenex.gongchengshibaodian.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskwidgets.dal.SettingsManager;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.model.IssueData;
import com.ralvavan.dp.reader.model.UserData;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.sdk.ThemeUtils;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.ralvavan.kiosk.R;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.SafeHandler;
import com.pelnenex.gongchengshibaodian.reader.glasspane.CustomBookmarksBar;
import com.pelnenex.gongchengshibaodian.reader.glasspane.CustomSearchBar;
import com.pelnenex.gongchengshibaodian.reader.glasspane.CustomThumbnailsBrowseBar;
import com.pelnenex.gongchengshibaodian.reader.glasspane.CustomToolbar;
import com.pelnenex.gongchengshibaodian.reader.glasspane.TableOfContentBar;
import com.pelnenex.gongchengshibaodian.reader.glasspane.reflow.ReflowBar;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * AndroidAnnotations singleton bean with _helper injected; ContextKioskUtils does the same wiring
 * directly.
 */
@EBean(scope = EBean.Scope.Singleton)
public class KioskUtils {

    /**
     * Request code passed to startActivityForResult; the calling activity's onActivityResult can
     * use it to tell results from the reader apart.
     */
    public static final int REQUEST_CODE_READER = 4816;

    /**
     * If the extras contain this key, whatever its value, the reader starts in a new, cleared
     * task.
     */
    public static final String FROM_EXTERNAL_LINK_EXTRA = "FROM_EXTERNAL_LINK_EXTRA";

    /**
     * Must be set before startReader runs, because startReader ends by calling addRecentIssue on
     * it.
     */
    @Bean
    Helper _helper;

    /**
     * The builder is reused. The first build gives the page theme: white window and UI backgrounds
     * with the accent color. The second build changes only the UI background, so the bars keep the
     * white window and the same accent.
     */
    private void setReaderCustomTheme(IReaderFactory factory) {
        // Issue body theme
        ThemeUtils.Builder bodyThemeBuilder = new ThemeUtils.Builder();
        bodyThemeBuilder.setWindowBackgroundColor(Color.WHITE);
        bodyThemeBuilder.setUIBackgroundColor(Color.WHITE);
        bodyThemeBuilder.setAccentColor(0xFFFF6600);
        factory.putExtra("ExtraOptionReaderTheme", bodyThemeBuilder.build());

        // Issue Bars theme
        bodyThemeBuilder.setUIBackgroundColor(0xF3FFFFFF);
        UserInterfaceService.Theme barsTheme = bodyThemeBuilder.build();

        // The bars theme is passed as a map keyed by integer; here it is registered under key 2
        // only.
        HashMap<Integer, UserInterfaceService.Theme> themeTypes = new HashMap<>();
        themeTypes.put(2, barsTheme);

        factory.putExtra("ExtraOptionReaderBarsTheme", themeTypes);
    }

    /**
     * Returns null unless the issue is stored under its key. The stored value must be an
     * IssueKiosk, or the cast throws ClassCastException. Only the id is copied into the reader's
     * IssueData.
     */
    public IssueData getIssueData(@Nullable Map<String, Object> extras) {
        if (extras == null || extras.isEmpty() || !extras.containsKey("READER_EXTRA_ISSUE_DATA")) {
            return null;
        }

        Issue issue = (IssueKiosk) extras.get("READER_EXTRA_ISSUE_DATA");

        IssueData issueData = new IssueData();
        issueData.setIssueId(issue.getId());

        return issueData;
    }

    /**
     * The clipping position takes precedence. If all three clipping keys are present, a
     * PagePositionLocation is built from them; otherwise a stored readerLocation is returned;
     * otherwise null.
     */
    public ReaderLocation getReaderLocation(@Nullable Map<String, Object> extras) {
        if (extras == null || extras.isEmpty()) {
            return null;
        }

        if (extras.containsKey("clippingArticleIndex") && extras.containsKey("clippingPageInex") && extras.containsKey("clippingSpreadIndex")) {
            // The (int) casts unbox, so each value must be a non-null Integer. For example,
            // article 2, page 5 and spread 3 give PagePositionLocation(2, 5, 3).
            return new PagePositionLocation((int)extras.get("clippingArticleIndex"), (int)extras.get("clippingPageInex"), (int)extras.get("clippingSpreadIndex"));
        } else if (extras.containsKey("readerLocation")) {
            return (ReaderLocation) extras.get("readerLocation");
        }

        return null;
    }

    public ReadingHistoryData getReadingHistoryData(@Nullable Map<String, Object> extras) {
        // This check has no isEmpty test, but containsKey on an empty map is false, so the outcome
        // matches the other getters.
        if (extras == null || !extras.containsKey("ExtraOptionReadingHistoryData")) {
            return null;
        }

        return  (ReadingHistoryData) extras.get("ExtraOptionReadingHistoryData");
    }

    public UserData getUserData(@Nullable Map<String, Object> extras) {
        if (extras == null || extras.isEmpty() || !extras.containsKey("READER_EXTRA_USER_DATA")) {
            return null;
        }

        com.ralvavan.dp.connection.UserData kioskUserData = (com.ralvavan.dp.connection.UserData) extras.get("READER_EXTRA_USER_DATA");

        // Converts the connection-side user data into reader UserData: the account mail becomes
        // the login, and its encrypted form becomes the crypted login.
        UserData readerUserData = new UserData();
        readerUserData.setLogin(kioskUserData.getAccount().getMail());
        readerUserData.setCryptedLogin(kioskUserData.getAccount().getCryptedMail());

        return readerUserData;
    }

    /**
     * sourceId selects the issue source for the hash and the DRM key, zaveId is passed unchanged
     * as ExtraUniqueZaveID, and docPath is the document the factory opens.
     */
    public void startReader(@NonNull Activity activity,
                            @NonNull IssueKiosk issue,
                            @NonNull String sourceId,
                            @NonNull String zaveId,
                            @NonNull String docPath, @Nullable Map<String, Object> extras) {

        final String issueId = issue.getId();
        // The hash is looked up by issue id and source id, then handed to the factory together
        // with the issue id as integrity information.
        String issueHash = SettingsManager.getIssueHash(activity, issueId, sourceId);

        // create instance of reader factory
        IReaderFactory readerFactory = new ReaderFactory(activity, docPath);

        // put integrity information for the reader
        readerFactory.putExtraIntegrityInfo(issueHash, issueId);

        readerFactory.putExtra("ExtraUniqueZaveID", zaveId);

        Source source = issue.getSourceKiosk(sourceId);

        ReaderLocation readerLocation = getReaderLocation(extras);
        ReadingHistoryData readingHistoryData = getReadingHistoryData(extras);
        UserData userData = getUserData(extras);
        IssueData issueData = getIssueData(extras);

        // An explicit location wins; reading history is used only when no location was given, so a
        // clipping link opens at its page rather than at the last read position.
        if (readerLocation != null) {
            readerFactory.putExtra("readerLocation", readerLocation);
        } else if (readingHistoryData != null) {
            readerFactory.putReadingHistoryData(readingHistoryData);
        }

        // Lock touches until the reader activity is started or has failed to start.
        TouchLocker.getInstance().lock();
        readerFactory.enableGlasspane();

        String drm = issue.getSourceKiosk(sourceId).getDRM();
        if (!TextUtils.isEmpty(drm)) {
            readerFactory.putExtra("ExtraDecryptKey", drm);
        }

        // The reader receives the bars as class names: the six custom bars plus the library's
        // SettingsBar, which is named by a string.
        readerFactory.putExtra("ExtraGlasspaneBars",
                new String[]{CustomToolbar.class.getName(),
                                CustomBookmarksBar.class.getName(),
                                CustomSearchBar.class.getName(),
                                TableOfContentBar.class.getName(),
                                CustomThumbnailsBrowseBar.class.getName(),
                                ReflowBar.class.getName(),
                                "com.ralvavan.dp.reader.glasspane.SettingsBar"
                });

        readerFactory.putExtra("ExtraOptionGui", "gui.xml");

        readerFactory.putExtra("ExtraDocTitle", issue.getName());

        // ExtraDecryptKey is written again here, also only when the value is non-empty.
        if (!TextUtils.isEmpty(source.getDRM())) {
            readerFactory.putExtra("ExtraDecryptKey", source.getDRM());
        }

        // On Back pressed Listener
        readerFactory.putExtra("ExtraOnBackPressedListener", com.pelnenex.gongchengshibaodian.reader.ReaderBackPressedListener.class.getName());

        // User data
        if (userData != null) {
            // Each of these extras is added only when the map supplied the matching data.
            readerFactory.putExtra("ExtraUserData", userData);
        }

        if (issueData != null) {
            readerFactory.putExtra("ExtraIssueData", issueData);
        }

        setReaderCustomTheme(readerFactory);

        // determine type of doc and
        // start the corresponding activity
        readerFactory.start(new IReaderFactory.EventsListener<Intent>() {
            @Override
            public void onDocTypeDetermined(Intent intent) {
                // If the factory chose the standard ReaderActivity, the intent is redirected to
                // ReaderPrivateActivity; any other detected activity starts unchanged.
                if (intent.getComponent().getShortClassName()
                        .equals("com.ralvavan.dp.reader.ReaderActivity")) {
                    intent.setClass(activity, ReaderPrivateActivity.class);
                }

                // When launched from an external link, the reader starts in a new, cleared task.
                if (extras != null && extras.containsKey(FROM_EXTERNAL_LINK_EXTRA)) {
                    // setFlags replaces any flags the factory had already set on the intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                // The unlock is scheduled before the start call, so it runs two seconds later
                // whatever startActivityForResult does.
                SafeHandler.getInstance().createHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Unlock touches after the delay.
                        TouchLocker.getInstance().unlock();
                    }
                }, 2000);

                activity.startActivityForResult(intent, REQUEST_CODE_READER);
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
                TouchLocker.getInstance().unlock();
                // The exception message is formatted into the localized error text, shown in a
                // dialog and printed to the log.
                String errorMessage =
                        String.format(
                                activity.getString(R.string.afdpreader_fatal_error_cant_find_reader),
                                e.getMessage());
                DialogUtils.showSimpleDialog(
                        activity,
                        -1,
                        activity.getString(R.string.afdpreaderengine_dialog_title_error),
                        errorMessage,
                        null);
                e.printStackTrace();
            }
        });

        // add issue to recently opened issues
        _helper.addRecentIssue(issueId);
    }
}
