/*
 * Shows one layout element full screen on a black background, as a popup over the reader. The
 * caller first stores a document, an element description and its own action controller in
 * ActivityExtraReference, and this activity reads them in onCreate. It builds a popup-local
 * AveActionController and hands actions it can't run to the caller's controller. Sizing waits for
 * the first global layout pass, which fits the element into the measured container. onResume and
 * onPause register and unregister the loading listener and the controller listener in matching
 * pairs.
 */
package com.ralvavan.dp.reader.layoutelements.popup;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.AveActionController;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ReaderViewUtils;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.LayoutElementUtils;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.exception.AQReportableActivity;

import java.util.ArrayList;
import java.util.List;

public class LEPopupFullScreenActivity extends AQReportableActivity implements LayoutContainer.OnLoadingListener, AveActionController.OnAveActionControllerListener, AnimationMultiple.AnimationMultipleListener {

    public static final String EXTRA_LAYOUT_ELEMENT_CONTENT = "LESerializableContent";

    private AVEDocument _aveDocumentExtra;

    /**
     * Runs actions raised inside the popup, while _aveActionControllerParent is the caller's
     * controller that receives propagated actions.
     */
    private AveActionController _aveActionController;
    private AveActionController _aveActionControllerParent;

    private LayoutElementDescription _leDescription;
    private LayoutElement<?> _contentLayoutElement;

    private LinearLayout _globalContainer;
    private FrameLayout _layoutElementContainer;

    public List<AveActionDescription> toExecute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Built before super.onCreate, so the list exists even if the activity finishes early
        // below.
        toExecute = new ArrayList<AveActionDescription>();

        super.onCreate(savedInstanceState);

        Object[] extras = ActivityExtraReference.getInstance().getExtras(LEPopupFullScreenActivity.class);
        // The extras must hold the document, the description and the parent controller, in that
        // order. If they are missing, the fields stay null and the description check further down
        // also ends in finish.
        if (extras == null || extras.length < 3) {
            Log.e("LEPopupFSActivity", "ActivityExtraReference.getExtras returned null, you should pass some extras before calling that activity.");
            finish();
        } else {
            _aveDocumentExtra = (AVEDocument) extras[0];
            _leDescription = (LayoutElementDescription) extras[1];
            _aveActionControllerParent = (AveActionController) extras[2];
        }

        _aveActionController = new AveActionController(this, _aveDocumentExtra);

        if (_leDescription != null) {

            if (_aveActionController.getAveDocument() != null) {
                // Reader settings are copied into the description before the factory builds the
                // element, so the element is created with them.
                _leDescription.setReaderSettings(_aveActionController.getAveDocument().getReaderSettings());
            }

            _contentLayoutElement = LayoutElementFactory.getLayoutElement(_leDescription, this);

            List<LayoutElement<? extends LayoutElementDescription>> le = new ArrayList<LayoutElement<? extends LayoutElementDescription>>();
            le.add(_contentLayoutElement);

            // The controller takes a list, so the single content element is wrapped in a one-item
            // list.
            _aveActionController.addPopupLayoutElement(le);

            ReaderViewUtils.attachLayoutElement(_contentLayoutElement, _aveActionController);

            buildUI();

            // Added only after buildUI, because buildUI creates _globalContainer. The listener
            // sets the real bounds once the container has a measured size.
            _globalContainer.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);

