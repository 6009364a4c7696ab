/*
 * A spotlight card that shows one issue chosen by a store element. updateStoreElement stores the
 * element, clears the cached analytics label, shows the progress bar and the element's label, and
 * then asks the controller for the issue, either the first issue of a category or an issue by its
 * reference. The controller replies through onIssueKioskGot, which fetches the issue's title to
 * size the cover, builds an IssueCellViewDTO and shows it, or shows the no-content view. Clicks on
 * the cover, name, date or label open the detail screen and send a tracking event. The analytics
 * label is computed only when needed and kept until the next element.
 */
package com.ralvavan.storekit.view.cardview;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.implement.StoreElementSpotlightControllerImpl;
import com.ralvavan.storekit.controller.interfaces.StoreElementSpotlightControllerInterface;
import com.ralvavan.storekit.controller.interfaces.detailview.SKHighlightButtonsControllerInterface;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;
import com.ralvavan.storekit.entity.enums.StoreElementType;
import com.ralvavan.storekit.entity.interfaces.StoreElementCardInterface;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.tracking.SKTrackingImpl;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.util.tracking.AnalyticsLabelService;
import com.ralvavan.storekit.view.detailview.issue.HighlightButtonsListener;
import com.ralvavan.storekit.view.detailview.issue.StoreKitHighlightIssueView;
import com.ralvavan.storekit.view.detailview.subscription.utils.SubscriptionViewUtil;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;
import com.ralvavan.storekit.view.generic.NoContentDTO;

/**
 * SpotLight view displaying an issue.
 */
