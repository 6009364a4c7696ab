package com.ralvavan.dp.kioskwidgets.clippings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.utils.share.DefaultShare;
import com.ralvavan.utils.share.IShare;
import com.ralvavan.utils.share.ShareServiceFactory;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/***
 * Layout showing the different services of the clipping feature.
 * Each view added is registered with a key (its tag under {@link #SHAREVIEW_TAG_KEY}), so it can be removed later by key.
 * Views with default working buttons and icons can be added with addView(DefaultButtonType) (or overloads).
 *
 */
public class ClippingMenuBarLayout extends LinearLayout {


    /**
     * Resource id used as the tag key under which each child stores its string key, so it cannot
     * clash with the view's plain tag.
     */
    public static final int SHAREVIEW_TAG_KEY = R.id.afau_clipping_menubar_element_tag;
    /***
     * Listener associated to theses shared buttons, pictures and data are provided by an external delegated.
     */
    public OnShareButtonListener _shareButtonsListener;
    /**
     * Holds one key per child, in child order: entry i is the key of getChildAt(i). Every add and
     * remove override below updates it, so lookups by key can be turned into child indexes.
     */
    List<String> _viewKeys = new LinkedList<>();

    public ClippingMenuBarLayout(final Context context) {
        super(context);
    }

    public ClippingMenuBarLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public ClippingMenuBarLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /***
     * Creates a new clipping menu bar with listeners
     *
     * @param context
     *            The default context behind this layout.
     */
    public ClippingMenuBarLayout(final Context context, final OnShareButtonListener listener) {
        this(context);
        _shareButtonsListener = listener;
    }

    /***
     * Create default clipping menu bar, the button actions are already initialized.<br>
     * {@link OnShareButtonListener} <br>
     * The different kind of buttons, and their default icons, are given by the enum {@link DefaultButtonType}
     * and {@link DefaultButtonType#getDefaultIconeRessource(DefaultButtonType)}
     *
     * @param context
     *            The context associated to the current Android view.
     * @param toPassToListener
     *            Delegate which responsible of taking picture and associated informations.
     * @return The default clipping menu bar filled with icons and listeners.
     */
    public static ClippingMenuBarLayout createDefaultMenuBar(final Context context, final OnShareButtonListener toPassToListener) {
        ClippingMenuBarLayout sharedMenu = new ClippingMenuBarLayout(context);

        // The listener must be set before the buttons are added, because each button takes the
        // bar's listener when it is created.
        sharedMenu.setShareButtonsListener(toPassToListener);
        sharedMenu.addView(DefaultButtonType.TYPE_SAVE_FILE);
        sharedMenu.addView(DefaultButtonType.TYPE_SHARE_MAIL);
        sharedMenu.addView(DefaultButtonType.TYPE_SHARE_FACEBOOK);
        sharedMenu.addView(DefaultButtonType.TYPE_SHARE_TWITTER);

        return sharedMenu;
    }

    @Override
    public void addView(final View view, final int index, final ViewGroup.LayoutParams params) {
        // The platform routes the other LinearLayout addView overloads through this one, so every
        // added child gets a key here. The key comes from the child's tag and may be null.
        this.addView(view, index, params, (String) view.getTag(SHAREVIEW_TAG_KEY));
    }

    public void addView(final View view, final int index, final ViewGroup.LayoutParams params, final String viewTag) {
        // The child is added before its key is recorded, so if the platform rejects the view, the
        // key list is left unchanged.
        super.addView(view, index, params);
        // make sure the key is never null
        String key = viewTag == null ? "" + index + view.getId() : viewTag;
        // keep the keys aligned with the children positions
        if (index >= 0 && index <= _viewKeys.size()) {
            _viewKeys.add(index, key);
        } else {
            _viewKeys.add(key);
        }
    }

    public void addView(final View view, final String viewTag) {
        // The tag has to be set before addView, since the overridden addView reads the key from
        // it.
        view.setTag(SHAREVIEW_TAG_KEY, viewTag);
        addView(view);
    }

    // add views predefined in the library
    // -------------------------------------------------------------------------

    /***
     * Add a new default {@link DefaultButtonType} to the menu bar, with the default icon.
     *
     * @param type
     *            The type of view added to this layout (mail, share, crop...)
     *
     * @param buttonListener
     *            Specific listener associated to this button
     */
    public void addView(final DefaultButtonType type, final OnShareButtonListener buttonListener) {
        // Here -1 is the image resource, which selects the type's default icon; the button is
        // appended.
        addView(type, -1, buttonListener);
    }

