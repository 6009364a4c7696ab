/*
 * Shows the issue detail action buttons (one primary, two secondary) for a bound IssueKiosk and
 * turns taps into controller calls. updateUIState picks the button types from the issue's
 * acquired, downloading and readable state, and setPrimaryButton and setSecondaryButton then give
 * each button its label, enabled state and click handler. Click handlers disable the buttons and
 * call the controller with this view as download and purchase listener; those callbacks re-enable
 * them. Every action is also reported to the HighlightButtonsListener. initialize supplies the
 * controller, listener and scene root that updateUIState and the handlers use, so it must run
 * before the first bound issue is passed in.
 */
package com.ralvavan.storekit.view.detailview.issue;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.framework.utils.net.IHttpDownloadUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.detailview.SKHighlightButtonsControllerInterface;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.util.palette.StoreKitPalette;
import com.ralvavan.storekit.view.SKSnackbar;
import com.ralvavan.storekit.view.restore.RestoreDialog;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Define Higlight Button view for Issue Detail
 */
public class HighlightButtonView extends LinearLayout implements KioskDialogListener,
        SKHighlightButtonsControllerInterface.DownloadListener, SKHighlightButtonsControllerInterface.PurchaseListener {

    /** Controller for buying, downloading... an issue */
    protected SKHighlightButtonsControllerInterface _controller;
    /** Listener notified of the button actions */
    protected HighlightButtonsListener _buttonsListener;
    /** data bind to the view */
    protected IssueKiosk _issueKiosk;
    /** Data and related content on this view */
    protected SourceKiosk _sourceKioskContent;
    /** Data and related preview on this view */
    protected SourceKiosk _sourceKioskPreview;
    /** The Primary button (read, buy, login..) */
    protected SimpleButtonView _btnPrimary;
    /** The top left secondary button */
    protected SimpleButtonView _topLeftButton;
    /** The top right secondary button */
    protected SimpleButtonView _topRightButton;
    /** The root view to attach animated transitions */
    protected ViewGroup _sceneRootView;
    /** The transitions to animate the changes in the views */
    protected Transition _transition;
    /** The transition listener */
    protected Transition.TransitionListener _transitionListener;
    /** Animation flag */
    protected boolean _animating = false;
    /** List of disabled buttons */
    protected List<ButtonEnum> _disabledButtonList = new ArrayList<>();
    /**
     * When true, updateUIState starts a content download as soon as an acquired issue's content is
     * neither downloading nor readable.
     */
    protected boolean _isDeeplinkDownloadInProgress = false;
    /** Restricted access state of the issue bound to this view */
    private boolean _restrictedAccess = false;

    // Keep up to date the readable state of content and preview
    Boolean _isContentReadable = null;
    /**
     * Null means no readable state has been recorded yet, so the first setContentReadable or
     * setPreviewReadable call only stores the value; only a later change calls onReadStateChanged.
     */
    Boolean _isPreviewReadable = null;

    /**
     * Unlike the attribute constructors, this one does not call init, so the button layout is not
     * inflated here.
     */
    public HighlightButtonView(Context context) {
        super(context);
    }

    public HighlightButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public HighlightButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * The four-argument LinearLayout constructor exists only from API 21, hence the annotation.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public HighlightButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Stores the root that beginDelayedTransition animates, and creates the AutoTransition and its
     * listener only when none exists, so calling this again does not stack listeners.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setupTransitions(ViewGroup sceneRootView) {
        _sceneRootView = sceneRootView;
        if (_transition == null) {
            _transition = new AutoTransition();
            _transitionListener = createTransitionListener();
            _transition.addListener(_transitionListener);
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private Transition.TransitionListener createTransitionListener() {
        // _animating is true while a transition runs, and updateUIState checks it so it does not
        // start a delayed transition on top of a running one; pause and cancel count as not
        // animating, resume counts as animating.
        return new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                _animating = true;
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                _animating = false;
            }

            @Override
            public void onTransitionCancel(Transition transition) {
                _animating = false;
            }

            @Override
            public void onTransitionPause(Transition transition) {
                _animating = false;
            }

            @Override
            public void onTransitionResume(Transition transition) {
                _animating = true;
            }
        };
    }

    /**
     * Rebuilds the transition and listener that onDetachedFromWindow dropped, so a view added to a
     * window again can animate; the scene root set by setupTransitions is kept.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_transition == null) {
            _transition = new AutoTransition();
        }
        if (_transitionListener == null) {
            _transitionListener = createTransitionListener();
            _transition.addListener(_transitionListener);
        }
    }

    /**
     * Removing the listener before dropping both references keeps the transition from calling back
     * into a detached view; onAttachedToWindow creates fresh ones.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (_transition != null) {
            _transition.removeListener(_transitionListener);
        }
        _transition = null;
        _transitionListener = null;
    }

    /**
     * Each download callback re-enables the buttons that disableControl turned off when the action
     * started.
     */
    @Override
    public void onIssueDownloadSuccess(String titleBundleId) {
        enableControl();
    }

    @Override
    public void onIssueFirstPartCompleted(String titleBundleId) {
        enableControl();
    }

    @Override
    public void onIssueDownloadCanceled(String titleBundleId) {
        enableControl();
    }

    @Override
    public void onIssueDownloadFailed(String titleBundleId, Exception e) {
        enableControl();
        // A NotEnoughSpaceDiskException shows the insufficient-space message; any other exception
        // shows the generic download error.
        SKSnackbar.makeOkSnackBar(HighlightButtonView.this, e instanceof IHttpDownloadUtils.NotEnoughSpaceDiskException ? getResources().getString(R.string.download_error_insufficient_space) : getResources().getString(R.string.download_error), null).show();
    }

    /**
     * Only a yes answer acts: it disables the buttons and passes the whole issue to
     * _controller.delete, with no source argument. The DELETE and DELETE_PREVIEW buttons both open
     * this same popup.
     */
    private void displayDeletePopup() {
        DialogUtils.showSimpleQuestionDial(getContext(), R.style.ThemeLightAlertDialog, 0, getResources().getString(R.string.issue_detail_confirm_delete_title), getResources().getString(R.string.issue_detail_confirm_delete_label), getResources().getString(R.string.yes), getResources().getString(R.string.no), new DialogUtils.SimpleQuestionListener() {
            @Override
            public void dialogResponse(boolean choice, Object data) {
                if (choice) {
                    disableControl();
                    _controller.delete(_issueKiosk);
                }
            }

            @Override
            public void dialogCancelled(Object data) {

            }
        }, null);
    }

    /**
     * Displays an info dialog with yes/no answers.
     *
     * @param style   Popup style (not used, the light alert dialog theme is always applied)
     * @param title   Popup title
     * @param message Popup message
     * @param listener listener receiving the user answer.
     */
    @Override
    public void showInfoDialog(int style, String title, String message, DialogUtils.SimpleQuestionListener listener) {
        // The yes and no labels come from the kiosk widget strings, not from the yes and no
        // strings that the delete popup uses.
        DialogUtils
                .showSimpleQuestionDial(getContext(), R.style.ThemeLightAlertDialog, 0, title, message, getContext().getString(R.string.afdpkw_dialog_yes), getContext().getString(R.string.afdpkw_dialog_no), listener, null);
    }

    @Override
    public void onIssueBoughtSucceed(@NonNull String issueKioskID) {
        // A successful purchase goes straight into internalDownloadContent, which issues a delete
        // and then a download of the content source.
        internalDownloadContent();
    }

    @Override
    public void onIssueBoughtFailed(@Nullable final ConnectionError connectionError) {
        // post runs the handling later on the UI thread, where touching the buttons and showing
        // dialogs is allowed.
        post(new Runnable() {
            @Override
            public void run() {
                enableControl();
                // User cancellation shows nothing, an already bought issue shows the restore
                // dialog, and any other error, including a null error, shows the generic failure
                // snackbar.
                boolean connectionErrorType = connectionError != null && ConnectionError.ConnectionErrorType.UserCancelNoError.equals(connectionError.getType());
                final boolean connectionErrorTypeAlreadyPurchase = connectionError != null && ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError.equals(connectionError.getType());
                if (connectionErrorType || connectionErrorTypeAlreadyPurchase) {
                    if (connectionErrorTypeAlreadyPurchase) {
                        RestoreDialog restoreDialog = new RestoreDialog(HighlightButtonView.this.getContext());
                        restoreDialog.displayGenericMessageAlreadyPurchase();
                        restoreDialog.show();
                    }
                } else {
                    SKSnackbar.makeOkSnackBar(HighlightButtonView.this, getResources().getString(R.string.afdpkw_notif_failed_txt), null).show();
                }
            }
        });
    }

    /**
     * The list allows duplicates and remove drops one occurrence, so a button added twice must be
     * removed twice. updateUIState checks only SUBSCRIPTION in this list, to skip the subscription
     * query.
     */
    protected void addDisabledButton(ButtonEnum enumButton) {
        _disabledButtonList.add(enumButton);
    }

    protected void checkSubscriptionButton(boolean isSubscriber) {
        // Looks up the button tagged SUBSCRIPTION; when no button currently carries that tag, the
        // method changes nothing.
        SimpleButtonView subBtn = (SimpleButtonView) findViewWithTag(ButtonEnum.SUBSCRIPTION);
        if (subBtn != null) {
            subBtn.checkButton(isSubscriber);
            if (isSubscriber) {
                subBtn.getTextView().setText(getResources().getString(R.string.issue_detail_subscription_subscriber_text));
            } else {
                subBtn.getTextView().setText(getResources().getString(R.string.issue_detail_subscribe_to_text));
            }
        }
    }

    /**
     * Disables all controls.
     */
    public void disableControl() {
        // Disables all three buttons whatever their type or restriction and leaves them clickable;
        // enableControl undoes this.
        _btnPrimary.setEnabled(false);
        findViewById(R.id.sk_issue_button_sec_1).setEnabled(false);
        findViewById(R.id.sk_issue_button_sec_2).setEnabled(false);
    }

    /**
     * Enables/Disables the button of the given type, a restricted button stays disabled.
     *
     * @param type    the button to be enabled
     * @param enabled state of the button.
     */
    public void enableButton(ButtonEnum type, boolean enabled) {
        // A restricted type is forced to disabled even when enabled is true.
        enabled = enabled && !isRestricted(type);
        SimpleButtonView secondaryButton = (SimpleButtonView) findViewWithTag(type);
        if (secondaryButton != null) {
            secondaryButton.setEnabled(enabled);
        }
        if (type.equals(_btnPrimary.getTag())) {
            _btnPrimary.setEnabled(enabled);
        }
    }

    /**
     * Enables all controls that are not restricted.
     */
    public void enableControl() {
        // Sets both enabled and clickable from each button's current tag. An untagged button is
        // enabled, and a button whose type is restricted stays disabled and unclickable.
        List<SimpleButtonView> buttonList = new ArrayList<>();
        buttonList.add(_btnPrimary);
        buttonList.add((SimpleButtonView) findViewById(R.id.sk_issue_button_sec_1));
        buttonList.add((SimpleButtonView) findViewById(R.id.sk_issue_button_sec_2));
        for (SimpleButtonView button : buttonList) {
            ButtonEnum buttonType = (ButtonEnum) button.getTag();
            button.setEnabled(buttonType == null || !isRestricted(buttonType));
            button.setClickable(buttonType == null || !isRestricted(buttonType));
        }
    }

    /**
     * get the color state list for the button text color.
     * @param enabledColor the color of button enabled
     * @param disabledColor the color of button disabled
     * @return the new color state list
     */
    public ColorStateList getColorStateList(int enabledColor, int disabledColor) {
        // ColorStateList uses the first entry whose states match, and the empty set matches every
        // state, so the disabled entry must come first or it would never apply.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{} // enabled

        };

        int[] colors = new int[]{
                disabledColor,
                enabledColor

        };
        return new ColorStateList(states, colors);
    }

    /**
     * To link the store library answers to this view
     *
     * @param sceneRoot viewGroup use for animate viewGroup
     * @param btnListener onClick listener for buttons.
     * @param controller controller used to send/recieved data.
     */
    public void initialize(ViewGroup sceneRoot, HighlightButtonsListener btnListener, SKHighlightButtonsControllerInterface controller) {
        _controller = controller;
        _buttonsListener = btnListener;
        setupTransitions(sceneRoot);
    }

    /**
     * To initialize view with it's XML equivalent
     *
     * @param attrs The AttributeSet for the given Theme
     */
    private void init(AttributeSet attrs) {
        // Inflates the buttons into this LinearLayout. In the layout editor it stops right after
        // the lookups. Otherwise only the primary button starts visible until updateUIState places
        // the secondary ones.
        inflate(getContext(), R.layout.sk_highlight_buttons, this);
        setOrientation(VERTICAL);
        _btnPrimary = (SimpleButtonView) findViewById(R.id.sk_issue_button_prim);
        _topLeftButton = (SimpleButtonView) findViewById(R.id.sk_issue_button_sec_1);
        _topRightButton = (SimpleButtonView) findViewById(R.id.sk_issue_button_sec_2);
        if (isInEditMode()) {
            return;
        }
        _btnPrimary.setVisibility(VISIBLE);
        _topLeftButton.setVisibility(GONE);
        _topRightButton.setVisibility(GONE);

        //getting data from style
        if (attrs != null) {
            final TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.HighlightButton, 0, 0);
            try {
                // Red is used when the layout sets no colorFilter attribute, and recycle in
                // finally releases the TypedArray even if applying the color throws.
                int colorFromStyle = typedArray.getColor(R.styleable.HighlightButton_colorFilter, Color.RED);
                _btnPrimary.setColorFilter(colorFromStyle);
                _topLeftButton.setColorFilter(colorFromStyle);
                _topRightButton.setColorFilter(colorFromStyle);
            } finally {
                typedArray.recycle();
            }
        }
        if (isInEditMode()) {
            return;
        }
        setButtonTextColor();
    }

    /**
     * Launch purchase request
     */
    private void internalBuy() {

        // With a content source and an unacquired issue: if authentication is required and no
        // account is linked, this asks for login; otherwise, when the network is available, it
        // disables the buttons, starts the purchase and cancels any running preview download. An
        // acquired issue does nothing here. The cast requires the view's context to be an
        // AppCompatActivity.
        if (_sourceKioskContent != null) {
            if (!_issueKiosk.isAcquired()) {
                if (!_controller.isAccountLinked() && CollectionsUtils.optBooleanFromMap(_issueKiosk.getMetaDatas(), "requireAuthentication", false)) {
                    _buttonsListener.onLogin();
                } else {
                    if (StoreKitViewUtil.checkNetworkAvailability(HighlightButtonView.this)) {
                        disableControl();
                        _controller.buy((AppCompatActivity) getContext(), _issueKiosk, _sourceKioskContent, this, _buttonsListener);
                        if (_sourceKioskPreview != null && _sourceKioskPreview.isDownloading()) {
                            _controller.cancelDownload(_issueKiosk, _sourceKioskPreview, _buttonsListener);
                            _buttonsListener.onCancel();
                        }
                    }
                }
            }
        } else {
            SKSnackbar.makeOkSnackBar(HighlightButtonView.this, getResources().getString(R.string.afsmt_empty_content), null).show();
        }
        // onBuy fires on every call, including when there is no content source, no network, or the
        // issue is already acquired.
        _buttonsListener.onBuy(_sourceKioskContent, _sourceKioskPreview);
    }

    /**
     * Launch download request on the full source
     */
    private void internalDownloadContent() {
        // The buttons are disabled whenever the network is available, even without a content
        // source. The delete is issued before the download, and onDownload fires even when nothing
        // was started.
        if (StoreKitViewUtil.checkNetworkAvailability(HighlightButtonView.this)) {
            disableControl();
            if (_sourceKioskContent != null) {
                _controller.delete(_issueKiosk);
                _controller.download(_issueKiosk, _sourceKioskContent, this, _buttonsListener);
            }
        }
        _buttonsListener.onDownload(_sourceKioskContent);
    }

    /**
     * Launch read request on the source
     */
    protected void internalRead(SourceKiosk source) {
        // Reading starts only while the window is visible, so a readable-state change that arrives
        // while the screen is hidden does not open the reader. onRead always reports both sources,
        // whichever one is read.
        if (getWindowVisibility() == View.VISIBLE) {
            disableControl();
            _controller.read(_issueKiosk, (AppCompatActivity) getContext(), source, null, this, _buttonsListener);
            _buttonsListener.onRead(_sourceKioskContent, _sourceKioskPreview);
        }
    }

    /**
     * Launch read request on the source corresponding to sourceId
     */
    protected void internalRead(String sourceId) {
        // Both checks run, so an id matching both the content and the preview reads both; an id
        // that matches neither does nothing.
        if (isContentSource(sourceId)) {
            internalReadContent();
        }
        if (isPreviewSource(sourceId)) {
            internalReadPreview();
        }
    }

    protected void internalReadContent() {
        internalRead(_sourceKioskContent);
    }

    protected void internalReadPreview() {
        internalRead(_sourceKioskPreview);
    }

    /**
     * Convenience method to test if an id matchs this content source
     */
    private boolean isContentSource(String id) {
        return _sourceKioskContent != null && _sourceKioskContent.getId().equals(id);
    }

    /**
     * Convenience method to test if an id matchs this preview source
     */
    private boolean isPreviewSource(String id) {
        return _sourceKioskPreview != null && _sourceKioskPreview.getId().equals(id);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Caps the width at the maxwidth dimension by measuring again with an exact spec. For
        // example, a measured 900px with a 600px cap is measured again at exactly 600px, while
        // 500px stays as measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desiredWidth = getMeasuredWidth();
        int maxWidth = getResources().getDimensionPixelOffset(R.dimen.sk_highlight_buttons_maxwidth);
        if (desiredWidth > maxWidth) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Called only when a cached readable flag changes value. Becoming readable opens the reader
     * for that source, and becoming unreadable does nothing.
     */
    protected void onReadStateChanged(SourceKiosk sourceKiosk, boolean isReadble) {
        if (isReadble) {
            internalRead(sourceKiosk);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (isInEditMode()) {
            return;
        }
        if (visibility == VISIBLE) {
            updateUIState(_issueKiosk);
        }
    }

    protected void removeDisabledButton(ButtonEnum enumButton) {
        _disabledButtonList.remove(enumButton);
    }

    public void setButtonTextColor() {
        // The primary button uses the theme color and the secondary buttons use the light text
        // color; both turn light gray when disabled.
        ColorStateList contentCsl = getColorStateList(getThemeColor(getResources().getBoolean(R.bool.app_is_palette_enable), getContext()), Color.LTGRAY);
        ColorStateList previewCsl = getColorStateList(ContextCompat.getColor(getContext(), R.color.app_solid_text_light_color), Color.LTGRAY);
        setButtonTextColor(contentCsl, previewCsl);
    }

    /**
     * To set the foreground color of primary and secondary buttons to a color state list
     *
     * @param contentCsl the state list of the primary button
     * @param previewCsl the state list of the secondary buttons
     */
    public void setButtonTextColor(ColorStateList contentCsl, ColorStateList previewCsl) {
        _btnPrimary.getTextView().setTextColor(contentCsl);
        _topLeftButton.getTextView().setTextColor(previewCsl);
        _topRightButton.getTextView().setTextColor(previewCsl);
    }

    protected void setLeftButton(ButtonEnum enumButton) {
        setSecondaryButton(_topLeftButton, enumButton);
    }

    /**
     * NONE hides the button. A restricted type shows the restricted label, leaves the button
     * disabled and unclickable, and keeps whatever click listener it had before.
     */
    protected void setPrimaryButton(final ButtonEnum btnEnum) {
        Resources resources = getResources();
        _btnPrimary.setTag(btnEnum);
        _btnPrimary.setEnabled(!isRestricted(btnEnum));
        _btnPrimary.setClickable(!isRestricted(btnEnum));
        _btnPrimary.setVisibility(btnEnum == ButtonEnum.NONE ? GONE : VISIBLE);
        if (isRestricted(btnEnum)) {
            _btnPrimary.getTextView().setText(getResources().getString(R.string.issue_detail_restricted));
        } else {
            switch (btnEnum) {
                case NONE:
                    break;
                case READ:
                    _btnPrimary.getTextView().setText(resources.getString(R.string.issue_detail_read_text));
                    break;
                case DOWNLOAD:
                    _btnPrimary.getTextView().setText(resources.getString(R.string.issue_detail_download_text));
                    break;
                case BUY:
                    // The buy label shows the formatted price when there is one; otherwise a plain
                    // buy label if the SKU has a non-empty product id, otherwise the free label.
                    if (_issueKiosk.getPrice() != null) {
                        _btnPrimary.getTextView().setText(String.format(resources.getString(R.string.issue_detail_buy_text), _issueKiosk.getPrice()));
                    } else if (_issueKiosk.getSku() != null && !TextUtils.isEmpty(_issueKiosk.getSku().getProductId())) {
                        _btnPrimary.getTextView().setText(resources.getString(R.string.buy));
                    } else {
                        _btnPrimary.getTextView().setText(resources.getString(R.string.issue_detail_free_text));
                    }
                    break;
                case LOGIN:
                    _btnPrimary.getTextView().setText(resources.getString(R.string.login_popup_validate_text));
                    break;
                default:
                    break;
            }
            // The listener captures btnEnum, and each call installs a new listener that replaces
            // the previous one, so the click action always follows the latest type.
            _btnPrimary.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (btnEnum) {
                        case NONE:
                            break;
                        case READ:
                            internalReadContent();
                            break;
                        case DOWNLOAD:
                            internalDownloadContent();
                            break;
                        case BUY:
                            internalBuy();
                            break;
                        case LOGIN:
                            _buttonsListener.onLogin();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Stores this view's restriction flag and writes the process-wide enum flags. isRestricted
     * reads the per-view field for these six types, and setRestrictedAccessControls never writes
     * the NONE, LOGIN or GET_PREVIEW flags.
     */
    public void setRestrictedAccessControls(final boolean isRestricted){
        _restrictedAccess = isRestricted;
        ButtonEnum.READ.setRestricted(isRestricted);
        ButtonEnum.DOWNLOAD.setRestricted(isRestricted);
        ButtonEnum.BUY.setRestricted(isRestricted);
        ButtonEnum.DELETE.setRestricted(isRestricted);
        ButtonEnum.CANCEL.setRestricted(isRestricted);
        ButtonEnum.SUBSCRIPTION.setRestricted(isRestricted);
        ButtonEnum.READ_PREVIEW.setRestricted(false);
        ButtonEnum.DELETE_PREVIEW.setRestricted(false);
    }

    /**
     * Gives the per-view flag for the content actions and false for the preview read and delete
     * actions. Any other type uses its enum flag, which every view shares.
     */
    private boolean isRestricted(ButtonEnum type) {
        switch (type) {
            case READ: case DOWNLOAD: case BUY: case DELETE: case CANCEL: case SUBSCRIPTION:
                return _restrictedAccess;
            case READ_PREVIEW: case DELETE_PREVIEW:
                return false;
            default:
                return type.isRestricted();
        }
    }

    protected void setRightButton(ButtonEnum enumButton) {
        setSecondaryButton(_topRightButton, enumButton);
    }

    /**
     * The tag is set before the listener, so enableButton, enableControl and findViewWithTag see
     * the new type.
     */
    protected void setSecondaryButton(final SimpleButtonView button, final ButtonEnum enumButton) {
        button.setVisibility(enumButton == ButtonEnum.NONE ? GONE : VISIBLE);
        button.setTag(enumButton);
        button.setEnabled(!isRestricted(enumButton));
        button.setClickable(!isRestricted(enumButton));

        setSecondaryButtonListener(button, enumButton);
    }

    protected void setSecondaryButtonListener(final SimpleButtonView button, final ButtonEnum enumButton) {
        Resources resources = getResources();
        // NONE returns before any label or listener is set, leaving the old ones on a button that
        // is now hidden.
        if (isRestricted(enumButton)) {
            button.getTextView().setText(getResources().getString(R.string.issue_detail_restricted));
        } else {
            switch (enumButton) {
                case NONE:
                    return;
                case GET_PREVIEW:
                    button.getTextView().setText(resources.getString(R.string.issue_detail_preview_download_text));
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Downloads only when the network is available and a preview exists
                            // that is not yet readable; onGetPreview fires on every tap.
                            if (StoreKitViewUtil.checkNetworkAvailability(HighlightButtonView.this) && _sourceKioskPreview != null && !_sourceKioskPreview.isReadable()) {
                                disableControl();
                                _controller.download(_issueKiosk, _sourceKioskPreview, HighlightButtonView.this, _buttonsListener);
                                // Block preview reading while the preview is downloading
                                enableButton(ButtonEnum.READ_PREVIEW, false);
                            }
                            _buttonsListener.onGetPreview(_sourceKioskPreview);
                        }
                    });
                    break;
                case READ_PREVIEW:
                    button.getTextView().setText(resources.getString(R.string.issue_detail_preview_read_text));
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The buttons are disabled even when there is no preview to read. The
                            // cast requires the context to be an AppCompatActivity.
                            disableControl();
                            if (_sourceKioskPreview != null) {
                                _controller.read(_issueKiosk, (AppCompatActivity) HighlightButtonView.this.getContext(), _sourceKioskPreview, null, HighlightButtonView.this, _buttonsListener);
                            }
                            _buttonsListener.onReadPreview(_sourceKioskPreview);
                        }
                    });
                    break;
                case DELETE_PREVIEW:
                    button.getTextView().setText(resources.getString(R.string.issue_detail_delete_text));
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            displayDeletePopup();
                            _buttonsListener.onDeletePreview();
                        }
                    });
                    break;
                case CANCEL:
                    button.getTextView().setText(resources.getString(R.string.issue_detail_cancel_text));
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            disableControl();
                            // Cancels only the content source download, not a preview download.
                            _controller.cancelDownload(_issueKiosk, _sourceKioskContent, _buttonsListener);
                            _buttonsListener.onCancel();
                        }
                    });
                    break;
                case DELETE:
                    button.getTextView().setText(resources.getString(R.string.issue_detail_delete_text));
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            displayDeletePopup();
                            _buttonsListener.onDeleteContent();
                        }
                    });
                    break;
                case SUBSCRIPTION:
                    button.getTextView().setText(resources.getString(R.string.issue_detail_subscribe_to_text));
                    button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _buttonsListener.onSubscribe();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With a bound issue, it sets the restriction, then either shows only the login button or
     * picks the buttons. Acquired, downloading and not readable gives DOWNLOAD with CANCEL;
     * acquired and downloading but readable gives READ with CANCEL; acquired and readable gives
     * READ with DELETE; any other acquired state gives DOWNLOAD alone. Not acquired gives BUY,
     * plus READ_PREVIEW or GET_PREVIEW when a preview exists.
     */
    public void updateUIState(IssueKiosk issueKiosk) {

        if (issueKiosk == null) {
            return;
        }

        if (!issueKiosk.isBinded()) {
            return;
        }

        _issueKiosk = issueKiosk;

        // The restriction applies only to unacquired restricted issues. It must be set before the
        // buttons are configured, because every setter reads it.
        setRestrictedAccessControls(_issueKiosk.isRestrictedAccess() && !_issueKiosk.isAcquired());

        // Issues requiring authentication only offer the login button until the account is linked
        if (!_controller.isAccountLinked() && CollectionsUtils.optBooleanFromMap(_issueKiosk.getMetaDatas(), "requireAuthentication", false)) {
            // This path returns before the sources, enabled states and secondary buttons are
            // updated, so those keep their previous state.
            setPrimaryButton(ButtonEnum.LOGIN);
            return;
        }

        // A best source is looked up only while its field is null, so later calls reuse the first
        // source found and just refresh its readable flag, which may open the reader through
        // onReadStateChanged.
        updateSourceKioskContent(_issueKiosk);
        updateSourceKioskPreview(_issueKiosk);

        // Uses the tags from the previous layout, so the buttons that an earlier action disabled
        // are turned back on before the types are reassigned.
        enableControl();

        ButtonEnum leftBtnType = ButtonEnum.NONE;
        ButtonEnum primaryBtnType;

        if (_issueKiosk.isAcquired()) {
            _buttonsListener.onUpdateDownloadState(_sourceKioskContent);
            if (_sourceKioskContent == null) {
                // An acquired issue without a content source shows the empty-content snackbar and
                // hides the primary button.
                SKSnackbar.makeOkSnackBar(HighlightButtonView.this, getResources().getString(R.string.afsmt_empty_content), null).show();
                primaryBtnType = ButtonEnum.NONE;
            } else {
                if (_sourceKioskContent.isDownloading()) {
                    primaryBtnType = ButtonEnum.READ;
                    if (!_sourceKioskContent.isReadable()) {
                        primaryBtnType = ButtonEnum.DOWNLOAD;
                    }
                    leftBtnType = ButtonEnum.CANCEL;
                } else if (_sourceKioskContent.isReadable()) {
                    primaryBtnType = ButtonEnum.READ;
                    leftBtnType = ButtonEnum.DELETE;
                } else {
                    if (_isDeeplinkDownloadInProgress){
                        internalDownloadContent();
                    }
                    primaryBtnType = ButtonEnum.DOWNLOAD;
                }
            }
        } else {
            primaryBtnType = ButtonEnum.BUY;
            if (_sourceKioskPreview != null) {
                _buttonsListener.onUpdateDownloadState(_sourceKioskPreview);
                if (_sourceKioskPreview.isReadable()) {
                    leftBtnType = (ButtonEnum.READ_PREVIEW);
                } else {
                    leftBtnType = (ButtonEnum.GET_PREVIEW);
                }
            }
        }

        // A transition starts only when the left button's visibility will flip and none is
        // running. It must begin before the setters change the views so it can record their start
        // state; a null _transition makes TransitionManager use its default transition.
        if (!_animating && shouldAnimate(_topLeftButton, leftBtnType)) {
            TransitionManager.beginDelayedTransition(_sceneRootView, _transition);
        }

        setLeftButton(leftBtnType);
        setPrimaryButton(primaryBtnType);

        // The subscription status comes back through a callback, and only then is the right button
        // set.
        if (!_disabledButtonList.contains(ButtonEnum.SUBSCRIPTION)) {
            _controller.isSubscribed(_issueKiosk.getTitleBundleId(), new SKHighlightButtonsControllerInterface.SubscriptionListener() {
                @Override
                public void onSubscriptionStatusGot(boolean isSubscribedToIssue, boolean isSubscribedToShelf) {
                    // The right button shows SUBSCRIPTION only when the user is subscribed to the
                    // issue. Its label and check state then follow the shelf subscription; with
                    // NONE, checkSubscriptionButton finds no tagged button and does nothing.
                    ButtonEnum rightBtnType = ButtonEnum.NONE;
                    if (isSubscribedToIssue) {
                        rightBtnType = ButtonEnum.SUBSCRIPTION;
                    }
                    if (!_animating && shouldAnimate(_topRightButton, rightBtnType)) {
                        TransitionManager.beginDelayedTransition(_sceneRootView, _transition);
                    }
                    setRightButton(rightBtnType);
                    checkSubscriptionButton(isSubscribedToShelf);
                }
            });
        }
    }

    private void updateSourceKioskContent(IssueKiosk issueKiosk) {
        if (_sourceKioskContent == null) {

            // IssueKioskUtils.getBestSource chooses among the bound issue's sources of the CONTENT
            // type; null means there is none, and the next call tries again.
            _sourceKioskContent = IssueKioskUtils.getBestSource(getContext(), _issueKiosk, SourceInfo.SourceType.CONTENT);
        }
        if (_sourceKioskContent != null) {
            setContentReadable(_sourceKioskContent.isReadable());
        }
    }

    private void updateSourceKioskPreview(IssueKiosk issueKiosk) {
        if (_sourceKioskPreview == null) {
            // Same lookup as for content, for the PREVIEW type.
            _sourceKioskPreview = IssueKioskUtils.getBestSource(getContext(), _issueKiosk, SourceInfo.SourceType.PREVIEW);
        }
        if (_sourceKioskPreview != null) {
            setPreviewReadable(_sourceKioskPreview.isReadable());
        }
    }

    private void setContentReadable(boolean isContentReadable) {
        Boolean oldValue = _isContentReadable;
        _isContentReadable = isContentReadable;
        // The Boolean is unboxed for the comparison, so values are compared, not references. For
        // example, stored false then a call with true calls onReadStateChanged(content, true),
        // which opens the reader.
        if (oldValue != null && oldValue != isContentReadable) {
            onReadStateChanged(_sourceKioskContent, _isContentReadable);
        }
    }

    private void setPreviewReadable(boolean isPreviewReadable) {
        Boolean oldValue = _isPreviewReadable;
        _isPreviewReadable = isPreviewReadable;
        if (oldValue != null && oldValue != isPreviewReadable) {
            onReadStateChanged(_sourceKioskPreview, _isPreviewReadable);
        }
    }

    protected boolean shouldAnimate(SimpleButtonView previousBtn, ButtonEnum type) {
        // True when the visibility the type will produce differs from the current one. For
        // example, a GONE button about to show CANCEL gives VISIBLE, which differs, so it returns
        // true; an INVISIBLE button always differs.
        return previousBtn.getVisibility() != (type == ButtonEnum.NONE ? GONE : VISIBLE);
    }

    /**
     * Returns the color corresponding to the current theme.
     *
     * @param isPaletteActived boolean indicating if the color has to be a color in the palette of the app currently displayed
     * @param context Used for check and retrieve palette, if the palette is not useable it will used the Primary dark color from KioskTheme.
     * @return The color corresponding to the current theme
     */
    public static int getThemeColor(boolean isPaletteActived, Context context) {
        // When the palette is enabled and the context implements the palette interface, returns
        // the palette's dark color, falling back to the control background color. Otherwise
        // returns the kiosk theme's primary dark color.
        int color;
        if (isPaletteActived && context instanceof StoreKitPalette.StoreKitPaletteInterface) {
            int defaultColor = ContextCompat.getColor(context, R.color.app_solid_control_background_color);
            color = ((StoreKitPalette.StoreKitPaletteInterface) context).getStoreKitPalette().getDarkColor(defaultColor);
        } else {
            color = StoreKitApplication.getInstance().getKioskTheme().getPrimaryDarkColor();
        }

        return color;

    }

    /**
     * The constants are stored as button tags, so enableControl's cast and the findViewWithTag
     * lookups expect each button's tag to be one of these values or null.
     */
    protected enum ButtonEnum {
        NONE,
        READ,
        DOWNLOAD,
        BUY,
        LOGIN,
        GET_PREVIEW,
        READ_PREVIEW,
        DELETE_PREVIEW,
        SUBSCRIPTION,
        DELETE,
        CANCEL;

        /**
         * Enum constants exist once per process, so this flag is shared by every
         * HighlightButtonView. Each view keeps its own restricted access state for the buttons
         * that setRestrictedAccessControls sets.
         */
        private boolean isRestricted = false;

        public boolean isRestricted() {
            return isRestricted;
        }

        public void setRestricted(boolean isRestricted) {
            this.isRestricted = isRestricted;
        }
    }

}
