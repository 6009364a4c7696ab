/*
 * Static helpers for the reader view, in four groups. The first resolves go-to-marker actions
 * against layout elements and searches layout element trees by channel, group or id, descending
 * through the current container of each sublayout. The second computes a scale factor that fits a
 * document or page into the display. The third sets the activity's allowed orientation from the
 * layouts a document offers. The last opens links and popups. A popup is either shown in place
 * through an LEPopupContainer or in an activity started for result with RESULT_CODE_POPUP, and its
 * content reaches that activity through ActivityExtraReference rather than through intent extras.
 * Marker jumps are posted to SafeHandler instead of running inline.
 */
package com.ralvavan.dp.reader.engine;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.MailTo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.AveActionListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupActivity;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupContainer;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebViewFullScreenActivity;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.model.layoutelements.specific.LEDefinitionDescription;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.EventBusUtils;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.support.IntentSupport;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Utils class for ReaderView
 * 
 * 
 */
public class ReaderViewUtils {

    /** Constant <code>RESULT_CODE_POPUP=1</code> */
    public static final int RESULT_CODE_POPUP = 1;

    /**
     * Intent extra key for an action result.
     */
    public static final String EXTRA_RESULT_AVEACTION = "EXTRA_RESULT_AVEACTION";

    /**
     * <p>
     * attachLayoutElement.
     * </p>
     * 
     * @param layoutElement
     *            a
     *            {@link com.ralvavan.dp.reader.layoutelements.LayoutElement}
     *            object.
     * @param aveActionListener
     *            a {@link com.ralvavan.dp.reader.layoutelements.AveActionListener} object.
     */
    public static void attachLayoutElement(final LayoutElement<?> layoutElement, final AveActionListener aveActionListener) {
        // A null layout element is ignored, so callers may pass elements that failed to build.
        if (layoutElement != null) {
            layoutElement.setOnActionListener(aveActionListener);
        }
    }

    /**
     * Find and execute the gotomarker action
     */
    public static boolean executeGoToMarker(final AveActionController aveActionController, final View view, final AVEDocument aveDocument, final AveActionGoToMarker aveActionGoToMarker) {
        // Becomes true once a target has queued a jump, and the loop condition then stops the
        // search, so only the first target that handles the action is used.
        boolean haveBeenHandle = false;
        List<LayoutElement<?>> layoutElementsTarget = aveActionController.getLayoutElementsTarget(view,
                aveActionGoToMarker);
        for (int i = 0; i < layoutElementsTarget.size() && !haveBeenHandle; i++) {
            final LayoutElement<?> finalLayoutElement = layoutElementsTarget.get(i);
            if (finalLayoutElement == null) {
                continue;
            }
            // A sublayout looks the marker id up in the document's anchors and hands the resulting
            // Anchor to goToMarker.
            if (finalLayoutElement instanceof LESubLayout) {
                String markerId = aveActionGoToMarker.getMarkerId();
                final Anchor anchor = aveDocument.getAnchors().get(markerId);
                // The jump is posted rather than run here, so it happens after this method
                // returns; the handled flag means a jump was queued, not that it has already run.
                SafeHandler.getInstance().post(new Runnable() {

                    @Override
                    public void run() {
                        ((LESubLayout) finalLayoutElement).goToMarker(anchor);
                    }
                });
                haveBeenHandle = true;
            } else {
                // A marker counts as handled only when it has a parent container; a marker with no
                // container leaves the flag false, so the next target is tried.
                if (finalLayoutElement instanceof LEMarker) {
                    final LEMarker leMarker = (LEMarker) finalLayoutElement;
                    final LayoutContainer layoutContainer = finalLayoutElement.getLayoutContainerParent();
                    if (layoutContainer != null) {
                        SafeHandler.getInstance().post(new Runnable() {

                            @Override
                            public void run() {
                                if (layoutContainer != null) {
                                    layoutContainer.goToMarker(leMarker);
                                }
                            }
                        });
                        haveBeenHandle = true;
                    }
                }
            }
        }
        // False when no target was a sublayout or a marker with a parent container, including when
        // the target list is empty.
        return haveBeenHandle;
    }