    /***
     * Add a new default {@link DefaultButtonType} to the menu bar, image resource can be either provided by the default icons
     *
     * @param type
     *            The type of view added to this layout (mail, share, crop...)
     * @param imageResource
     *            -&gt; Id of the resource ID, set to -1 if you want to use the default
     * @param buttonListener
     *            Specific listener associated to this button
     */
    public void addView(final DefaultButtonType type, final int imageResource, final OnShareButtonListener buttonListener) {
        ShareButton newShareButton = new ShareButton(getContext(), imageResource, type, buttonListener);
        // Using the enum name as the key lets removeView(DefaultButtonType) find this button.
        newShareButton.setTag(SHAREVIEW_TAG_KEY, type.name());
        addView(newShareButton);
    }

    /***
     * Add a new default {@link DefaultButtonType} to the menu bar, image resource can be either provided by the default icons
     *
     * @param type
     *            The type of view added to this layout (mail, share, crop...)
     * @param imageResource
     *            -&gt; Id of the resource ID, set to -1 if you want to use the default
     * @param positionToAdd
     *            Specific position where the menu will be put
     * @param buttonListener
     *            Specific listener associated to this button
     */
    public void addView(final DefaultButtonType type, final int imageResource, final int positionToAdd,
                        final OnShareButtonListener buttonListener) {
        ShareButton newShareButton = new ShareButton(getContext(), imageResource, type, buttonListener);
        newShareButton.setTag(SHAREVIEW_TAG_KEY, type.name());
        // positionToAdd is a child index. The platform rejects an index past the current child
        // count, and in that case no key is recorded.
        addView(newShareButton, positionToAdd);
    }

    /***
     * Add a new default {@link DefaultButtonType} to the menu bar, image resource can be either provided by the default icons
     *
     * @param type
     *            The type of view added to this layout (mail, share, crop...)
     * @param imageResource
     *            -&gt; Id of the resource ID, set to -1 if you want to use the default
     * @param positionToAdd
     *            Specific position where the menu will be put
     */
    public void addView(final DefaultButtonType type, final int imageResource, final int positionToAdd) {
        // Uses the bar listener as it is now. Calling setShareButtonsListener later does not
        // change buttons that already exist.
        ShareButton newShareButton = new ShareButton(getContext(), imageResource, type, _shareButtonsListener);
        newShareButton.setTag(SHAREVIEW_TAG_KEY, type.name());
        addView(newShareButton, positionToAdd);
    }

    /***
     * Add a new default {@link DefaultButtonType} to the menu bar, with the default icon.
     *
     * @param type
     *            The type of view added to this layout (mail, share, crop...)
     */
    public void addView(final DefaultButtonType type) {
        // -1 selects the default icon; the button is appended at the end.
        addView(type, -1);
    }

    /***
     * Add a new default {@link DefaultButtonType} to the menu bar, image resource can be either provided by the default icons
     *
     * @param type
     *            The type of view added to this layout (mail, share, crop...)
     * @param imageResource
     *            -&gt; Id of the resource ID, set to -1 if you want to use the default
     */
    public void addView(final DefaultButtonType type, final int imageResource) {
        ShareButton newShareButton = new ShareButton(getContext(), imageResource, type, _shareButtonsListener);
        newShareButton.setTag(SHAREVIEW_TAG_KEY, type.name());
        addView(newShareButton);
    }

    /***
     * Add a new default {@link DefaultButtonType} to the menu bar at the given position, with the default icon.
     *
     * @param type
     *            The type of view added to this layout (mail, share, crop...)
     *
     * @param position
     *            Specific position where the new shared button has to be put
     *
     * @param buttonListener
     *            Specific listener associated to this button
     */
    public void addViewAtPosition(final DefaultButtonType type, final int position, final OnShareButtonListener buttonListener) {
        // The -1 is the image resource, not the position.
        addView(type, -1, position, buttonListener);
    }

    /***
     * Add a new default {@link DefaultButtonType} to the menu bar, image resource can be either provided by the default icons
     *
     * @param type
     *            The type of view added to this layout (mail, share, crop...)
     *
     * @param position
     *            Specific position where the new shared buttons has to be put TAKE CARE that the position is not outside the
     *            Menu view bounds.
     */
    public void addViewAtPosition(final DefaultButtonType type, final int position) {
        addView(type, -1, position);
    }

    public OnShareButtonListener getShareButtonsListener() {
        return _shareButtonsListener;
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // The platform's removeAllViews also goes through removeAllViewsInLayout, so the keys may
        // be cleared twice; that is harmless.
        _viewKeys.clear();
    }

    @Override
    public void removeAllViewsInLayout() {
        super.removeAllViewsInLayout();
        _viewKeys.clear();
    }

    @Override
    public void removeView(final View view) {
        // The key has to be removed before the child, because indexOfChild needs the view to still
        // be attached. For a view that is not a child, the index is -1 and remove(-1) throws
        // before the layout changes.
        _viewKeys.remove(indexOfChild(view));
        super.removeView(view);
    }