public class StoreElementSpotlightView extends StoreKitHighlightIssueView
        implements StoreElementSpotlightControllerInterface.StoreElementSpotlightControllerListener {

    /**
     * Replaces the subscribe action so it opens the subscription screen for the shown issue's
     * title bundle, tagged with the spotlight view name; this needs _issueKiosk to be loaded when
     * the button is pressed.
     */
    protected class SpotlightButtonsListener extends StoreKitHighlightIssueView.ButtonsListener {

        protected SpotlightButtonsListener() {
            super();
        }

        @Override
        public void onSubscribe() {
            SubscriptionViewUtil.getInstance().displaySubscription(
                    getContext(),
                    _issueKiosk.getTitleBundleId(),
                    SKTrackingImpl.SKStoreEvent.SKTrackingFromViewType.se_spotlightReference.name()
            );
        }
    }

    /**
     * Created in initializeController and used by requestIssue; it calls back into this view as
     * its listener.
     */
    private StoreElementSpotlightControllerInterface _spotlightController;

    private ViewGroup _issueCoverContainer;
    /**
     * Cached label; it is null until getLabel resolves one, and updateStoreElement resets it for
     * each new element.
     */
    private String _analyticsLabel;
    private StoreElementCardInterface _storeElement;

    private BaseListNoContentItemView _noContentContainer;
    /**
     * One click listener shared by the cover, name, date and label views, built on first use.
     */
    private View.OnClickListener _onClickListener;

    protected AnalyticsLabelService _analyticsLabelService = new AnalyticsLabelService();

    public StoreElementSpotlightView(Context context) {
        super(context);
    }

    public StoreElementSpotlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreElementSpotlightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private OnClickListener clickForMoreInformation() {

        // Returning the cached instance means all four views share one listener instead of each
        // building its own.
        if (_onClickListener != null) {
            return _onClickListener;
        }
        _onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The click is tracked every time, even when no issue is loaded and so nothing is
                // opened.
                trackOnMoreInformationEvent(_storeElement);

                if (_issueKiosk != null) {
                    String id = _issueKiosk.getId();
                    // The detail intent gets the issue id and the Issue class as extras, which the
                    // detail activity reads to load the item.
                    Intent intent = StoreKitApplication.getInstance().getIntentFactory().getDetailActivityIntent(getContext());
                    intent.putExtra("EXTRA_ITEM_ID", id);
                    intent.putExtra("EXTRA_ITEM_CLASS", Issue.class);
                    // The fade override that follows casts the context, so this view must be
                    // hosted directly in an AppCompatActivity.
                    getContext().startActivity(intent);
                    ((AppCompatActivity) getContext()).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        };
        return _onClickListener;
    }

    @Override
    protected HighlightButtonsListener getButtonsListener() {
        // A new listener is built on each call rather than cached.
        return new SpotlightButtonsListener();
    }

    /**
     * Retrieves the analytics label, computing and caching it when not yet known.
     *
     * @param listener receives the analytics label.
     */
    public void getLabel(@NonNull final AnalyticsLabelService.ILabelRetriever listener) {
        // A label is computed only when none is cached and an issue is loaded; otherwise the
        // cached value, which can still be null, is passed on at once. For example, the first call
        // after an issue loads asks the service and stores the result, and a second call returns
        // that stored label without asking again.
        if (TextUtils.isEmpty(_analyticsLabel) && _issueKiosk != null) {
            _analyticsLabelService.getSpotlightLabel(_storeElement, _issueKiosk, new AnalyticsLabelService.ILabelRetriever() {
                @Override
                public void onLabelRetrieved(String label) {
                    _analyticsLabel = label;
                    listener.onLabelRetrieved(label);
                }
            });
        } else {
            listener.onLabelRetrieved(_analyticsLabel);
        }
    }

    @Override
    protected void initializeController() {
        super.initializeController();
        // The base controller is set up first, then the spotlight controller that requestIssue
        // depends on.
        _spotlightController = new StoreElementSpotlightControllerImpl();
    }

    /**
     * Move the label above the title.
     */
    private void moveLabelAboveTitle() {
        // When the label is a later child of _infoContainer, it is moved to index 0. When it is
        // already first or is not a child, and it uses RelativeLayout parameters, the rules are
        // rewritten so the name sits below the label and the date below the name; adding BELOW
        // with anchor 0 clears the label's own anchor.
        if (_infoContainer.indexOfChild(_issueLabelText) > 0) {
            _infoContainer.removeView(_issueLabelText);
            _infoContainer.addView(_issueLabelText, 0);
        } else if (_issueLabelText.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) _issueLabelText.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
            ((RelativeLayout.LayoutParams) _issueNameText.getLayoutParams()).addRule(RelativeLayout.BELOW,
                    R.id.sk_issue_label);
            ((RelativeLayout.LayoutParams) _issueDateText.getLayoutParams()).addRule(RelativeLayout.BELOW,
                    R.id.sk_issue_titletext);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Skips the lookups and listener wiring in the layout editor preview.
        if (isInEditMode()) {
            return;
        }

        _noContentContainer = (BaseListNoContentItemView) findViewById(R.id.no_content_view);

        //The title can span multiple lines
        _issueNameText.setSingleLine(false);
        // With single-line mode turned off, the title can wrap to at most three lines.
        _issueNameText.setMaxLines(3);

        _issueCoverContainer = (ViewGroup) findViewById(R.id.sk_issue_covercontainer);
        // These views exist only after inflation, which is why the shared listener is attached
        // here and not in a constructor.
        _issueCoverImage.setOnClickListener(clickForMoreInformation());
        _issueNameText.setOnClickListener(clickForMoreInformation());
        _issueDateText.setOnClickListener(clickForMoreInformation());
        _issueLabelText.setOnClickListener(clickForMoreInformation());
        // Runs last, once every child view has been found, since it reads their layout parameters.
        moveLabelAboveTitle();
    }


    @Override
    public void onIssueKioskGot(IssueKiosk issueKiosk, ConnectionError error) {
        // No-content is shown only when both the new result and the issue already shown are null,
        // so a failed reload keeps the previous issue on screen. When an issue does arrive, the
        // progress bar is left running until the title reply.
        setNoContent((issueKiosk == null && _issueKiosk == null), error);
        if (issueKiosk == null) {
            StoreKitViewUtil.setProgressBar(_issueCoverContainer, false);
        }
        if (issueKiosk != null) {
            _controller.getTitle(issueKiosk.getTitleBundleId(), new SKHighlightButtonsControllerInterface.TitleListener() {

                // This field belongs to the anonymous listener and is separate from the _title
                // used by the tracking methods. Each getTitle call gets a new listener, so it
                // starts null.
                private Title _title;

                @Override
                public void onTitleGot(Title title, int index, ConnectionError error) {
                    StoreKitViewUtil.setProgressBar(_issueCoverContainer, false);

                    StoreKitCellViewDTOBuilder builder = null;
                    IssueCellViewDTO model = null;

                    // With a successful title, the cover is sized from the title's metadata. On
                    // failure the model is built with a fixed 0.8f value instead, but only if this
                    // listener has not already stored a title. If it has, the shown model is left
                    // as it was.
                    if (ConnectionError.isSuccess(error) && title != null) {
                        _title = title;
                        builder = new StoreKitCellViewDTOBuilder(getContext(), StoreKitViewUtil.getRatioDimensions(_title.getMetaDatas()));
                        model = builder.buildIssueDTO(issueKiosk);
                        updateModel(model);
                    } else if (_title == null) {
                        builder = new StoreKitCellViewDTOBuilder(getContext(), 0.8f);
                        model = builder.buildIssueDTO(issueKiosk);
                        updateModel(model);
                    }

                    // The issue name is written whatever the title result, and an empty name
                    // leaves the current text and visibility in place.
                    String issueTitle = issueKiosk.getName();
                    if (!TextUtils.isEmpty(issueTitle)) {
                        _issueNameText.setVisibility(View.VISIBLE);
                        _issueNameText.setText(issueTitle);
                    }
                }
            });
        }
    }

    @Override
    public void onTrackEvent(final Title title, final Issue pathIssue, final Source source, final Exception exception, final int type) {
        // Tracking waits until a label is available, then builds a kiosk element event from the
        // loaded issue, title, source, element and label; _storeElement must be set because its
        // store model is read.
        getLabel(new AnalyticsLabelService.ILabelRetriever() {
            @Override
            public void onLabelRetrieved(String label) {
                ISKTracking trackController = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
                trackController.onTrackEvent(trackController.createKioskElementEvent()
                        .setIssueRef(_issueKiosk)
                        .setTitleRef(_title)
                        .setSourceRef(source)
                        .setElementRef(_storeElement)
                        .setReference(label)
                        .setStoreModelRef(_storeElement.getStoreModel())
                        .setCurrentViewName(SKTrackingImpl.SKStoreEvent.SKTrackingFromViewType.se_spotlightReference.name())
                        .setException(exception)
                        .setType(type));
            }
        });
    }

    /**
     * Builds a container event with the fixed type 4. It reads the store model from the card
     * passed in, not from the _storeElement field.
     */
    public void trackOnMoreInformationEvent(@NonNull final StoreElementCardInterface storeElementCard) {
        getLabel(new AnalyticsLabelService.ILabelRetriever() {
            @Override
            public void onLabelRetrieved(String label) {
                ISKTracking trackController = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
                trackController.onTrackEvent(trackController.createSEContainerEvent()
                        .setIssueRef(_issueKiosk)
                        .setTitleRef(_title)
                        .setElementRef(storeElementCard)
                        .setReference(label)
                        .setStoreModelRef(storeElementCard.getStoreModel())
                        .setCurrentViewName(SKTrackingImpl.SKStoreEvent.SKTrackingFromViewType.se_spotlightReference.name())
                        .setType(4));
            }
        });
    }

    @Override
    protected void updateLabelValue() {
        // The label is replaced with the element's own label only when the multi-title boolean
        // resource is true; otherwise the text set elsewhere stays.
        if (getResources().getBoolean(R.bool.afsmt_multi_title)) {
            _issueLabelText.setText(_storeElement.getLabel());
        }
    }

    /**
     * If type is {@link StoreElementType#CATEGORY}, it will try getting first issue of given category.<br/>
     * If type is {@link StoreElementType#ISSUE}, it will try getting issue directly.<br/>
     * In others case, no content layout will be display.
     */
    private void requestIssue() {

        // The controller replies through onIssueKioskGot, so the progress bar stays until that
        // callback.
        if (StoreElementType.CATEGORY.equals(_storeElement.getType())) {
            _spotlightController.getFirstIssueKioskFromCategory(_storeElement.getReference(), this);
        } else if (StoreElementType.ISSUE.equals(_storeElement.getType())) {
            _spotlightController.getIssueKiosk(_storeElement.getReference(), this);
        } else {
            // For any other element type, no request is made; the progress bar is hidden and the
            // no-content view is shown with NO_ERROR.
            StoreKitViewUtil.setProgressBar(_issueCoverContainer, false);
            setNoContent(true, ConnectionError.NO_ERROR);
        }
    }

    /**
     * Manage the NoContentLayout, set {@link View#VISIBLE} or {@link View#GONE} by default.
     *
     * @param isVisible : True if content can't be provide,
     *                  else False.
     * @param error     : ConnectionError if content can't be provide.
     */
    private void setNoContent(boolean isVisible, ConnectionError error) {
        // The model is updated only when the view is shown, so hiding it keeps the last error
        // model.
        if (isVisible) {
            _noContentContainer.updateModel(new NoContentDTO(error));
        }

        _noContentContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Update Spotlight View with {@link StoreElementCardInterface}.
     * Check the Label and request issueKiosk.
     */
    public void updateStoreElement(final StoreElementCardInterface storeElementCard) {
        // Clearing the cached label makes the next getLabel compute a fresh one for the new
        // element.
        _storeElement = storeElementCard;
        _analyticsLabel = null;

        // The no-content view is hidden and the progress bar shown before the request, while the
        // progress text is hidden.
        setNoContent(false, ConnectionError.NO_ERROR);
        StoreKitViewUtil.setProgressBar(_issueCoverContainer, true);
        findViewById(R.id.sk_progressBar_text).setVisibility(View.GONE);

        // An empty label leaves the label view's earlier visibility and text unchanged.
        if (!TextUtils.isEmpty(storeElementCard.getLabel())) {
            _issueLabelText.setVisibility(View.VISIBLE);
            _issueLabelText.setText(storeElementCard.getLabel());
        }

        requestIssue();
    }

}