    /**
     * Find all {@link LayoutElement} with the same channel.
     * 
     * (take care it find in layoutelement list and all sub level inside every
     * sublayout always displayed.)
     */
    public static List<LayoutElement<?>> findLayoutElementByChannel(int channelID, List<LayoutElement<?>> layoutElements) {
        // The search is depth-first in list order: an element is added before the matches inside
        // its current sublayout container. A sublayout's children are searched whether or not the
        // sublayout itself matched, and a sublayout with no current container is skipped.
        List<LayoutElement<?>> result = new ArrayList<LayoutElement<?>>();
        for (LayoutElement<?> layoutElement : layoutElements) {
            if (layoutElement.getLayoutElementDescription().getChannel() == channelID) {
                result.add(layoutElement);
            }
            if (layoutElement instanceof LESubLayout) {
                LayoutContainer subLayoutContainer = ((LESubLayout) layoutElement).getCurrentLayoutContainer();
                if (subLayoutContainer != null) {
                    result.addAll(findLayoutElementByChannel(channelID, subLayoutContainer.getLayoutElements()));
                }

            }
        }
        return result;
    }

    /**
     * Find all {@link LayoutElement} with the same groupID.
     * 
     * (take care it find in layoutelement list and all sub level inside every
     * sublayout always displayed.)
     */
    public static List<LayoutElement<?>> findLayoutElementByGroupID(String groupID, List<LayoutElement<?>> layoutElements) {
        List<LayoutElement<?>> result = new ArrayList<LayoutElement<?>>();
        for (LayoutElement<?> layoutElement : layoutElements) {
            for (String groupsToCheck : layoutElement.getLayoutElementDescription().getGroupsIDs()) {
                // The contains check keeps an element from being added twice when its own group
                // list repeats groupID; matches from nested sublayouts are appended by addAll
                // below.
                if (groupsToCheck.equals(groupID) && !result.contains(layoutElement)) {
                    result.add(layoutElement);
                }
            }
            if (layoutElement instanceof LESubLayout) {
                LayoutContainer subLayoutContainer = ((LESubLayout) layoutElement).getCurrentLayoutContainer();
                if (subLayoutContainer != null) {
                    result.addAll(findLayoutElementByGroupID(groupID, subLayoutContainer.getLayoutElements()));
                }
            }
        }
        return result;
    }