    public void removeView(final DefaultButtonType type) {
        if (_viewKeys.contains(type.name())) {
            // Removes only the first child whose key is the type name. Nothing happens if there is
            // none.
            removeViewAt(_viewKeys.indexOf(type.name()));
        }
    }

    @Override
    public void removeViewAt(final int index) {
        // Here the child is removed first, so an invalid index fails in the platform before the
        // key list is touched.
        super.removeViewAt(index);
        _viewKeys.remove(index);
    }

    public void removeViewByKey(final String viewKey) {
        if (_viewKeys.contains(viewKey)) {
            removeViewAt(_viewKeys.indexOf(viewKey));
        }
    }

    @Override
    public void removeViewInLayout(final View view) {
        _viewKeys.remove(indexOfChild(view));
        super.removeViewInLayout(view);
    }

    @Override
    public void removeViews(final int start, final int count) {
        // each removal shifts the following keys down to start
        for (int i = start; i >= 0 && i < start + count && i < getChildCount(); i++) {
            _viewKeys.remove(start);
        }
        super.removeViews(start, count);
    }

    @Override
    public void removeViewsInLayout(final int start, final int count) {
        // each removal shifts the following keys down to start
        for (int i = start; i >= 0 && i < start + count && i < getChildCount(); i++) {
            _viewKeys.remove(start);
        }
        super.removeViewsInLayout(start, count);
    }

    public void setShareButtonsListener(final OnShareButtonListener listener) {
        _shareButtonsListener = listener;
    }

    /***
     * Listener used to retrieve shared information such as texts, images, for the different share services.
     *
     */
    public interface OnShareButtonListener {
        /**
         * <p>The task which returns the currently displayed picture, stored locally.</p>
         *
         * @param buttonClicked
         *            The button which called this listener.
         * @return The current displayed picture.
         */
        public File onTakePicture(DefaultButtonType buttonClicked);

        /**
         * @param clicked
         *            The button clicked, to make difference between the different buttons
         * @return the online link to share.
         */
        public String getShareURL(final DefaultButtonType clicked);

        /**
         * @param clicked
         *            The button clicked, to make difference between the different buttons
         * @return the text to share as the body.
         */
        public String getShareBody(final DefaultButtonType clicked);

        /**
         * Subject should be short.
         *
         * @return the piece of text to display as a subject.
         */
        public String getShareSubject(final DefaultButtonType clicked);
    }

    /***
     * Default buttons type, providing the necessary icons to retrieve it.
     * <ul>
     * <li> {@link ClippingMenuBarLayout.DefaultButtonType#TYPE_SAVE_FILE} -&gt; Icon: {@link R.drawable#afau_clipping_save_button}</li>
     * <li> {@link ClippingMenuBarLayout.DefaultButtonType#TYPE_SHARE_ALL} -&gt; Icon: {@link R.drawable#afau_clipping_moveto_button}</li>
     * <li> {@link ClippingMenuBarLayout.DefaultButtonType#TYPE_SHARE_FACEBOOK} -&gt; Icon: {@link R.drawable#afau_clipping_share_facebook_button}</li>
     * <li> {@link ClippingMenuBarLayout.DefaultButtonType#TYPE_SHARE_MAIL} -&gt; Icon: {@link R.drawable#afau_clipping_share_mail_button}</li>
     * <li> {@link ClippingMenuBarLayout.DefaultButtonType#TYPE_SHARE_TWITTER} -&gt; Icon: {@link R.drawable#afau_clipping_share_twitter_button}</li>
     * </ul>
     *
     */
    public enum DefaultButtonType {
        /***
         * Default icon: {@link R.drawable#afau_clipping_share_facebook_button}
         */
        TYPE_SHARE_FACEBOOK,
        /***
         * Default icon: {@link R.drawable#afau_clipping_share_twitter_button}
         */
        TYPE_SHARE_TWITTER,
        /***
         * Default icon: {@link R.drawable#afau_clipping_share_mail_button}
         */
        TYPE_SHARE_MAIL,
        /***
         * Default icon: {@link R.drawable#afau_clipping_save_button}
         */
        TYPE_SAVE_FILE,
        /***
         * Default icon: {@link R.drawable#afau_clipping_moveto_button}
         */
        TYPE_SHARE_ALL;

