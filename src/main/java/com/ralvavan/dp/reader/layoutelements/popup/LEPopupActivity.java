/*
 * Shows one layout element as a popup activity that slides up from the bottom over a darkening
 * backdrop and slides back down to close. onCreate reads flags from the intent and the document,
 * description and parent controller from ActivityExtraReference. It then runs createLayoutElement,
 * buildAnimations and buildUI in that order, because the UI needs both the element and the slide
 * animation. A local AveActionController dispatches the element's actions and forwards the ones it
 * passes on to the parent controller; a failed action goes back to the caller as the activity
 * result. Closing goes through onBackPressed, and when the slide-out animation ends the element is
 * unloaded and destroyed and the activity finishes.
 */
package com.ralvavan.dp.reader.layoutelements.popup;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.ralvavan.dp.reader.engine.AveActionController;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ReaderViewUtils;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.LayoutElementUtils;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity class to show popup containing a Layout Element.
 *
 */
public class LEPopupActivity extends Activity
		implements Animation.AnimationListener, AnimationMultiple.AnimationMultipleListener, LayoutContainer.OnLoadingListener, AveActionController.OnAveActionControllerListener {

	/**
	 * If forcing the full screen, the popup will be scaled to fill the whole screen.
	 */
	public static final String EXTRA_FORCE_FULL_SCREEN = "EXTRA_FORCE_FULL_SCREEN";

	/**
	 * By default, the LE is loaded before the animation. If true, we first do the animation and then load the LE.
	 */
	public static final String EXTRA_ADD_LE_AFTER_ANIM = "EXTRA_ADD_LE_AFTER_ANIM";

	/**
	 * Popup initial scale
	 */
	public static final String EXTRA_INITIAL_SCALE = "EXTRA_INITIAL_SCALE";

	public static final String EXTRA_LAYOUT_ELEMENT_CONTENT = "EXTRA_LAYOUT_ELEMENT_CONTENT";

	/**
	 * Tell the popup to wrap its content instead of matching its parent.
	 */
	public static final String EXTRA_PREFER_WRAP_CONTENT = "EXTRA_PREFER_WRAP_CONTENT";

	/**
	 * Read from EXTRA_FORCE_FULL_SCREEN. When true, the element gets no fixed bounds and fills its
	 * container, and its bounds are taken from the container size after layout.
	 */
	private boolean _forceFullScreen;

	/**
	 * Read from EXTRA_ADD_LE_AFTER_ANIM. When true, the element is added and loaded in
	 * onAnimationEnd of the slide-in, and removed as soon as the slide-out starts.
	 */
	private boolean _leAfterAnimation;

	/**
	 * Initial scale of the popup.
	 */
	private double _initialPageScale;

	/**
	 * Read from the EXTRA_INITIAL_SCALE extra as a Point. Only whether it is present matters: if
	 * present, the display density is used as the page scale instead of the document scale.
	 */
	private Point _currentPageSize;

	/**
	 * When true, every MATCH_PARENT used for the containers becomes WRAP_CONTENT, and the element
	 * is not given fixed bounds.
	 */
	private boolean _preferWrapContent;

	/**
	 * Element bounds fitted into 95% of the screen at the initial page scale. They size the
	 * element and the event well when the popup is not in full-screen mode.
	 */
	private Constants.Rect _originalBounds;

	/**
	 * Global container.
	 */
	private LinearLayout _globalContener;

	/**
	 * Container for Layout element contents.
	 */
	private FrameLayout _layoutElementContainer;

	/**
	 * Owned by this activity: paused on back press, then unloaded and destroyed when the slide-out
	 * ends.
	 */
	private LayoutElement<?> _contentLayoutElement;

	// Animation part
	private AnimationMultiple _animationOpacityAppear;
	/**
	 * Fades the backdrop alpha from 155 to 0 over 400 ms, applied in onAnimationMultipleChanged.
	 */
	private AnimationMultiple _animationOpacityDisappear;
	private TranslateAnimation _moveFromBottom;
	private TranslateAnimation _moveToBottom;

	// Layout Element Creation
	private LayoutElementDescription _layoutElemDesc;

	// Action Part
	private AveActionController _aveActionController;
	/**
	 * Parent controller taken from the third shared extra. It receives actions that this popup's
	 * controller passes on, and may be null.
	 */
	private AveActionController _aveActionControllerParent;
	/**
	 * Document taken from the first shared extra. If it is null, no reader settings are copied to
	 * the description.
	 */
	private AVEDocument _aveDocumentExtra;

	/**
	 * Makes onBackPressed start the close animation only once. Further presses during the
	 * slide-out are ignored.
	 */
	private boolean _isBackPressed;

	/**
	 * Both slides travel the full display height, so the panel starts and ends just below the
	 * bottom edge. For example, on a 1920-pixel-tall display the panel moves between offsets 1920
	 * and 0 in 400 ms.
	 */
	private void buildAnimations() {
		int height = DeviceUtils.getDisplaySize(LEPopupActivity.this).y;

		this._moveToBottom = new TranslateAnimation(0, 0, 0, height);
		this._moveToBottom.setDuration(400);
		// fillAfter keeps the panel off screen after the slide-out until onAnimationEnd finishes
		// the activity.
		this._moveToBottom.setFillAfter(true);
		this._moveToBottom.setAnimationListener(this);

		this._moveFromBottom = new TranslateAnimation(0, 0, height, 0);
		this._moveFromBottom.setDuration(400);
		this._moveFromBottom.setAnimationListener(this);

		// The backdrop goes from alpha 0 to 155 (about 61% opaque black) over the same 400 ms as
		// the slide-in.
		this._animationOpacityAppear = new AnimationMultiple(0, 155, 400);
		this._animationOpacityAppear.addAnimationMultipleListener(this);

		this._animationOpacityDisappear = new AnimationMultiple(155, 0, 400);
		this._animationOpacityDisappear.addAnimationMultipleListener(this);
	}

	private void buildUI() {
		int wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
		int matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
		if (_preferWrapContent) {
			matchParent = wrapContent;
		}

		this._globalContener = new LinearLayout(LEPopupActivity.this);
		this._globalContener.setLayoutParams(new TableLayout.LayoutParams(matchParent, matchParent));
		this._globalContener.setGravity(Gravity.CENTER);
		this._globalContener.setBackgroundColor(Color.argb(0, 0, 0, 0));
		// A tap on the backdrop that no child consumes closes the popup the same way Back does.
		this._globalContener.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LEPopupActivity.this.onBackPressed();
			}
		});

		this._layoutElementContainer = new FrameLayout(LEPopupActivity.this);
		// In full-screen or wrap mode the element fills its container. Otherwise it is pinned to
		// the original bounds size and centred.
		if (_forceFullScreen || _preferWrapContent) {
			this._layoutElementContainer.setLayoutParams(new LinearLayout.LayoutParams(matchParent, matchParent));
			this._contentLayoutElement.setLayoutParams(new FrameLayout.LayoutParams(matchParent, matchParent));
		} else {
			this._layoutElementContainer.setLayoutParams(new LinearLayout.LayoutParams(matchParent, matchParent));
			this._layoutElementContainer.setBackgroundColor(0);

			this._contentLayoutElement.setLayoutParams(
					new FrameLayout.LayoutParams((int) this._originalBounds.size.width, (int) this._originalBounds.size.height, Gravity.CENTER));
		}
		// setAnimation rather than startAnimation, so the slide-in runs when the container is
		// first drawn.
		this._layoutElementContainer.setAnimation(_moveFromBottom);
		// The event well is added before the element, so the element is drawn above it.
		initLayoutEventWell();
		this._globalContener.addView(_layoutElementContainer);

		// In after-animation mode the element is attached later, in onAnimationEnd.
		if (!_leAfterAnimation) {
			this._layoutElementContainer.addView(_contentLayoutElement);
		}
		setContentView(_globalContener);
	}

	private void createLayoutElement() {
		Point screenSize = DeviceUtils.getDisplaySize(LEPopupActivity.this);
		// For example, a 1080x1920 screen gives a 1026x1824 limit, which is passed to
		// getOriginalBounds with the page scale.
		Point maxSize = new Point((int) (screenSize.x * 0.95F), (int) (screenSize.y * 0.95F));
		_originalBounds = LayoutElementUtils.getOriginalBounds(_layoutElemDesc, maxSize, _initialPageScale);
		// The element must exist before buildUI, which sets its layout params.
		this._contentLayoutElement = LayoutElementFactory.getLayoutElement(_layoutElemDesc, LEPopupActivity.this);

		// Fixed bounds apply only in the default mode. The full-screen and wrap modes size the
		// element through its layout params instead.
		if (!_forceFullScreen && !_preferWrapContent)
			this._contentLayoutElement.setBounds(_originalBounds);

		List<LayoutElement<?>> layoutElementList = new ArrayList<LayoutElement<?>>();
		layoutElementList.add(_contentLayoutElement);

		// Registers the element with the local controller and attaches it for action dispatch
		// before it is loaded.
		_aveActionController.addPopupLayoutElement(layoutElementList);
		ReaderViewUtils.attachLayoutElement(_contentLayoutElement, _aveActionController);
		// Loading is deferred to onAnimationEnd when the element is added after the animation.
		if (!_leAfterAnimation) {
			this._contentLayoutElement.loadManually();
		}
	}

	/**
	 * Initialize the layoutevent well according to Layout Element fullscreen parameter inthe case of this kind of layout element tap event are not firing (flipbook), the
	 * event well is used to generate it.
	 */
	public void initLayoutEventWell() {
		int wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
		int matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
		if (_preferWrapContent) {
			matchParent = wrapContent;
		}

		// We verify there is an event well in current LE
		if (this._contentLayoutElement.getEventWellListener() != null) {
			// We prepare an eventWell
			EventWellLayout tmpEventWellLayout = EventWellLayout.getInstance(LEPopupActivity.this);
			tmpEventWellLayout.setPositionFromScreen(true);

			FrameLayout.LayoutParams params = null;
			// The well fills its container only in full-screen mode. In every other mode, wrap
			// mode included, it takes the original bounds size and is centred.
			if (_forceFullScreen) {
				params = new FrameLayout.LayoutParams(matchParent, matchParent);
			} else {
				params = new FrameLayout.LayoutParams((int) _originalBounds.size.width, (int) _originalBounds.size.height, Gravity.CENTER);
			}
			tmpEventWellLayout.setLayoutParams(params);
			tmpEventWellLayout.addViewToReceiveEvents(this._contentLayoutElement.getEventWellListener());
			this._layoutElementContainer.addView(tmpEventWellLayout);
		}
	}

	@Override
	public void onActionNeedsPropagating(View view, AveActionDescription aveActionDescription) {
		// Actions passed on by this popup's controller go to the parent controller; with no parent
		// they are only logged.
		if (_aveActionControllerParent != null) {
			_aveActionControllerParent.onAveActionHappened(view, aveActionDescription);
		} else {
			Log.v("LePopupAct", "onActionNeedsPropagating to : " + aveActionDescription.getContentID() + " From : " + view.getClass());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result for request code 1 carries an action under the same key that
		// onExecuteActionsFailed writes. It is replayed through this popup's controller as if the
		// element had raised it.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				AveActionDescription aveActionDescription = (AveActionDescription) data.getSerializableExtra("EXTRA_RESULT_AVEACTION");
				_aveActionController.onAveActionHappened(_contentLayoutElement, aveActionDescription);
			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The slide-out has ended, so the element is torn down first. Calling super rather than
		// this.onBackPressed skips the guarded override and runs the default back behaviour.
		if (animation == this._moveToBottom) {
			_contentLayoutElement.unload();
			_contentLayoutElement.destroy();
			super.onBackPressed();
		} else if (_leAfterAnimation) {
			_layoutElementContainer.addView(_contentLayoutElement);
			_contentLayoutElement.loadManually();
		}
	}

	@Override
	public void onAnimationMultipleChanged(Object o, float[] value) {
		// value[0] is the backdrop alpha: 0 to 155 when appearing and 155 to 0 when disappearing.
		this._globalContener.setBackgroundColor(Color.argb((int) value[0], 0, 0, 0));
		this._globalContener.invalidate();
	}

	@Override
	public void onAnimationMultipleEnded(Object o) {
	}

	@Override
	public void onAnimationMultipleStarted(Object o) {
	}

	@Override
	public void onAnimationMultipleStopped(Object o) {

	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// In after-animation mode only the empty container slides down; unload and destroy still
		// happen in onAnimationEnd.
		if (_leAfterAnimation && animation == _moveToBottom)
			_layoutElementContainer.removeView(_contentLayoutElement);
	}

	@Override
	public void onBackPressed() {
		if (!_isBackPressed) {
			// Pausing first stops the element during the 400 ms slide-out.
			this._contentLayoutElement.pause();
			this._animationOpacityDisappear.startAnimation();
			this._layoutElementContainer.startAnimation(_moveToBottom);

			_isBackPressed = true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change such as rotation, the bounds are recomputed once on the
		// next layout pass.
		this._globalContener.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this._forceFullScreen = false;
		this._leAfterAnimation = false;
		this._isBackPressed = false;
		// Defaults for when the intent has no extras. In that case _layoutElemDesc stays null and
		// the activity finishes below.
		this._initialPageScale = 1.0;

		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			this._forceFullScreen = intent.getBooleanExtra(EXTRA_FORCE_FULL_SCREEN, false);
			this._leAfterAnimation = intent.getBooleanExtra(EXTRA_ADD_LE_AFTER_ANIM, false);
			this._currentPageSize = intent.getParcelableExtra(EXTRA_INITIAL_SCALE);
			this._preferWrapContent = intent.getBooleanExtra(EXTRA_PREFER_WRAP_CONTENT, false);

			// The document, description and parent controller come through ActivityExtraReference
			// rather than the intent, at indexes 0, 1 and 2.
			Object[] params = ActivityExtraReference.getInstance().getExtras(LEPopupActivity.class);
			if (params != null && params.length >= 3) {
				this._aveDocumentExtra = (AVEDocument) params[0];
				this._layoutElemDesc = (LayoutElementDescription) params[1];
				this._aveActionControllerParent = ((AveActionController) params[2]);
			} else {
				Log.e("LEPopupActivity",
						"ActivityExtraReference.getExtras returned null or not enough argument, you should pass some extras before calling that activity.");
				// finish() does not end onCreate. The rest still runs with _layoutElemDesc null
				// and reaches the finish branch below.
				finish();
			}

			// For example, on a display with density 2.0 the page scale becomes 2.0 whenever the
			// point extra is present.
			if (_currentPageSize != null) {
				_initialPageScale = getResources().getDisplayMetrics().density;
			} else {
				_initialPageScale = ReaderViewUtils.getDocumentScale(LEPopupActivity.this, _aveDocumentExtra);
			}
		}

		this._aveActionController = new AveActionController(LEPopupActivity.this, this._aveDocumentExtra);

		if (this._layoutElemDesc != null) {
			if (this._aveActionController.getAveDocument() != null) {
				_layoutElemDesc.setReaderSettings(_aveActionController.getAveDocument().getReaderSettings());
			}

			createLayoutElement();
			buildAnimations();
			buildUI();
			// In full-screen mode the bounds come from the container's real size, which is known
			// only after the first layout pass.
			if (_forceFullScreen) {
				this._globalContener.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);
			}
			this._animationOpacityAppear.startAnimation();
		} else {
			finish();
		}
	}

	@Override
	public void onExecuteActionsFailed(AveActionDescription aveActionDescription) {
		// A failed action goes back to the caller as RESULT_OK with the action extra, and the
		// activity closes at once without the slide-out animation.
		Intent intentResult = new Intent();
		intentResult.putExtra("EXTRA_RESULT_AVEACTION", aveActionDescription);
		this.setResult(Activity.RESULT_OK, intentResult);
		this.finish();
	}

	@Override
	public void onFinishedLECreated(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> layoutElements) {
		for (LayoutElement<? extends LayoutElementDescription> layoutElement : layoutElements) {
			// Elements that containers inside the popup create later are also attached to this
			// popup's controller.
			ReaderViewUtils.attachLayoutElement(layoutElement, _aveActionController);
		}
	}

	@Override
	public void onFinishedLELoading(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> layoutElements) {
	}

	@Override
	public void onFinishedLEPreloading(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> layoutElements) {
	}

	@Override
	public void onFinishedLEStarting(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> layoutElements) {
	}

	@Override
	public void onFinishedLoading(LayoutContainer container) {
	}

	@Override
	public void onFinishedPreloading(LayoutContainer container) {
	}

	@Override
	public void onFinishedUnloading(LayoutContainer container) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listeners are registered only between onResume and onPause, so the activity gets no
		// controller callbacks or loading events while paused.
		this._aveActionController.setOnAveActionControllerListener(null);
		DispatchListenersManager.getInstance().removeListener(LayoutContainer.OnLoadingListener.class, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this._aveActionController.setOnAveActionControllerListener(this);
		DispatchListenersManager.getInstance().addListener(LayoutContainer.OnLoadingListener.class, this);
	}

	/**
	 * Listener to handle configuration changes outside the boundaries of the popup container, update its globalcontainer
	 */
	private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			if (null != _layoutElemDesc) {
				Constants.Rect currentBounds = null;
				// In full-screen mode the bounds cover the whole global container. Otherwise they
				// are recomputed against the current screen, so after rotation the 95% limits swap
				// width and height.
				if (_forceFullScreen) {
					currentBounds = new Constants.Rect(0, 0, _globalContener.getWidth(), _globalContener.getHeight());
				} else {
					Point screenSize = DeviceUtils.getDisplaySize(LEPopupActivity.this);
					Point maxSize = new Point((int) (screenSize.x * 0.95F), (int) (screenSize.y * 0.95F));
					_originalBounds = LayoutElementUtils.getOriginalBounds(_layoutElemDesc, maxSize, _initialPageScale);
					currentBounds = _originalBounds;
				}

				_contentLayoutElement.setBounds(currentBounds);
				_contentLayoutElement.forceLayout();
				// A sub-layout also needs its inner bounds refreshed after new bounds are set.
				if (_contentLayoutElement instanceof LESubLayout) {
					((LESubLayout) _contentLayoutElement).refreshBounds();
				}
				// Runs once: the listener removes itself so later layouts don't reset the bounds.
				// onConfigurationChanged adds it again.
				_globalContener.getViewTreeObserver().removeGlobalOnLayoutListener(_globalLayoutListener);
			}
		}
	};

}
