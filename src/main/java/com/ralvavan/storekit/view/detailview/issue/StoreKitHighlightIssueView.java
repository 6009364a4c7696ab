/*
 * Shows one issue in the highlight detail view: its cover, a blurred copy of the cover as
 * background, name, subtitle, optional title label, download progress and a row of action buttons.
 * onFinishInflate binds the child views, fetches the buttons controller and hands it, with a
 * listener, to the button container. updateModel then installs the issue, sizes the cover by
 * aspect ratio, fills the texts and flags that covers must load. Cover URLs are set in onMeasure,
 * the first time the cover has a positive size after each updateModel. An observer on the issue
 * refreshes the buttons on change; it is registered while attached and moved when the issue is
 * replaced.
 */
package com.ralvavan.storekit.view.detailview.issue;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.CoverURL;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.PostProcessorCacheDraweeView;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.activity.StoreKitFullscreenDialog;
import com.ralvavan.storekit.controller.interfaces.detailview.SKHighlightButtonsControllerInterface;
import com.ralvavan.storekit.data.DescriptionType;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.storekit.tracking.SKTrackingImpl;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.util.palette.StoreKitPalette;
import com.ralvavan.storekit.view.detailview.subscription.utils.SubscriptionViewUtil;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.observer.AFIObserver;
import com.ralvavan.utils.view.StoreModelUtils;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

import com.facebook.common.references.CloseableReference;

import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;

/**
 * It's displayed inside the highlight detailview. Mainly a wrapper of [CacheSimpleDraweeView]. This view is
 * initialized with a [IssueCellViewDTO], and updated by itself.
 */