    /**
     * Find {@link LayoutElement} with the same id.
     * 
     * (take care it find in layoutelement list and all sub level inside every
     * visible sublayout.)
     */
    public static LayoutElement<?> findLayoutElementByID(final String id, final List<LayoutElement<?>> layoutElements) {
        // The loop never breaks, so the last match in list order wins. For example, if two sibling
        // elements both have id "a", the later one is returned. A match inside a later visible
        // sublayout also replaces an earlier direct match.
        LayoutElement<?> result = null;
        for (LayoutElement<?> layoutElement : layoutElements) {
            if (layoutElement != null) {
                // Elements with a null id never match, and the null check keeps equals from being
                // called on null.
                if (layoutElement.getLayoutElementDescription().getID() != null && layoutElement.getLayoutElementDescription().getID().equals(id)) {
                    result = layoutElement;
                } else {
                    // Unlike the channel and group searches, this one descends only into visible
                    // sublayouts, and only when the sublayout's own id did not match.
                    if (layoutElement instanceof LESubLayout && layoutElement.getVisibility() == View.VISIBLE) {
                        LayoutContainer subLayoutContainer = ((LESubLayout) layoutElement).getCurrentLayoutContainer();
                        if (subLayoutContainer != null) {
                            LayoutElement<?> subResult = findLayoutElementByID(id, subLayoutContainer.getLayoutElements());
                            if (subResult != null) {
                                result = subResult;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get the current scale of document according to context
     * 
     * @param context
     *            a {@link android.content.Context} object.
     * @return a float.
     */
    public static float getDocumentScale(@NonNull Context context, @NonNull AVEDocument document) {
        // The display is treated as landscape whatever its current rotation: the long side becomes
        // the width and the short side the height.
        Point windowSize = DeviceUtils.getDisplaySize(context);

        float finalWidth = Math.max(windowSize.x, windowSize.y);
        float finalHeight = Math.min(windowSize.x, windowSize.y);
        float ratioScaledDocument = 1.0f;

        LayoutDescription bestLayout = document.getBestLayout(context);
        Point documentSize = new Point((int) bestLayout.getSize().width, (int) bestLayout.getSize().height);

        // With a zero document width the scale stays 1.0, and the divisions below are skipped.
        if (documentSize.x != 0) {

            float ratioScreen = finalWidth / finalHeight;
            float ratioDoc = (float) documentSize.y / documentSize.x;

            Constants.Size size = bestLayout.getSize();
            // Screen ratio is long side over short side, while document ratio is height over
            // width. For example, a 1920x1080 display gives 1.778 and a 768x1024 layout gives
            // 1.333. Since 1.778 >= 1.333, the scale is 1080/768 = 1.406. A 400x800 layout gives
            // ratio 2.0, so the other branch is taken and the scale is 1920/800 = 2.4.
            ratioScaledDocument = (ratioScreen >= ratioDoc) ? (finalHeight / (float) size.width) : (finalWidth / (float) size.height);

        }
        return ratioScaledDocument;
    }

    /**
     * Get the current scale of page according to context
     * 
     * @param context
     *            a {@link android.content.Context} object.
     * @param size
     *            a {@link Point} object.
     * @return a float
     */
    public static float getPageScale(@NonNull Context context, @NonNull Point size) {
        // Uses the same fit rule as getDocumentScale, but with the page size passed in instead of
        // the document's best layout.
        Point windowSize = DeviceUtils.getDisplaySize(context);

        float finalWidth = Math.max(windowSize.x, windowSize.y);
        float finalHeight = Math.min(windowSize.x, windowSize.y);
        float ratioScaledDocument = 1.0f;

        Point documentSize = new Point(size.x, size.y);

        if (documentSize.x != 0) {

            float ratioScreen = finalWidth / finalHeight;
            float ratioDoc = (float) documentSize.y / documentSize.x;

            // For example, on a 1280x800 display (ratio 1.6), a 600x800 page (ratio 1.333) gives
            // 800/600 = 1.333, and a 400x800 page (ratio 2.0) gives 1280/800 = 1.6.
            ratioScaledDocument = (ratioScreen >= ratioDoc) ? (finalHeight / documentSize.x) : (finalWidth / documentSize.y);

        }
        return ratioScaledDocument;
    }

    /**
     * If both horizontal and vertical layouts exist, the user's orientation applies. If only the
     * horizontal layout exists, the orientation is landscape with sensor; if only the vertical one
     * exists, portrait with sensor. If neither exists, the orientation is unspecified.
     */
    public static void applyOrientation(Activity activity, AVEDocument aveDocument) {
        activity
        .setRequestedOrientation(aveDocument.isAvailableHLayout() && aveDocument.isAvailableVLayout() ? ActivityInfo.SCREEN_ORIENTATION_USER
                : aveDocument.isAvailableHLayout() ? AFMultiOSWrapper.getScreenOrientationLandscapeSensor()
                        : aveDocument.isAvailableVLayout() ? AFMultiOSWrapper.getScreenOrientationPortraitSensor() : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Links in extern mode and mailto: URLs first ask the user for confirmation, with the action
     * passed as the dialog tag; any other URL opens in the in-app full-screen web view activity.
     */
    public static void goToWeb(final Context context, AveActionGoToWeb action) {
        String url = action.getUrl();
        // Open a dialog to open in intent
        if (action.isExternMode() || MailTo.isMailTo(url)) {
            DialogUtils.showSimpleQuestionDial(context, R.drawable.afdpreaderengine_ic_fullscreen, action.getWarningTitle(), action.getWarningMessage(), action.getValidLabel(),
                    action.getCancelLabel(), new DialogUtils.SimpleQuestionListener() {

                        @Override
                        public void dialogResponse(boolean value, Object tag) {
                            // The tag here is the action object, so the "ActionDialogError" branch
                            // finishes the activity only when a tag equal to that string arrives.
                            // Calling tag.equals assumes the tag is non-null.
                            if (tag.equals("ActionDialogError")) {
                                if (context instanceof Activity) {
                                    ((Activity) context).finish();
                                }
                            } else {

                                // The link opens externally only when the user confirms and the
                                // tag is the go-to-web action.
                                if (tag instanceof AveActionGoToWeb && value) {
                                    ReaderViewUtils.goToWebExternal(context, (AveActionGoToWeb) tag);
                                }
                            }
                        }

                        @Override
                        public void dialogCancelled(Object tag) {
                            // Cancelling with the action tag does nothing, so the link stays
                            // unopened.
                            if (tag.equals("ActionDialogError")) {
                                if (context instanceof Activity) {
                                    ((Activity) context).finish();
                                }
                            }
                        }
                    }, action);
        } else {
            Intent intent = new Intent(context, LEWebViewFullScreenActivity.class);
            intent.putExtra(LEWebViewFullScreenActivity.EXTRA_WEB_LINK, url);
            context.startActivity(intent);
            // The fade-in override is applied only when the context is an Activity, because other
            // contexts have no transition to override.
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(android.R.anim.fade_in, 0);
            }
        }
    }

    public static void goToWebExternal(Context context, AveActionGoToWeb action) {
        // First tries whatever app resolves a VIEW intent for the URL. If none resolves, it
        // retargets the intent at the stock browser component and starts it only if that component
        // resolves; otherwise nothing opens.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse(action.getUrl()));
        if (!IntentSupport.isIntentAvailable(context, intent)) {
            intent.setComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
            if (IntentSupport.isIntentAvailable(context, intent)) {
                context.startActivity(intent);
            }
        } else {
            context.startActivity(intent);
        }
        // The fade transition is requested even when no activity was started.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, 0);
        }
    }

    /**
     * Intent extras carry the layout flags: fullScreen, whether the content is a video (its layout
     * element is added after the animation), whether a definition prefers wrap content, and an
     * optional initial viewport size.
     */
    protected static void showActivityPopup(Context context, AveActionShowPopup action, AVEDocument document, boolean fullScreen, boolean isVideo, boolean isVideoDef, Point point,
            AveActionController actionController) {
        Intent intent = new Intent(context, LEPopupActivity.class);
        intent.putExtra("EXTRA_FORCE_FULL_SCREEN", fullScreen);
        intent.putExtra("EXTRA_ADD_LE_AFTER_ANIM", isVideo);
        intent.putExtra("EXTRA_PREFER_WRAP_CONTENT", isVideoDef);
        // With no viewport the extra is left out entirely, rather than being stored as null.
        if (point != null) {
            intent.putExtra("EXTRA_INITIAL_SCALE", point);
        }

        // The document, popup content and controller are registered under the activity class, so
        // they must be stored before the activity is started and reads them.
        ActivityExtraReference.getInstance().putExtras(LEPopupActivity.class, document, action.getContent(), actionController);
        ReaderViewUtils.startActivityWithResult(context, intent, RESULT_CODE_POPUP);
    }

    protected static void showActivityPopupFullScreen(Context context, AveActionShowPopup action, AVEDocument document, AveActionController actionController) {

        Intent intent = new Intent(context, LEPopupFullScreenActivity.class);

        // Pass the popup content to the fullscreen activity
        ActivityExtraReference.getInstance().putExtras(LEPopupFullScreenActivity.class, document, action.getContent(), actionController);

        // Event 1051 is dispatched only when the context implements AVEReaderContext; with any
        // other context the popup opens without the event.
        if (context instanceof AVEReaderContext) {
            // 1051: popup presentation event
            EventBusUtils.dispatchLEEvent((AVEReaderContext) context, 1051, action.getContent());
        }

        ReaderViewUtils.startActivityWithResult(context, intent, RESULT_CODE_POPUP);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.afdpreader_slide_bottom_to_top, R.anim.afdpreader_none);
        }
    }

    protected static LEPopupContainer showPopup(Context context, View sourceLayoutElement, AveActionShowPopup action, AVEDocument document, AveActionController actionController,
            Constants.Size vectorialViewPort) {

        LEPopupContainer popupContainer = null;

        LayoutElementDescription content = action.getContent();
        // Branch choice: type 2 goes to the full-screen activity, type 1 or any video content goes
        // to the popup activity, and everything else gets an in-place container. Only that last
        // case returns a non-null container.
        int popupType = action.getPopupType();

        boolean isVideo = (content instanceof LEVideoDescription);
        boolean isVideoDef = (content instanceof LEDefinitionDescription);

        Point point = null;
        if (vectorialViewPort != null) {
            point = new Point((int) vectorialViewPort.width, (int) vectorialViewPort.height);
        }

        // popup type 2: full screen, 1: shown in its own activity
        if (popupType == 2) {
            showActivityPopupFullScreen(context, action, document, actionController);
        } else if (popupType == 1 || isVideo) {
            // Type 2 was taken by the previous branch, so popupType == 2 is false here and
            // fullScreen is passed as false.
            showActivityPopup(context, action, document, popupType == 2, isVideo, isVideoDef, point, actionController);
        } else {
            // Create the container that will hold all the other sub views
            popupContainer = new LEPopupContainer(((context instanceof ContextWrapper) ? ((ContextWrapper) context).getBaseContext() : context), action.getContent(), point, actionController);

            // The container above is built on the base context when the given context is a
            // ContextWrapper, then shown anchored to the source view.
            popupContainer.show(sourceLayoutElement);
        }
        return popupContainer;
    }

    /**
     * <p>
     * startActivityWithResult.
     * </p>
     * 
     * @param context
     *            a {@link android.content.Context} object.
     * @param intent
     *            a {@link android.content.Intent} object.
     * @param resultCode
     *            a int.
     */
    public static void startActivityWithResult(Context context, Intent intent, int resultCode) {
        // Only an Activity can deliver a result back, so any other context gets a plain start and
        // the result code is not used.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, resultCode);
        } else {
            context.startActivity(intent);
        }

    }

}