            _contentLayoutElement.loadManually();
        } else {
            finish();
        }
    }

    /**
     * Builds a black, centred LinearLayout around a full-size FrameLayout. The event well goes
     * into the FrameLayout before the element, so the element is drawn on top of it. The element
     * starts at 0x0 until the layout listener sizes it.
     */
    private void buildUI() {
        _globalContainer = new LinearLayout(this);
        TableLayout.LayoutParams globalContainerLp = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _globalContainer.setLayoutParams(globalContainerLp);
        _globalContainer.setGravity(Gravity.CENTER);
        _globalContainer.setBackgroundColor(Color.BLACK);

        _layoutElementContainer = new FrameLayout(this);
        LinearLayout.LayoutParams leLayoutElementLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _layoutElementContainer.setLayoutParams(leLayoutElementLp);

        initLayoutEventWell();

        _globalContainer.addView(_layoutElementContainer);

        LayoutParams contentLabelLp = new FrameLayout.LayoutParams(0, 0, Gravity.CENTER);
        _contentLayoutElement.setLayoutParams(contentLabelLp);
        _layoutElementContainer.addView(_contentLayoutElement);

        setContentView(_globalContainer);

    }

    /**
     * Adds a full-size EventWellLayout only when the element supplies an event-well listener.
     * Touches are forwarded to that listener, and positions are taken from the screen.
     */
    public void initLayoutEventWell() {
        if (_contentLayoutElement.getEventWellListener() != null) {
            EventWellLayout eventWellLayout = EventWellLayout.getInstance(this);
            eventWellLayout.setPositionFromScreen(true);
            eventWellLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            eventWellLayout.addViewToReceiveEvents(_contentLayoutElement.getEventWellListener());
            _layoutElementContainer.addView(eventWellLayout);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Registers the one-shot listener again, so the element is sized afresh after a rotation
        // or other configuration change.
        _globalContainer.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);
    }

    private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            // Removes itself first, so each registration handles exactly one layout pass.
            _globalContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            // Web views, and descriptions with a zero-sized relative frame, skip fitting and fill
            // the whole container.
            if (_leDescription != null && !(_leDescription instanceof LEWebViewDescription)
                    && _leDescription.getRelativeFrame().size.width > 0
                    && _leDescription.getRelativeFrame().size.height > 0) {

                // Each scale maps the element's size on the original page to the container. For
                // example, a 1080 px container, relative width 0.5 and page width 1024 give 1080 /
                // 512 ≈ 2.11.
                double originalWidthScale = ((double) _globalContainer.getWidth()) / (_leDescription.getRelativeFrame().size.width * _leDescription.getOriginalPageSize().width);
                double originalHeightScale = ((double) _globalContainer.getHeight()) / (_leDescription.getRelativeFrame().size.height * _leDescription.getOriginalPageSize().height);

                Constants.Rect rByWidth = LayoutElementUtils.getOriginalBounds(_leDescription, originalWidthScale);
                Constants.Rect rByHeight = LayoutElementUtils.getOriginalBounds(_leDescription, originalHeightScale);

                // Height-based bounds are used only when they fit inside the container in both
                // directions. Otherwise the width-based bounds are kept, so the element is fitted
                // inside the screen.
                if (rByHeight.size.width <= _globalContainer.getWidth() && rByHeight.size.height <= _globalContainer.getHeight()) {
                    rByWidth.set(rByHeight);
                }

                _contentLayoutElement.setBounds(rByWidth);
            } else {
                _contentLayoutElement.setBounds(new Constants.Rect(0, 0, _globalContainer.getWidth(), _globalContainer.getHeight()));
            }
        }
    };

    @Override
    public void onActionNeedsPropagating(View le, AveActionDescription ad) {
        // Actions this popup can't handle go on to the controller that opened it.
        _aveActionControllerParent.onAveActionHappened(le, ad);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 carries an action back from a child activity under
        // "EXTRA_RESULT_AVEACTION". The action is replayed on this popup's controller, with the
        // content element as its source.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK && data != null) {
                    AveActionDescription actionDescription = (AveActionDescription) data
                            .getSerializableExtra("EXTRA_RESULT_AVEACTION");
                    _aveActionController.onAveActionHappened(_contentLayoutElement, actionDescription);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        DispatchListenersManager.getInstance().removeListener(LayoutContainer.OnLoadingListener.class, this);

        _contentLayoutElement.onActivityPause();

        // The listener is detached while paused and set again in onResume.
        _aveActionController.setOnAveActionControllerListener(null);
        super.onPause();
    }

    @Override
    public void onAnimationMultipleStarted(Object source) {

    }

    @Override
    public void onAnimationMultipleChanged(Object source, float[] newValues) {
        // The first animated value becomes the alpha of the black background, truncated to an int.
        // This fades the backdrop in or out.
        _globalContainer.setBackgroundColor(Color.argb((int) newValues[0], 0, 0, 0));
        _globalContainer.invalidate();
    }

    @Override
    public void onAnimationMultipleEnded(Object source) {

    }

    @Override
    public void onAnimationMultipleStopped(Object source) {

    }

    @Override
    protected void onResume() {
        DispatchListenersManager.getInstance().addListener(LayoutContainer.OnLoadingListener.class, this);
        super.onResume();

        _contentLayoutElement.onActivityResume();

        _aveActionController.setOnAveActionControllerListener(this);
    }


    @Override
    public void onFinishedPreloading(LayoutContainer layoutContainer) {

    }

    @Override
    public void onFinishedLEPreloading(LayoutContainer layoutContainer,
            List<LayoutElement<? extends LayoutElementDescription>> layoutElements) {
    }

    @Override
    public void onFinishedLoading(LayoutContainer layoutContainer) {

    }

    @Override
    public void onFinishedLELoading(LayoutContainer layoutContainer,
            List<LayoutElement<? extends LayoutElementDescription>> layoutElements) {

    }

    @Override
    public void onFinishedLEStarting(LayoutContainer layoutContainer,
            List<LayoutElement<? extends LayoutElementDescription>> layoutElements) {

    }

    @Override
    public void onFinishedLECreated(LayoutContainer layoutContainer,
            List<LayoutElement<? extends LayoutElementDescription>> layoutElements) {
        for (LayoutElement<? extends LayoutElementDescription> layoutElement : layoutElements) {
            // Elements created later are attached to this popup's controller, so their actions
            // stay inside the popup.
            ReaderViewUtils.attachLayoutElement(layoutElement, _aveActionController);
        }
    }

    @Override
    public void onFinishedUnloading(LayoutContainer layoutContainer) {

    }

    @Override
    public void onExecuteActionsFailed(AveActionDescription actionDescription) {
        // Hands the failed action back under the same extra key that onActivityResult reads. The
        // caller can then run it, and a chain of these popups can pass an action up level by
        // level.
        Intent i = new Intent();
        i.putExtra("EXTRA_RESULT_AVEACTION", actionDescription);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_contentLayoutElement != null) {
            // The element is unloaded before it is destroyed.
            _contentLayoutElement.unload();
            _contentLayoutElement.destroy();
        }

        // Exit animation: the incoming screen does not move and this one slides from top to
        // bottom.
        overridePendingTransition(R.anim.afdpreader_none,
                R.anim.afdpreader_slide_top_to_bottom);
    }
}