public class StoreKitHighlightIssueView extends RelativeLayout implements StoreKitGenericItemInterface<IssueCellViewDTO>,
        SKHighlightButtonsControllerInterface.TrackListener {

    /**
     * Current issue; null until updateModel runs, and several methods skip their work while it is
     * null.
     */
    protected IssueKiosk _issueKiosk;
    /**
     * Set asynchronously by updateLabelValue once the controller returns the title.
     */
    protected Title _title;
    protected SKHighlightButtonsControllerInterface _controller;

    protected PostProcessorCacheDraweeView _backgroundImage;

    protected CacheSimpleDraweeView _issueCoverImage;
    protected ProgressBar _downloadIndicator;
    protected TextView _issueNameText;
    protected TextView _issueDateText;
    protected TextView _issueProgressText;
    protected TextView _issueLabelText;
    protected HighlightButtonView _buttonContainer;

    /**
     * Aspect ratio last applied to the cover; a model ratio of 0 or less means no ratio and a
     * fixed maximum width instead.
     */
    protected float _ratio = 0F;
    /**
     * True after updateModel until onMeasure has loaded the cover URLs for the new issue; it
     * starts true so the first issue measured also loads.
     */
    protected boolean _needUpdate = true;
    protected LinearLayout _infoContainer;
    protected ViewGroup _rootContainer;

    //If the IssueKiosk changes say it to the button
    protected AFIObserver<IssueKiosk> _issueObserver = new AFIObserver<IssueKiosk>() {
        @Override
        public void updateModel(IssueKiosk issueKiosk) {
            if (issueKiosk != null) {
                _buttonContainer.updateUIState(issueKiosk);
            }
        }
    };


    public StoreKitHighlightIssueView(Context context) {
        super(context);
    }

    public StoreKitHighlightIssueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreKitHighlightIssueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StoreKitHighlightIssueView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Called from onMeasure once the cover has a size; it sets the
     * urls of cover and background
     *
     * @param width
     * @param height
     */
    private void setCovers(int width, int height) {

        // The cover is requested at its measured size, so a 300 by 400 cover asks for a 300 by 400
        // image, while the background always asks for 100 by 100.
        final Point thumbSize = new Point(width, height);
        CoverURL coverURl = IssueKioskUtils.getCoverURLFromBestSource(getContext(), _issueKiosk, thumbSize);
        _issueCoverImage.setImageUrl(coverURl.getCachedURL(), coverURl.getRequestedURL());
        CoverURL backgroundUrl = IssueKioskUtils.getCoverURLFromBestSource(getContext(), _issueKiosk, new Point(100, 100), false);
        _backgroundImage.setImageUrl(backgroundUrl.getCachedURL(), backgroundUrl.getRequestedURL());
    }

    /**
     * Subclasses may return a different listener; it is called once from onFinishInflate.
     */
    protected HighlightButtonsListener getButtonsListener() {
        return new ButtonsListener();
    }

    /**
     * Reacts to button events by updating the progress views, opening the subscription screen and
     * forwarding tracking to the enclosing view.
     */
    public class ButtonsListener extends BaseHighlightButtonsListener {

        protected ButtonsListener() {
            super();
        }

        @Override
        public void onCancel() {
            // Cancel hides the indicator and resets both progress values and the percentage text.
            _downloadIndicator.setVisibility(GONE);
            _issueProgressText.setText("");
            _downloadIndicator.setProgress(0);
            _downloadIndicator.setSecondaryProgress(0);
        }

        @Override
        public void onSubscribe() {
            // Opens the subscription view for the issue's title bundle, tagged as coming from the
            // detail view.
            SubscriptionViewUtil.getInstance().displaySubscription(getContext(), _issueKiosk.getTitleBundleId(), SKTrackingImpl.SKStoreEvent.SKTrackingFromViewType.detailview.name());
        }

        @Override
        public void onUpdateDownloadState(SourceKiosk source) {
            // While downloading, the cover gets a translucent black tint under the visible
            // indicator; otherwise the tint, text and indicator are cleared.
            if (source != null && source.isDownloading()) {
                _issueCoverImage.setColorFilter(getResources().getColor(R.color.black_translucent), PorterDuff.Mode.SRC_ATOP);
                _downloadIndicator.setVisibility(VISIBLE);
                _downloadIndicator.setEnabled(true);
            } else {
                _issueCoverImage.setColorFilter(null);
                _issueProgressText.setText("");
                _downloadIndicator.setVisibility(GONE);
            }

            // Numbers are written only once some progress is reported. For a global value of 42,
            // the bar shows 42 and the text is the formatted resource string followed by " %"; a
            // first-part value of -1 leaves the secondary bar unchanged.
            if (source != null && source.isDownloading() && (source.getGlobalDownloadProgress() > 0 || source.getFirstPartDownloadProgress() > 0)) {
                _downloadIndicator.setProgress(source.getGlobalDownloadProgress());
                if (source.getFirstPartDownloadProgress() > -1) {
                    _downloadIndicator.setSecondaryProgress(source.getFirstPartDownloadProgress());
                }
                _issueProgressText.setText(getResources().getString(R.string.issue_detail_progress_text, source.getGlobalDownloadProgress()) + " %");
            }
        }

        @Override
        public void onTrackEvent(Title title, Issue issue, Source source, Exception e, int trackingType) {
            // Runs the base handling first, then the view's own tracking.
            super.onTrackEvent(title, issue, source, e, trackingType);
            StoreKitHighlightIssueView.this.onTrackEvent(title, issue, source, e, trackingType);
        }
    }

    protected void initializeController() {
        // The controller comes from the application's factory and must exist before the button
        // container is initialized.
        _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getHighlightButtonsController();
    }

    /**
     * set the PostProcessorAction and blur the bitmap
     */
    protected void initializePreviewBackground() {
        // Registers a blur post-processor under a fixed key: process builds the blurred bitmap,
        // and postProcess derives palette colors from the reference bitmap.
        _backgroundImage.init("_issueDetailViewBlurPostprocessor", new PostProcessorCacheDraweeView.PostProcessorAction() {

            @Override
            public void postProcess(Bitmap referenceBitmap, Bitmap result) {
                // Palette work runs only when the resource flag enables it; any exception thrown
                // while starting generation is swallowed.
                if (referenceBitmap != null && StoreKitHighlightIssueView.this.getResources().getBoolean(R.bool.app_is_palette_enable)) {
                    try {
                        Palette.from(referenceBitmap).generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {
                                if (StoreKitHighlightIssueView.this.getContext() instanceof StoreKitPalette.StoreKitPaletteInterface) {
                                    StoreKitPalette.StoreKitPaletteInterface storeKitPaletteInterface = (StoreKitPalette.StoreKitPaletteInterface) StoreKitHighlightIssueView.this.getContext();

                                    int defaultColor = getResources().getColor(R.color.app_solid_primary_color);
                                    // Each color falls back in a chain: dark muted, else dark
                                    // vibrant, else the app primary color; the light color below
                                    // is chosen the same way.
                                    int paletteColor = palette.getDarkMutedColor(palette.getDarkVibrantColor(defaultColor));
                                    storeKitPaletteInterface.getStoreKitPalette().setDarkColor(paletteColor);

                                    paletteColor = palette.getLightMutedColor(palette.getLightVibrantColor(getResources().getColor(R.color.app_solid_primary_color)));
                                    storeKitPaletteInterface.getStoreKitPalette().setLightColor(paletteColor);

                                    // After both colors are stored, listeners are notified and the
                                    // progress bar tint is refreshed to match.
                                    storeKitPaletteInterface.getStoreKitPalette().notifyPaletteListener(palette);
                                    StoreKitViewUtil.setProgressBarColorFilter(getContext(), _downloadIndicator);
                                }
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public Bitmap postProcessBeforeDisplay(Bitmap sourceBitmap) {
                return null;
            }

            @Override
            public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
                CloseableReference<Bitmap> bitmapRef = null;
                try {
                    // The blur writes into a new bitmap of the same size from the pipeline
                    // factory, with radius 20.
                    bitmapRef = bitmapFactory.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                    Bitmap destBitmap = bitmapRef.get();
                    BitmapUtils.fastblur(StoreKitHighlightIssueView.this.getContext(), sourceBitmap, destBitmap, 20);
                    // A clone is returned, and the finally block closes the local reference, so
                    // the returned clone is the reference the caller must close; on failure null
                    // is returned.
                    return CloseableReference.cloneOrNull(bitmapRef);
                } catch (Exception ex) {
                    Log.d("HightlightIssue", "Exception while blurring bitmap");
                    ex.printStackTrace();
                } finally {
                    CloseableReference.closeSafely(bitmapRef);
                }
                return null;
            }
        });
        // Center crop fills the background area without distorting the image.
        _backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers on reattach so the buttons keep following the current issue after the view
        // was detached.
        if (_issueKiosk != null) {
            _issueKiosk.addObserver(_issueObserver);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters so a detached view receives no model updates.
        if (_issueKiosk != null) {
            _issueKiosk.removeObserver(_issueObserver);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        /**
         * to avoid exception in GraphicsEditor mode
         */
        if (isInEditMode()) {
            return;
        }


        // The controller must be set before the button container's initialize call below.
        initializeController();
        _backgroundImage = (PostProcessorCacheDraweeView) findViewById(R.id.sk_issue_background);

        _issueCoverImage = (CacheSimpleDraweeView) findViewById(R.id.sk_issue_coverdrawee);
        GenericDraweeHierarchy hierarchy = _issueCoverImage.getHierarchy();
        // The application placeholder shows, fit-centered, until the cover loads.
        hierarchy.setPlaceholderImage(new ScaleTypeDrawable(StoreKitApplication.getInstance().getItemPlaceHolderView(), ScalingUtils.ScaleType.FIT_CENTER));

        _issueNameText = (TextView) findViewById(R.id.sk_issue_titletext);

        _issueDateText = (TextView) findViewById(R.id.sk_issue_date);
        _issueLabelText = (TextView) findViewById(R.id.sk_issue_label);
        _downloadIndicator = (ProgressBar) findViewById(R.id.sk_issue_progress);
        _issueProgressText = (TextView) findViewById(R.id.sk_issue_progress_text);
        _infoContainer = (LinearLayout) findViewById(R.id.sk_issue_container);
        _rootContainer = (ViewGroup) findViewById(R.id.sk_issue_root_container);
        _buttonContainer = (HighlightButtonView) findViewById(R.id.sk_issue_button_container_top);
        _buttonContainer.initialize(_rootContainer, getButtonsListener(), _controller);
        int width = getResources().getDimensionPixelOffset(R.dimen.sk_highlight_maxwidth);

        /**
         * Only if width > 0, it will change the width
         */
        if (width > 0 && _infoContainer != null && _rootContainer != null) {
            _rootContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            _infoContainer.getLayoutParams().width = width;
        }
        setUIListeners();
        initializePreviewBackground();

        StoreKitViewUtil.setProgressBarColorFilter(getContext(), _downloadIndicator);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cover URLs need a measured size, so loading waits until the cover measures larger than
        // zero in both dimensions.
        if (!isInEditMode() && _needUpdate && _issueKiosk != null && _issueCoverImage.getMeasuredHeight() > 0
                && _issueCoverImage.getMeasuredWidth() > 0) {
            /**
             * note: when _needUpdate -> call setCover
             * @See method updateModel
             */
            _needUpdate = false;
            // The flag was cleared just before this call, so later measure passes keep the URLs
            // until updateModel sets it again.
            setCovers(_issueCoverImage.getMeasuredWidth(), _issueCoverImage.getMeasuredHeight());
        }
    }

    @Override
    public void onTrackEvent(Title title, Issue issue, Source source, Exception e, int trackingType) {
        // Builds a kiosk element event from the given references and type, tagged with the detail
        // view name, and passes it to the app's tracking controller.
        ISKTracking trackingController = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
        trackingController.onTrackEvent(trackingController.createKioskElementEvent()
                .setIssueRef(issue)
                .setTitleRef(title)
                .setSourceRef(source)
                .setException(e)
                .setCurrentViewName(SKTrackingImpl.SKStoreEvent.SKTrackingFromViewType.detailview.name())
                .setType(trackingType));
    }

    /**
     *  Put the onClick listener on the image display and preview
     */
    protected void setUIListeners() {
        _issueCoverImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until an issue is set.
                if (_issueKiosk == null) {
                    return;
                }

                // The full-screen image is requested at the display size, which is read through a
                // cast that requires the view to live in an AppCompatActivity.
                DisplayMetrics metrics = new DisplayMetrics();
                ((AppCompatActivity)v.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                Point size = new Point(metrics.widthPixels, metrics.heightPixels);
                CoverURL coverUrlFullScreen = IssueKioskUtils.getCoverURLFromBestSource(getContext(), _issueKiosk, size);

                // Nothing opens if either the cached or the requested URL is empty.
                if (coverUrlFullScreen.getCachedURL().isEmpty() || coverUrlFullScreen.getRequestedURL().isEmpty()) {
                    return;
                }

                // The full-screen dialog receives both URLs as extras under fixed keys.
                Intent intentInformation = new Intent(v.getContext(), StoreKitFullscreenDialog.class);
                intentInformation.putExtra("IMAGE_CACHED_URL", coverUrlFullScreen.getCachedURL());
                intentInformation.putExtra("IMAGE_REQUESTED_URL", coverUrlFullScreen.getRequestedURL());

                getContext().startActivity(intentInformation);
            }
        });
    }

    /**
     * Stub: Should be overridden when supporting dynamic transition
     * @param issueId
     */
    public void setupTransitions(String issueId) {

    }

    protected void updateLabelValue() {
        // A multi-title app labels the issue with its title name, fetched asynchronously;
        // otherwise the label is hidden but keeps its space.
        boolean isMultiTitle = getResources().getBoolean(R.bool.afsmt_multi_title);
        if (isMultiTitle) {
            _issueLabelText.setVisibility(VISIBLE);
            _controller.getTitle(_issueKiosk.getTitleBundleId(), new SKHighlightButtonsControllerInterface.TitleListener() {
                @Override
                public void onTitleGot(Title title, int status, ConnectionError connectionError) {
                    _title = title;
                    if (_title != null && _title.getName() != null) {
                        _issueLabelText.setText(title.getName());
                    } else {
                        // INVISIBLE rather than GONE keeps the label's space when no title name
                        // came back.
                        _issueLabelText.setVisibility(View.INVISIBLE);
                    }
                }
            });

        } else {
            _issueLabelText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates the issue, the cover ratio, the texts and the buttons
     *
     * @param cellViewDTO
     */
    @Override
    public void updateModel(IssueCellViewDTO cellViewDTO) {
        // Stops the previous issue from driving these buttons.
        if (_issueKiosk != null){
            _issueKiosk.removeObserver(_issueObserver);
        }

        /**
         * @See method OnMeasure
         */
        _issueKiosk = cellViewDTO.getIssueKiosk();
        // Forces onMeasure to load covers for the new issue.
        _needUpdate = true;
        this._ratio = cellViewDTO.getRatio();

        // A positive model ratio is bounded by the sk_highlight_maxratio resource divided by 100.
        // With a resource of 75 and a model ratio of 0.7, tablets and phablets wrap the width and
        // use the smaller value, 0.7, while phones wrap the height and use the larger value, 0.75.
        if (this._ratio > 0) {

            this._ratio = getResources().getInteger(R.integer.sk_highlight_maxratio) / 100F;

            if (StoreModelUtils.isPhablet(getContext()) || StoreModelUtils.isTablet(getContext())) {
                _issueCoverImage.getLayoutParams().width = LayoutParams.WRAP_CONTENT;

                this._ratio = (this._ratio < cellViewDTO.getRatio() ? this._ratio : cellViewDTO.getRatio());
                int width = getResources().getDimensionPixelOffset(R.dimen.sk_highlight_maxwidth);
                // Same max-width rule as in onFinishInflate, but here a zero width makes both
                // containers match the parent.
                if (width > 0) {
                    /**
                     * Only if width > 0, it will change the width
                     */
                    _rootContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    _infoContainer.getLayoutParams().width = width;
                } else {
                    _rootContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    _infoContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }

            } else {
                _issueCoverImage.getLayoutParams().height = LayoutParams.WRAP_CONTENT;

                this._ratio = (this._ratio > cellViewDTO.getRatio() ? this._ratio : cellViewDTO.getRatio());
            }

            _issueCoverImage.setAspectRatio(this._ratio);
        } else {
            // Without a ratio, the cover just gets the fixed maximum image width.
            _issueCoverImage.getLayoutParams().width = getResources().getDimensionPixelOffset(R.dimen.sk_highlight_image_maxwidth);
        }

        // The model must carry an issue, since its id is read here without a null check.
        setupTransitions(_issueKiosk.getId());

        /**
         * Register the observer on the new issue so the buttons follow its state.
         */
        _issueKiosk.addObserver(_issueObserver);
        // The texts are filled first, then the buttons are brought to the issue's current state.
        updateTextValues(cellViewDTO);
        _buttonContainer.updateUIState(_issueKiosk);
    }

    protected void updateTextValues(IssueCellViewDTO cellViewDTO) {
        if (_issueKiosk != null) {
            /**
             * set label text
             */
            _issueNameText.setText(_issueKiosk.getName());

            /**
             * set date text
             */
            _issueDateText.setVisibility(DescriptionType.name.equals(cellViewDTO.getSubtitleType()) ? GONE : VISIBLE);
            _issueDateText.setText(cellViewDTO.getSubtitle());

            updateLabelValue();
        }
    }
}