        /**
         * Return default icons provided by the library for default buttons.
         *
         * @param service
         *            The chosen service.
         * @return A R.drawable.* from the libary.
         */
        public static int getDefaultIconeRessource(final DefaultButtonType service) {
            // -1 means no icon. It is the same value ShareButton treats as "use the default". A
            // null service throws when switched on.
            int droidRes = -1;
            switch (service) {
                case TYPE_SAVE_FILE:
                    droidRes = R.drawable.afau_clipping_save_button;
                    break;
                case TYPE_SHARE_FACEBOOK:
                    droidRes = R.drawable.afau_clipping_share_facebook_button;
                    break;
                case TYPE_SHARE_TWITTER:
                    droidRes = R.drawable.afau_clipping_share_twitter_button;
                    break;
                case TYPE_SHARE_MAIL:
                    droidRes = R.drawable.afau_clipping_share_mail_button;
                    break;
                case TYPE_SHARE_ALL:
                    droidRes = R.drawable.afau_clipping_moveto_button;
                    break;
                default:
                    droidRes = -1;
                    break;
            }
            return droidRes;
        }

    }

    /**
     * An inner, non-static class, so each button belongs to one menu bar instance. Each button
     * owns its own IShare.
     */
    class ShareButton extends ImageView {
        IShare _share;
        DefaultButtonType _service;
        OnShareButtonListener _listener;

        /***
         * The Button to share the clipping with the different services(MAIL, TWITTER, ...) as well as saving it.
         *
         * @param context
         *            Le Context.
         * @param imageResource
         *            The image resource, or -1 for the default icon.
         * @param shareServiceToLaunch
         *            The share type.
         * @param listener
         *            The listener providing the shared data.
         */
        public ShareButton(final Context context, final int imageResource,
                           final DefaultButtonType shareServiceToLaunch, final OnShareButtonListener listener) {
            super(context);
            int resourceId = imageResource;
            // -1 is the only value that selects the type's default icon; any other value is used
            // as given.
            if (resourceId == -1) {
                resourceId = DefaultButtonType.getDefaultIconeRessource(shareServiceToLaunch);
            }
            _listener = listener;
            _service = shareServiceToLaunch;
            setImageResource(resourceId);
            // initializeIShare casts the context to Activity, so buttons must be created from an
            // Activity context or construction throws ClassCastException.
            initializeIShare(shareServiceToLaunch);
            setLayoutParams(createLayoutParams());
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View pView) {
                    if (_listener != null) {
                        // The button is disabled until the worker thread posts the re-enable, so
                        // repeated taps cannot start overlapping shares. With no listener, a click
                        // does nothing.
                        ShareButton.this.setEnabled(false);
                        // The listener callbacks and the share post run on this background thread,
                        // not the UI thread.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                File shared = _listener.onTakePicture(_service);
                                // TYPE_SAVE_FILE only calls onTakePicture and then shows a toast.
                                // The other types also need a non-null _share to post.
                                if (DefaultButtonType.TYPE_SAVE_FILE != _service && _share != null) {
                                    Uri fileUri = Uri.fromFile(shared);
                                    String emailBody = _listener.getShareBody(_service);
                                    String emailSubject = _listener.getShareSubject(_service);
                                    String emailUrl = _listener.getShareURL(_service);
                                    _share.post(emailBody, emailSubject, emailUrl, fileUri, null);
                                } else if (DefaultButtonType.TYPE_SAVE_FILE == _service) {
                                    // save image
                                    post(new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), R.string.afau_clipping_saved,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                // Re-enabling runs after both branches, and on the UI thread. If a
                                // callback above throws, this line is not reached and the button
                                // stays disabled.
                                post(new Runnable() {

                                    @Override
                                    public void run() {
                                        setEnabled(true);
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
        }

        protected LayoutParams createLayoutParams() {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // 15 on each side, so two adjacent buttons are 30 apart; the vertical margins are 0.
            params.setMargins(Pixels.convertDipsToPixels(15), 0, Pixels.convertDipsToPixels(15), 0);
            return params;
        }

        protected void initializeIShare(final DefaultButtonType shareService) {
            // Every type gets a fresh DefaultShare. A type not in the switch keeps it with no
            // service added.
            _share = new DefaultShare((Activity) getContext());
            switch (shareService) {
                case TYPE_SHARE_FACEBOOK:
                    ((DefaultShare) _share).addShareService(ShareServiceFactory.ShareServiceEnum.FACEBOOK);
                    break;
                case TYPE_SHARE_TWITTER:
                    ((DefaultShare) _share).addShareService(ShareServiceFactory.ShareServiceEnum.TWITTER);
                    break;
                case TYPE_SHARE_MAIL:
                    ((DefaultShare) _share).addShareService(ShareServiceFactory.ShareServiceEnum.GMAIL);
                    break;
                case TYPE_SHARE_ALL:
                    ((DefaultShare) _share).addShareService(ShareServiceFactory.ShareServiceEnum.ALL);
                    break;
                case TYPE_SAVE_FILE:
                    // No share object for saving, which sends clicks down the save-and-toast
                    // branch.
                    _share = null;
                    break;
                default:
                    return;
            }
        }
    }
}
