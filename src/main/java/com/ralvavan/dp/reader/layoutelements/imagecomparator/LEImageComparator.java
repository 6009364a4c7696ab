/*
 * Shows a before/after image comparison inside a layout element. The "before" image view is
 * stacked over the "after" view, and the cursor position from 0 to 10000 is passed to both
 * drawables as their level. The lifecycle callbacks onPreload, onLoad, onUnload and onDestroy
 * create, load, unload and destroy BitmapWrappers for the two main images. When either side has
 * more than one image, they do the same for thumbnails shown in two galleries along the bottom
 * edge. Finished bitmaps come back through onValidBitmap or onInvalidBitmap and are routed by
 * wrapper identity. A shared handler orders the UI work: building the galleries, fading the
 * selectors out after five seconds and re-enabling the preview popup after half a second. The
 * cursor level and both gallery selections are saved to and restored from an
 * LEImageComparatorState.
 */
package com.ralvavan.dp.reader.layoutelements.imagecomparator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEImageComparatorDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LEImageComparatorState;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.ArrowPopup;
import com.ralvavan.utils.widgets.galleryview.GalleryAbsSpinnerNoInteraction;
import com.ralvavan.utils.widgets.galleryview.ZoomCenterGalleryAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * Fullscreenable Before/After image comparator component.
 * The image on the left is the before image, the image on the right is the "after" image. The cursor position ]0,10000[ is used 
 * to position the "reveal-cursor". As it goes to the right, the "after" image is revealed and as it goes to the left, the "before" 
 * image is revealed.
 *
 */
public class LEImageComparator extends LayoutElement<LEImageComparatorDescription> implements BitmapWrapper.BitmapWrapperListener
{
    // Log
    private static final String LOG_TAG = "LEImageComparator";
    
    // State keys
    public static final String STATE_AFTER_INDEX = "stateAfterIndex";
    public static final String STATE_BEFORE_INDEX = "stateBeforeIndex";
    public static final String STATE_CURSOR_POS = "stateCursorPos";
    
    /**
     * The selector height should be independent of the comic rendering zoom. <br>
     * Hence the size is in DIPS, not pixels.
     */
    public static final int SELECTOR_HEIGHT_DIPS = 60;
    
    /**
     * Will bound the size of the rendered before/after images.
     */
    public static final int MAX_IMAGE_SIZE_PX = 512;
    
    /**
     * Max thumbnail images size. Note: the popup has the same size (even when using the preview image).
     */
    public static final int MAX_THUMBS_SIZE_PX = 128;
    
    /**
     * Size of the help texts (labels).
     */
    public static final int LABEL_PX = 30;
    
    /**
     * Matches the selector height in pixels.
     */
    public static final int HELP_IMAGES_PX = SELECTOR_HEIGHT_DIPS; 
    
    /**
     * false disables the preview popup.
     */
    private boolean _enablePopup = true;
    
    /**
     * Thumbnails selectors.
     */
    private GalleryAbsSpinnerNoInteraction _beforeThumbsGallery;        // Left
    /**
     * Both galleries stay null until the runnable posted in buildUI runs, so code that may run
     * earlier checks them for null.
     */
    private GalleryAbsSpinnerNoInteraction _afterThumbsGallery;         // Right
    
    // Thumbnails container
    private LinearLayout _selectorsContainer;

    // Thumbnail images lists
    private List<BitmapWrapper> _beforeThumbsBitmapWrappers = new ArrayList<BitmapWrapper>();
    /**
     * Filled by onPreload in description order, so an index here is the same as the gallery
     * position and the description image index.
     */
    private List<BitmapWrapper> _afterThumbsBitmapWrappers = new ArrayList<BitmapWrapper>();
    
    // Thumbnails item selected listeners
    private BeforeThumbsItemListener _beforeThumbsItemListener;
    /**
     * Kept in fields so resetState and restoreInstanceState can report a selection to the listener
     * directly, without user input.
     */
    private AfterThumbsItemListener _afterThumbsItemListener;
    
    // Thumbnails adapters
    private ThumbsAdapter _beforeThumbsAdapter;
    private ThumbsAdapter _afterThumbsAdapter;
    
    // Preview popup
    private ArrowPopup _thumbPreviewPopup;
	/**
	 * Filled by showPopup with the thumbnail of the item and its 1-based index text.
	 */
	private ImageView _popupImageView;
	private TextView _popupIndexTextView;

    // Container holding the help views (arrows+labels)
    private LinearLayout _helpContainer;

    // Displayed forward direction (right)
	private ImageView _afterArrowImageView;
	private ImageView _afterImageView;
    private BitmapWrapper _afterBitmapWrapper;
    private TextView _afterCaptionTextView;
    /**
     * Width divided by height of the loaded after bitmap. It is compared exactly with
     * _beforeImageRatio to decide whether the after image gets the cursor level or 0.
     */
    private float _afterImageRatio;
    
    // Displayed backward direction (left)
    private ImageView _beforeArrowImageView;
    private ImageView _beforeImageView;
    private BitmapWrapper _beforeBitmapWrapper;
    private TextView _beforeCaptionTextView;
    private float _beforeImageRatio;
    
    // Last cursor position
    private int _lastPosition = CLIPLEVEL_HALF;
    
    // Cursor level at 50%
    public final static int CLIPLEVEL_HALF = 5000;
    
    /**
     * True when started.
     */
    private boolean _isStarted = false;
    
    // 3x3 matrix used to compute the conversion from screen coordinate to image point coordinate (no allocate)
    private Matrix _tmpMatrix = new Matrix();
    
    // Buffer used in the screen touch -> image coord conversion (2 floats, x, y)
    private float[] _tmpBuffer = new float[2];
    
    // Fade out mechanism configuration
    private AlphaAnimation _helpFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    /**
     * Selector fade-out and fade-in share one instance each; every start calls reset first so the
     * same object can be replayed.
     */
    private AlphaAnimation _selectorsFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    private AlphaAnimation _selectorsFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
    
    /**
     * Created in init and returned by getEventWellListener.
     */
    private LEImageComparatorEventWellListener _eventWell;
    
    /**
     * Builds the UI only; unlike the description constructor, it does not post hideEverything.
     */
    public LEImageComparator(Context context) {
        super(context);
        init();
    }
    
    public LEImageComparator(Context context, LEImageComparatorDescription LEImageComparatorDescription) {
        super(context, LEImageComparatorDescription);
        init();
        // hideEverything posts its work, so it runs after the gallery-building runnable that
        // buildUI posted earlier on the same handler.
        hideEverything();
    }
    
    /**
     * While false, showPopup returns at once. This keeps programmatic gallery changes from opening
     * the preview.
     */
    private void disablePopup() {
        _enablePopup = false;
    }
    
    private void enablePopupDelayed() {
    	// Re-enables the popup after 500 ms, so selection callbacks that arrive during that delay
    	// still find it disabled.
    	_handler.postDelayed(new Runnable() {
    		
    		@Override
    		public void run() {
    			 _enablePopup = true;
    		}
    	}, 500);
    }

    /**
     * Fades out the selectors, or re-arms the timer when not started.
     */
    private final Runnable _hideSelectors = new Runnable() {
        
        @Override
        public void run() {
            // Before onStart the fade is postponed by re-arming the five-second timer rather than
            // dropped.
            if (_isStarted) {
                _selectorsContainer.clearAnimation();
                _selectorsFadeOutAnimation.reset();
                // reset plus START_ON_FIRST_FRAME lets the same animation object replay from full
                // opacity on every call.
                _selectorsFadeOutAnimation.setStartTime(AlphaAnimation.START_ON_FIRST_FRAME);
                _selectorsContainer.startAnimation(_selectorsFadeOutAnimation);
            }
            else {
                // Nonactive - will be activated when receiving the onStart event.
                refreshSelectorsFadeOutTimer();
            }
        }
    };
    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _eventWell;
    }
    /**
     * Runs from both constructors, before any lifecycle callback, so every view exists by the time
     * onPreload runs.
     */
    private void init() {
        _eventWell = new LEImageComparatorEventWellListener(this);

        buildUI();
    }
    private void buildUI() {
        // Ten dips converted to pixels; used for the margins and paddings below, so spacing
        // follows screen density.
        final int spacing = Pixels.convertDipsToPixels(10);

        // Images
        _beforeImageView = new ImageView(getContext());
        _beforeImageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        _afterImageView = new ImageView(getContext());
        _afterImageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));        
        
        // Help
        _helpContainer = new LinearLayout(getContext());
        _helpContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // On end, onAnimationEnd matches this instance and sets the help container to GONE.
        _helpFadeOutAnimation.setDuration(250);
        _helpFadeOutAnimation.setInterpolator(new LinearInterpolator());
        _helpFadeOutAnimation.setAnimationListener(this);        
        
        // One LayoutParams instance is shared by both arrows: fixed HELP_IMAGES_PX width and
        // weight 0. Changing its width in setFactorScale resizes both arrows.
        LinearLayout.LayoutParams arrowsLayoutParam = new LinearLayout.LayoutParams(HELP_IMAGES_PX, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        arrowsLayoutParam.gravity = Gravity.CENTER;
        
        // Width 1 with weight 1 lets the two captions split whatever width the arrows leave, half
        // each; this params object is also shared.
        LinearLayout.LayoutParams captionsLayoutParam = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        captionsLayoutParam.gravity = Gravity.CENTER;
        
        // Arrows
        _beforeArrowImageView = new ImageView(getContext());
        _beforeArrowImageView.setLayoutParams(arrowsLayoutParam);
        _beforeArrowImageView.setImageResource(R.drawable.afdpreaderengine_imagecomparator_before);
        _beforeArrowImageView.setPadding(0, 0, spacing, 0);
        
        _afterArrowImageView = new ImageView(getContext());
        _afterArrowImageView.setLayoutParams(arrowsLayoutParam);
        _afterArrowImageView.setImageResource(R.drawable.afdpreaderengine_imagecomparator_after);
        _afterArrowImageView.setPadding(spacing, 0, 0, 0);
        
        // Text containers
        _beforeCaptionTextView = new TextView(getContext());
        _beforeCaptionTextView.setLayoutParams(captionsLayoutParam);
        // setTextSize(float) reads the value as scaled pixels; setFactorScale later replaces it
        // with a value derived from the zoom.
        _beforeCaptionTextView.setTextSize(LABEL_PX);
        _beforeCaptionTextView.setShadowLayer(1, 2, 2, 0x99000000);
        _beforeCaptionTextView.setTextColor(0xffffffff);
        _beforeCaptionTextView.setGravity(Gravity.CENTER);
        _beforeCaptionTextView.setBackgroundColor(Color.TRANSPARENT);
        
        _afterCaptionTextView = new TextView(getContext());
        _afterCaptionTextView.setLayoutParams(captionsLayoutParam);
        _afterCaptionTextView.setTextSize(LABEL_PX);
        _afterCaptionTextView.setShadowLayer(1, 2, 2, 0x99000000);
        _afterCaptionTextView.setTextColor(0xffffffff);
        _afterCaptionTextView.setGravity(Gravity.CENTER);
        _afterCaptionTextView.setBackgroundColor(Color.TRANSPARENT);
        
        // Add the text/image captions to the help bar
        _helpContainer.addView(_beforeCaptionTextView);
        // Order from left to right: before caption, before arrow, after arrow, after caption, so
        // each arrow sits at the centre next to its label.
        _helpContainer.addView(_beforeArrowImageView);
        _helpContainer.addView(_afterArrowImageView);
        _helpContainer.addView(_afterCaptionTextView);
        
        // Popup preview
        _thumbPreviewPopup = new ArrowPopup(getContext());
        _thumbPreviewPopup.setTouchable(false);
        
        // Popup content  (Image preview)
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        
        // Popup content (Text label)
        _popupIndexTextView = new TextView(getContext());
        _popupIndexTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _popupIndexTextView.setPadding(spacing, spacing, spacing, spacing/2);
        _popupIndexTextView.setGravity(Gravity.CENTER);
        _popupIndexTextView.setBackgroundColor(Color.TRANSPARENT);
        
        // Popup content (preview image)
        _popupImageView = new ImageView(getContext());
        // Bounds are MAX_THUMBS_SIZE_PX converted from dips; with adjustViewBounds the view keeps
        // the bitmap aspect ratio inside those bounds.
        _popupImageView.setMaxWidth(Pixels.convertDipsToPixels(MAX_THUMBS_SIZE_PX));
        _popupImageView.setMaxHeight(Pixels.convertDipsToPixels(MAX_THUMBS_SIZE_PX));
        _popupImageView.setAdjustViewBounds(true);
        _popupImageView.setPadding(spacing, spacing/2, spacing, spacing);
        
        // Preview popup ready
        layout.addView(_popupIndexTextView);
        layout.addView(_popupImageView);
        _thumbPreviewPopup.setContentView(layout);
        
        // Thumbnails container
        _selectorsContainer = new LinearLayout(getContext());
        // The selector strip is SELECTOR_HEIGHT_DIPS tall, anchored to the bottom; setFactorScale
        // multiplies this height by the parent scale.
        FrameLayout.LayoutParams selectorsLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(SELECTOR_HEIGHT_DIPS), 0);
        selectorsLayoutParam.gravity = Gravity.BOTTOM;
        _selectorsContainer.setLayoutParams(selectorsLayoutParam);
        
        // Fade animations
        _selectorsFadeInAnimation.setDuration(250);
        _selectorsFadeInAnimation.setInterpolator(new LinearInterpolator());
        // All three animations report to this element; onAnimationEnd acts only on the help and
        // selector fade-outs.
        _selectorsFadeInAnimation.setAnimationListener(this);
        _selectorsFadeOutAnimation.setDuration(250);
        _selectorsFadeOutAnimation.setInterpolator(new LinearInterpolator());
        _selectorsFadeOutAnimation.setAnimationListener(this);
        // With fill-after the container stays at zero alpha when the fade ends, until
        // onAnimationEnd calls hideSelectors.
        _selectorsFadeOutAnimation.setFillAfter(true);
        _selectorsFadeOutAnimation.setFillEnabled(true);

        // Thumbnails adapters
        _beforeThumbsAdapter = new ThumbsAdapter(getContext());
        _afterThumbsAdapter = new ThumbsAdapter(getContext());

        // Selectors are built on the handler
        _handler.post(new Runnable() {
            
            // Runs on a later handler turn, so both galleries are null until then; resetState,
            // setFactorScale and saveInstanceState check for that.
            @Override
            public void run() {
                // Selectors

                // Before (Left)
                _beforeThumbsGallery = new GalleryAbsSpinnerNoInteraction(getContext());
                // Both galleries get weight 0.5, so each takes half the strip, with half the
                // spacing as a gap on the inner side.
                LinearLayout.LayoutParams beforeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
                beforeParams.topMargin = spacing;
                beforeParams.rightMargin = spacing / 2;
                _beforeThumbsGallery.setLayoutParams(beforeParams);
                _beforeThumbsGallery.setSpacing(0);
                _beforeThumbsGallery.setGravity(Gravity.CENTER_VERTICAL);
                _beforeThumbsGallery.setCenterItemSelected(true);
                _beforeThumbsGallery.setAdapter(_beforeThumbsAdapter);
                _beforeThumbsGallery.setBackgroundResource(R.drawable.afdpreaderengine_imagecomparator_listbg);
                _beforeThumbsGallery.setPadding(spacing, spacing, spacing, spacing);
                _beforeThumbsGallery.setVelocityDecelerationCoeficiant(0.5f);
                _beforeThumbsGallery.setFadingEdgeLength(spacing * 2);
                _beforeThumbsGallery.setHorizontalFadingEdgeEnabled(true);
                _beforeThumbsGallery.setWaitForConfirmation(false);
                // The listener receives the before thumbnail list and this gallery, and its
                // reference is stored for the direct onItemValidated calls.
                _beforeThumbsGallery.addItemSelectedListener(_beforeThumbsItemListener = new BeforeThumbsItemListener(LEImageComparator.this, _beforeThumbsBitmapWrappers, _beforeThumbsGallery));
                _beforeThumbsGallery.setAnimationClass(ZoomCenterGalleryAnimation.class);
                
                // After (Right)
                _afterThumbsGallery = new GalleryAbsSpinnerNoInteraction(getContext());
                LinearLayout.LayoutParams afterParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
                afterParams.leftMargin = spacing / 2;
                afterParams.topMargin = spacing;
                _afterThumbsGallery.setLayoutParams(afterParams);
                _afterThumbsGallery.setSpacing(0);
                _afterThumbsGallery.setGravity(Gravity.CENTER_VERTICAL);
                _afterThumbsGallery.setCenterItemSelected(true);
                _afterThumbsGallery.setAdapter(_afterThumbsAdapter);
                _afterThumbsGallery.setBackgroundResource(R.drawable.afdpreaderengine_imagecomparator_listbg);
                _afterThumbsGallery.setPadding(spacing, spacing, spacing, spacing);
                _afterThumbsGallery.setVelocityDecelerationCoeficiant(0.5f);
                _afterThumbsGallery.setFadingEdgeLength(spacing * 2);
                _afterThumbsGallery.setHorizontalFadingEdgeEnabled(true);
                _afterThumbsGallery.setWaitForConfirmation(false);
                _afterThumbsGallery.addItemSelectedListener(_afterThumbsItemListener = new AfterThumbsItemListener(LEImageComparator.this, _afterThumbsBitmapWrappers, _afterThumbsGallery));
                _afterThumbsGallery.setAnimationClass(ZoomCenterGalleryAnimation.class);
                
                // Add selectors to the thumbnails layout
                _selectorsContainer.addView(_beforeThumbsGallery);
                // hideSelectors takes these two views out of the container and
                // startSelectorsFadeInAnimation puts them back, so container membership follows
                // visibility.
                _selectorsContainer.addView(_afterThumbsGallery);
            }
        });
        
        // Add before/after images and help
        addView(_afterImageView); // The "after" image needs to be on the bottom.
        // Later children draw on top, so the before image view covers the after view and the
        // before drawable's level decides how much of the after image shows.
        addView(_beforeImageView);

        // Thumbnail cursor ready
        addView(_selectorsContainer);
        
        // Help ready
        addView(_helpContainer);
    }

    /**
     * Checks whether all bitmaps of the list are loaded.
     * @param aBitmapWrapper bitmap list to test
     * @return true if every bitmap is loaded
     */
    private boolean allLoaded(List<BitmapWrapper> aBitmapWrapper) {
    	// Uses &= rather than early return; an empty list yields true, so a side without
    	// thumbnails never blocks the Loaded state.
    	boolean aPreLoadDone = true;
		for (BitmapWrapper tmp : aBitmapWrapper) {
			aPreLoadDone &= tmp.loaded();
		}
		return aPreLoadDone;
	}

	void refreshSelectorsFadeOutTimer() {
        // Does nothing when there is a single image per side or the strip is not shown, so no
        // fade-out is queued for hidden selectors.
        if (needsSelectors() && _selectorsContainer.isShown()) {
            disableSelectorsFadeOutCallback();
            // Removing the pending callback first keeps at most one fade-out queued; the selectors
            // fade 5000 ms after the last call.
            _handler.postDelayed(_hideSelectors, 5000L);
        }
    }
    /**
     * Resets help, selectors, cursor and galleries to the first picture.
     */
    private void resetState() {
        // Called from onUnload, so the next display starts with help shown, selectors faded in,
        // the cursor centred and the first image of each side.
        showHelp();
        startSelectorsFadeInAnimation();
        // setCursorPosition ignores a value equal to _lastPosition, so this has no effect when the
        // cursor is already at 5000.
        setCursorPosition(CLIPLEVEL_HALF);
        
        if (needsSelectors()) {
            // The popup is disabled before jumping back to index 0 and re-enabled 500 ms later, so
            // the reset opens no preview.
            disablePopup();
            
            // Each side is skipped while its gallery is not built yet or its adapter is empty.
            if (_beforeThumbsGallery != null && !_beforeThumbsAdapter.isEmpty()) {
                _beforeThumbsGallery.setSelection(0);
                _beforeThumbsItemListener.onItemValidated(0);
            }
            if (_afterThumbsGallery != null && !_afterThumbsAdapter.isEmpty()) {
                _afterThumbsGallery.setSelection(0);
                _afterThumbsItemListener.onItemValidated(0);
            }
            
            enablePopupDelayed();
        }
    }
    //---- VISIBILITY MANAGEMENT ----

    /**
     * Shows the help texts.
     */
    void showHelp() {
        _helpContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the help texts.
     */
    void hideHelp() {
        _helpContainer.setVisibility(View.GONE);
    }

    /**
     * Displays the selectors (thumbnails lists).
     */
    void startSelectorsFadeInAnimation() {
        // With one image per side the selectors never appear, and no fade-out timer is armed.
        if (needsSelectors()) {
            // Fade-in and re-adding the galleries happen only when the strip is hidden;
            // hideSelectors removed them when it hid the strip.
            if (_selectorsContainer.getVisibility() != View.VISIBLE) {
                _selectorsFadeInAnimation.reset();
                _selectorsFadeInAnimation.setStartTime(AlphaAnimation.START_ON_FIRST_FRAME);
                _selectorsContainer.clearAnimation();
                _selectorsContainer.startAnimation(_selectorsFadeInAnimation);
                _selectorsContainer.addView(_beforeThumbsGallery);
                _selectorsContainer.addView(_afterThumbsGallery);
                _selectorsContainer.setVisibility(View.VISIBLE);
            }
            
            // Runs even when the strip was already visible, so each call keeps the selectors up
            // another five seconds.
            refreshSelectorsFadeOutTimer();
        }
    }

    /**
     * Starts hides the help texts. This is animated using an {@link AlphaAnimation}.
     */
    void startHelpFadeOutAnimation() {
        // Starting only while visible avoids fading a hidden container; onAnimationEnd then sets
        // it to GONE.
        if (_helpContainer.getVisibility() == View.VISIBLE) {
            _helpContainer.startAnimation(_helpFadeOutAnimation);
        }
    }

    /**
     * Removes the pending selectors fade-out.
     */
    void disableSelectorsFadeOutCallback() {
        // Removes the pending _hideSelectors run, whether it was queued by the timer or posted
        // directly.
        _handler.removeCallbacks(_hideSelectors);
    }

    /**
     * Fades out the pictures selectors now.
     */
    void startSelectorsFadeOutAnimation() {
        // Skipped when the strip is hidden, so hiding already-hidden selectors doesn't run a
        // second fade.
        if (needsSelectors() && _selectorsContainer.isShown()) {
            // The selector is visible, no multiple (delayed/recursive) animations.
            disableSelectorsFadeOutCallback();
            // Abort any active fade-in animation
            _selectorsContainer.clearAnimation();
            // Posting runs _hideSelectors on the next handler turn; if the element is not started
            // it only re-arms the timer.
            _handler.post(_hideSelectors);
        }
    }

    /**
     * Hides the selectors and removes the galleries from their container.
     */
    void hideSelectors() {
        // GONE is what startSelectorsFadeInAnimation tests before it re-adds the galleries and
        // fades in.
        _selectorsContainer.setVisibility(View.GONE);
        
        _selectorsContainer.removeView(_beforeThumbsGallery);
        _selectorsContainer.removeView(_afterThumbsGallery);
    }
    
    /**
     * 
     * @return true if the selectors (thumbnail) container is visible.
     */
    boolean isSelectorsVisible() {
        // Reads the visibility flag only; during a fade-out it is still VISIBLE until
        // onAnimationEnd calls hideSelectors.
        return _selectorsContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides help, selectors and preview popup.
     */
    void hideEverything() {
        // Posted so the galleries exist before they are removed, and so the popup dismissal runs
        // on the handler thread.
        _handler.post(new Runnable() {
            
            @Override
            public void run() {
                // Clearing the animation first stops a running fade whose end would call
                // hideSelectors again.
                _selectorsContainer.clearAnimation();
            	hideSelectors();
                hideHelp();
                _thumbPreviewPopup.dismiss();
            }
        });
    }

    /**
     * The popup shows only when enabled, when this element's parent is exactly a LayoutContainer
     * (the class must match, not a subclass) and when the index is within the list.
     */
    void showPopup(final int index, final List<BitmapWrapper> thumbsWrapper,final View target) {

    	//If popup is disable, return.
        if (!_enablePopup) return;
        //Only when shown directly in a LayoutContainer.
        if (!getParent().getClass().equals(LayoutContainer.class)) return;
        //Check the index range.
        if (index < 0 || index >= thumbsWrapper.size()) return;
        
        //Handler post is needed to prevent waiting loading images and gallery.  
        _handler.post(new Runnable() {
            
            @Override
            public void run() {
                // The label is 1-based: index 2 in a list of five reads "3 / 5".
                _popupIndexTextView.setText(String.valueOf(index + 1) + " / " + thumbsWrapper.size());
                // If the thumbnail isn't loaded yet, the image view keeps the bitmap it showed
                // before.
                if(thumbsWrapper.get(index).loaded())
                    _popupImageView.setImageBitmap(thumbsWrapper.get(index).get());
                _thumbPreviewPopup.show(target);
            }			
        });
    }

	/**
	 * Dismissal is delayed 500 ms on the handler; onUnload calls this before it unloads the
	 * bitmaps.
	 */
	void dismissPopup() {
		_handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				_thumbPreviewPopup.dismiss();
			}
		}, 500);
	}
    
    /**
     * @return whether or not the component will use the thumbnails selectors.
     */
    boolean needsSelectors() {
        // True as soon as either side has two or more images: 1 before and 3 after gives true; 1
        // and 1 gives false, and then no thumbnails are created.
        return _layoutElementDescription.getAfterImages().size() > 1 || _layoutElementDescription.getBeforeImages().size() > 1;
    }
    
    //---- BITMAP LOADING ----

    /**
     * 
     * @return true if an image is missing
     */
    boolean isLEStateWrong() {
    	// A wrapper stays null when its side has no image or its first entry has no image file.
    	// Load, unload, destroy and the cursor methods are skipped in that case.
    	return _afterBitmapWrapper == null || _beforeBitmapWrapper == null;
    }
    
    @Override
    public void onPreload() {
        // Only Loading is set here; onValidBitmap sets Loaded once every main and thumbnail bitmap
        // is in.
        setLoadContentState(Status.LoadState.Loading);
        
        // Only the first image of each side is preloaded as the main image; the others reach the
        // main view through selectImage.
        if (_layoutElementDescription.getBeforeImages().size() > 0 && _layoutElementDescription.getBeforeImages().get(0).getImage() != null) {
            _beforeBitmapWrapper = new BitmapWrapper(getContext(), _layoutElementDescription.getBeforeImages().get(0).getImage().getAbsoluteFilePath(), this);
            _beforeBitmapWrapper.setMaxSize(MAX_IMAGE_SIZE_PX);
            _beforeBitmapWrapper.preload();
        }
        
        if (_layoutElementDescription.getAfterImages().size() > 0 && _layoutElementDescription.getAfterImages().get(0).getImage() != null) {
            _afterBitmapWrapper = new BitmapWrapper(getContext(), _layoutElementDescription.getAfterImages().get(0).getImage().getAbsoluteFilePath(), this);
            _afterBitmapWrapper.setMaxSize(MAX_IMAGE_SIZE_PX);
            _afterBitmapWrapper.preload();
        }

        // With an image missing the help is hidden, and the cursor methods return early because
        // they test this same condition.
        if (isLEStateWrong()) {
            Log.d(LOG_TAG, "After/before image not available, correct your document, the comparator will not be displayed and won't handle any events.");
            hideHelp();
        }
        
        if (needsSelectors()) {
            for (LEImageComparatorDescription.Image beforeImage : _layoutElementDescription.getBeforeImages()) {
            	// A side without its own thumbnail file falls back to the full image, bounded to
            	// MAX_THUMBS_SIZE_PX when decoded.
            	FileSource thumbnail = beforeImage.getThumbnail() != null ? beforeImage.getThumbnail() : beforeImage.getImage();
                BitmapWrapper wrapper = new BitmapWrapper(getContext(), thumbnail.getAbsoluteFilePath(), this);
                wrapper.setMaxSize(MAX_THUMBS_SIZE_PX);
                _beforeThumbsBitmapWrappers.add(wrapper);
                wrapper.preload();
            }
            
            for (LEImageComparatorDescription.Image afterImage : _layoutElementDescription.getAfterImages()) {
            	FileSource thumbnail = afterImage.getThumbnail() != null ? afterImage.getThumbnail() : afterImage.getImage();
            	BitmapWrapper wrapper = new BitmapWrapper(getContext(), thumbnail.getAbsoluteFilePath(), this);
                wrapper.setMaxSize(MAX_THUMBS_SIZE_PX);
                _afterThumbsBitmapWrappers.add(wrapper);
                wrapper.preload();
            }
        }
        else {
            // No image selectors needed
            hideSelectors();
        }
        
        // Empty captions are skipped, so the caption views keep whatever text they already had.
        if (!TextUtils.isEmpty(_layoutElementDescription.getBeforeCaption())) {
            _beforeCaptionTextView.setText(_layoutElementDescription.getBeforeCaption());
        }
        if (!TextUtils.isEmpty(_layoutElementDescription.getAfterCaption())) {
            _afterCaptionTextView.setText(_layoutElementDescription.getAfterCaption());
        }

        // The parent scale is not applied yet; setFactorScale(1.0) starts the element at its
        // normal size.
        setBackgroundColor(_layoutElementDescription.getBackgroundColor());
        
        // Start at normal size
        setFactorScale(1.0d);
    }
    
    @Override
    protected long onComputeMemorySize() {

        // Counts only loaded bitmaps, so the total grows as wrappers finish and falls again after
        // unload.
        long thumbnailSize = 0;
    	
    	for (BitmapWrapper bitmapWrapper : _afterThumbsBitmapWrappers) {
    		thumbnailSize += bitmapWrapper.loaded() ? BitmapUtils.getAllocationByteCount(bitmapWrapper.get()) : 0;
		}

    	for (BitmapWrapper bitmapWrapper : _beforeThumbsBitmapWrappers) {
    		thumbnailSize += bitmapWrapper.loaded() ? BitmapUtils.getAllocationByteCount(bitmapWrapper.get()) : 0;
		}

		// Adds both main bitmaps when present and loaded, plus the size reported by the parent
		// class.
		return thumbnailSize + (_beforeBitmapWrapper != null && _beforeBitmapWrapper.loaded()?BitmapUtils.getAllocationByteCount(_beforeBitmapWrapper.get()):0) + (_afterBitmapWrapper != null && _afterBitmapWrapper.loaded()?BitmapUtils.getAllocationByteCount(_afterBitmapWrapper.get()):0) + super.onComputeMemorySize();
    }
    
    @Override
    public void onLoad() {
        // Both main images load only when both wrappers exist; a half-configured comparator loads
        // neither.
        if (!isLEStateWrong()) {
            _beforeBitmapWrapper.load();
            _afterBitmapWrapper.load();
        }

        // The thumbnail lists are filled only when selectors are needed, so this check matches the
        // one in onPreload.
        if (needsSelectors()) {
            // Loading bitmaps one by one
            for(BitmapWrapper wrapper : _beforeThumbsBitmapWrappers) {
            	wrapper.load();
            }
            for(BitmapWrapper wrapper : _afterThumbsBitmapWrappers) {
            	wrapper.load();
            }
        }
    }

    @Override
    public void onValidBitmap(BitmapWrapper wrapper, Bitmap bitmap) {
    	// A null bitmap is ignored: it changes no view and no load state.
    	if(bitmap != null) {
    		// Identity checks against the current main wrappers come first; selectImage replaces
    		// these fields, so a bitmap from an older wrapper matches neither main branch and, if
    		// it is not a thumbnail, updates no view.
    		if (wrapper == _beforeBitmapWrapper) {
    			BitmapDrawable beforeDrawable = new BeforeDrawable(getContext().getResources(), bitmap);
    			_beforeImageView.setImageDrawable(beforeDrawable);
    			// The new drawable starts at the current cursor level, so replacing an image keeps
    			// the cursor where it was.
    			beforeDrawable.setLevel(_lastPosition);
    			_beforeImageRatio = bitmap.getWidth()/(float)bitmap.getHeight();
    		}
    		else if (wrapper == _afterBitmapWrapper) {
    			BitmapDrawable afterDrawable = new AfterClipDrawable(getContext().getResources(), bitmap);
    			_afterImageView.setImageDrawable(afterDrawable);
    			afterDrawable.setLevel(_lastPosition);
                _afterImageRatio = bitmap.getWidth()/(float)bitmap.getHeight();
    		}
    		else if (_beforeThumbsBitmapWrappers.contains(wrapper)) {
    			_beforeThumbsAdapter.onValidBitmap(wrapper, bitmap);
    		}
    		else if (_afterThumbsBitmapWrappers.contains(wrapper)) {
    			_afterThumbsAdapter.onValidBitmap(wrapper, bitmap);
    		}
    		// Loaded needs both main bitmaps and every thumbnail; empty thumbnail lists pass, so a
    		// single-image comparator reaches Loaded on its two main bitmaps.
    		if (!isLEStateWrong()
    				&& _beforeBitmapWrapper.loaded() 
    				&& _afterBitmapWrapper.loaded()
    				&& allLoaded(_beforeThumbsBitmapWrappers)
    				&& allLoaded(_afterThumbsBitmapWrappers)) {
    			setLoadContentState(Status.LoadState.Loaded);
    		}
    		
    		Drawable drawable = _afterImageView.getDrawable();
    		if (drawable != null && (wrapper == _beforeBitmapWrapper ||wrapper == _afterBitmapWrapper) && _beforeBitmapWrapper.loaded() && _afterBitmapWrapper.loaded()) {
    				// When the first main bitmap arrives, the other ratio is not yet known, so the
    				// after level is set again once both are in. For example, 800x600 (1.333)
    				// before and 1920x1080 (1.777) after set the after level to 0; equal ratios
    				// use _lastPosition.
    				drawable.setLevel(_beforeImageRatio != _afterImageRatio ? 0 : _lastPosition); 
    		}
    	}
    }

	@Override
	public void onInvalidBitmap(BitmapWrapper wrapper, Throwable t) {
		if (wrapper == _beforeBitmapWrapper) {
			// A failed main image is shown as transparent, and Loaded is never reached for this
			// element.
			_beforeImageView.setImageResource(android.R.color.transparent);
		}
		else if (wrapper == _afterBitmapWrapper) {
			_afterImageView.setImageResource(android.R.color.transparent);
		}
		else if (_beforeThumbsBitmapWrappers.contains(wrapper)) {
			_beforeThumbsAdapter.onInvalidBitmap(wrapper, t);
		}
		else if (_afterThumbsBitmapWrappers.contains(wrapper)) {
			_afterThumbsAdapter.onInvalidBitmap(wrapper, t);
		}
	}
	
    @Override
    public void onUnload() {
    	// Prevent popup invalidates Bitmap after Unload
    	dismissPopup();
        // Matches onLoad: the main wrappers are unloaded only when both exist.
        if (!isLEStateWrong()) {
            _beforeBitmapWrapper.unload();
            _afterBitmapWrapper.unload();
        }
        
        if (needsSelectors()) {
            for(BitmapWrapper wrapper : _beforeThumbsBitmapWrappers) {
            	wrapper.unload();
            }
            
            for(BitmapWrapper wrapper : _afterThumbsBitmapWrappers) {
            	wrapper.unload();
            }
        }
        
        // Undoes the parent scale: with a parent scale of 2 the factor becomes 0.5. A zero scale
        // is skipped to avoid dividing by zero.
        if (getParentScale() != 0) {
        	// Cancel the parent scale
        	setFactorScale(1.0d / getParentScale());
        }
        
        // Runs before _isStarted is cleared; the fade-out timer re-armed here finds the element
        // not started and keeps re-arming until onStart.
        resetState();
        
        _isStarted = false;
    }

    @Override
    public void onStart() {
        // Setting the flag first lets the timer armed next actually fade the selectors when it
        // fires.
        _isStarted = true;
        
        refreshSelectorsFadeOutTimer();
    }

    @Override
    public void onPause() {
    }

    /**
     * Mirrors onUnload's conditions: main wrappers only when both exist, thumbnails only when
     * selectors are needed.
     */
    @Override
    public void onDestroy() {
        // Evict bitmaps.
    	if (!isLEStateWrong()) {
    		_beforeBitmapWrapper.destroy();
    		_afterBitmapWrapper.destroy();
    	}

        if (needsSelectors()) {
        	for(BitmapWrapper wrapper : _beforeThumbsBitmapWrappers) {
            	wrapper.destroy();
            }
            
            for(BitmapWrapper wrapper : _afterThumbsBitmapWrappers) {
            	wrapper.destroy();
            }
        }
    }
    
    @Override
    public void onAnimationEnd(Animation animation) {
        super.onAnimationEnd(animation);
        // Dispatch is by instance identity; the fade-in animation triggers no action here.
        if (animation == _helpFadeOutAnimation) {
            hideHelp();
        }
        else if (animation == _selectorsFadeOutAnimation) {
            hideSelectors();
        }
    }

    /**
     * Moves the cursor to the given touch point.
     */
    void updateCursor(Constants.Point point) {
    	// The inverted image matrix of the before view maps view coordinates to bitmap pixels; the
    	// reused matrix and buffer avoid an allocation on each call.
    	_beforeImageView.getImageMatrix().invert(_tmpMatrix);
    	_tmpBuffer[0] = (float) point.x;
    	_tmpBuffer[1] = (float) point.y;
    	_tmpMatrix.mapPoints(_tmpBuffer);
    	
    	// Both main bitmaps must be loaded, because the position is measured against the before
    	// bitmap's width.
    	if (!isLEStateWrong() && _beforeBitmapWrapper.loaded() && _afterBitmapWrapper.loaded()) {
    		int position;
    		// Points outside the bitmap clamp to the ends: a mapped x of -20 gives 0, and any x at
    		// or past the width gives 10000.
    		if (_tmpBuffer[0] <= 0) {
    			position = 0;
    		}
    		else if (_tmpBuffer[0] >= _beforeBitmapWrapper.get().getWidth()) {
    			position = 10000;
    		}
    		else {
    			// Inside the bitmap the position is proportional: x 128 on a 512-pixel-wide bitmap
    			// gives (int)(10000 * 0.25) = 2500.
    			position = (int)(10000*(_tmpBuffer[0]/_beforeBitmapWrapper.get().getWidth()));
    		}
    		
    		setCursorPosition(position);
    	}
    }
    
    /**
     * Moves the cursor by a drag distance, relative to the view width.
     * 
     * @param deltaY drag distance
     */
    void updateCursorWithDecalY(float deltaY) {
    	if (!isLEStateWrong() && _beforeBitmapWrapper.loaded() && _afterBitmapWrapper.loaded()) {
    		// Starts from the before drawable's current level. A drag of deltaY -100 on a
    		// 1000-pixel-wide view moves 5000 to 6000; +100 moves it to 4000. The result is
    		// clamped to [0, 10000].
    		setCursorPosition(Math.max(0, Math.min(CLIPLEVEL_HALF * 2, (int)(_beforeImageView.getDrawable().getLevel() + (-deltaY / _beforeImageView.getWidth()) * CLIPLEVEL_HALF * 2))));
    	}
    }

    /**
     * Moves the cursor
     * 
     * @param position cursor level in [0, 10000]
     */
    void setCursorPosition(final int position) {
    	// Only when both images are available
    	if (!isLEStateWrong() && position != _lastPosition) {
	        // Nothing happens when the position is unchanged or an image is missing; _lastPosition
	        // starts at CLIPLEVEL_HALF.
	        android.graphics.drawable.Drawable drawable = _beforeImageView.getDrawable();
	        // Set the clipping level for the before image
	        if (drawable != null) {
	            drawable.setLevel(position);
	        }
	        // Set the clipping level for the after image, but clipping is avoid if the before & this images have not the same ratio.
	        drawable = _afterImageView.getDrawable();
	        if (drawable != null) {
	            // With different aspect ratios the after image stays at level 0 whatever the
	            // cursor does; with equal ratios both drawables get the same level.
	            drawable.setLevel(_beforeImageRatio != _afterImageRatio ? 0 : position);
	        }
	        
	        // Stored last, so the next call's equality test and saveInstanceState see the value
	        // just applied.
	        _lastPosition = position;
    	}
    }

    @Override
    public void setFactorScale(double factor) {
        super.setFactorScale(factor);
        
        if (getLayoutContainerParent() != null) {
        	// Caption labels
        	int px = Pixels.convertPixelsToDips((int)(getLayoutContainerParent().getScreenFitScale() * (double) LABEL_PX * getParentScale()));
        	_beforeCaptionTextView.setTextSize(px);
        	_afterCaptionTextView.setTextSize(px);

        	// Arrows
        	int width = (int)(HELP_IMAGES_PX * getParentScale());
        	// Both arrows share one LayoutParams object, so each of these lines changes the width
        	// of both; with parent scale 2 the width becomes 120.
        	_afterArrowImageView.getLayoutParams().width = width;
        	_beforeArrowImageView.getLayoutParams().width = width;

        	// Thumbnails
        	_selectorsContainer.getLayoutParams().height = (int) (Pixels.convertDipsToPixels(SELECTOR_HEIGHT_DIPS)*getParentScale());
        	// Gallery padding follows the parent scale as well; a gallery is skipped while the
        	// posted build hasn't created it yet.
        	int padding = Pixels.convertPixelsToDips((int) (10 * getParentScale()));
        	if(_afterThumbsGallery != null)
        		_afterThumbsGallery.setPadding(padding, padding, padding, padding);
        	
        	if(_beforeThumbsGallery != null)
        		_beforeThumbsGallery.setPadding(padding, padding, padding, padding);
        }
    }
	
    GalleryAbsSpinnerNoInteraction getBeforeGallery() {
        return _beforeThumbsGallery;
    }

    GalleryAbsSpinnerNoInteraction getAfterGallery() {
        return _afterThumbsGallery;
    }

    View getSelectorsContainer() {
        return _selectorsContainer;
    }

    /**
     * Shows the image at index of one side at full size, in place of the one shown.
     */
    void selectImage(boolean before, int index) {
        // The index addresses the description list of the chosen side; for example before = true
        // and index 2 picks the third before image.
        List<LEImageComparatorDescription.Image> images = before ? _layoutElementDescription.getBeforeImages() : _layoutElementDescription.getAfterImages();
        // Out-of-range indexes and entries without an image file are ignored, leaving the current
        // image in place.
        if (index < 0 || index >= images.size() || images.get(index).getImage() == null) {
            return;
        }
        BitmapWrapper wrapper = new BitmapWrapper(getContext(), images.get(index).getImage().getAbsoluteFilePath(), this);
        wrapper.setMaxSize(MAX_IMAGE_SIZE_PX);
        // The field is replaced before preload and load, so onValidBitmap matches this wrapper by
        // identity and installs its bitmap in the right view.
        if (before) {
            _beforeBitmapWrapper = wrapper;
        } else {
            _afterBitmapWrapper = wrapper;
        }
        wrapper.preload();
        wrapper.load();
    }

    /**
     * Reflects the description's fullscreen flag; startFullscreen does nothing when it is false.
     */
    boolean canFullscreen() {
			return _layoutElementDescription.isFullScreenable();
	}
	
	@Override
	public void startFullscreen() {
		if (canFullscreen()) {
			//Start the fullscreen
			hideEverything();
			// The posted hideEverything clears help, selectors and popup for the fullscreen
			// transition.
			toggleFullscreenWithAnimation();
		}
	}
	
	@Override
	public void restoreInstanceState(LayoutElementState aElementState) {
		// The cast runs before the null check; a null state is still handled, because a cast of
		// null succeeds.
		LEImageComparatorState aInstanceState = (LEImageComparatorState)aElementState;
		if (aElementState != null) {
			// Update cursor position
			hideEverything();
			// The cursor is restored first; setCursorPosition ignores it when both images aren't
			// there or the level is unchanged.
			setCursorPosition(aInstanceState.getCursorPosition());
			// The popup stays off while the galleries are moved and is re-enabled 500 ms later by
			// enablePopupDelayed.
			disablePopup();
			// A saved position is applied only when it differs from the current selection and
			// falls inside the description list; for example 4 with three before images is
			// ignored.
			if (aInstanceState.getBeforeGalleryPosition() != _beforeThumbsGallery.getSelectedItemPosition() 
					&& aInstanceState.getBeforeGalleryPosition() >= 0 
					&& aInstanceState.getBeforeGalleryPosition() < _layoutElementDescription.getBeforeImages().size()) {
				_beforeThumbsGallery.setSelection(aInstanceState.getBeforeGalleryPosition());
				_beforeThumbsItemListener.onItemValidated(aInstanceState.getBeforeGalleryPosition());
			}
			if (aInstanceState.getAfterGalleryPosition() != _afterThumbsGallery.getSelectedItemPosition() 
					&& aInstanceState.getAfterGalleryPosition() >= 0 
					&& aInstanceState.getAfterGalleryPosition() < _layoutElementDescription.getAfterImages().size()) {
				_afterThumbsGallery.setSelection(aInstanceState.getAfterGalleryPosition());
				_afterThumbsItemListener.onItemValidated(aInstanceState.getAfterGalleryPosition());
			}
			//Let's the transition terminate before now
			enablePopupDelayed();
		}
	}

	@Override
	public LayoutElementState saveInstanceState() {
		LEImageComparatorState aInstanceState = new LEImageComparatorState();
		// Saves _lastPosition rather than a drawable level, so the value matches what
		// setCursorPosition last applied.
		aInstanceState.setCursorPosition(_lastPosition);
		// -1 stands for "no selection" when the gallery has not been built yet;
		// restoreInstanceState rejects negative positions.
		aInstanceState.setBeforeGalleryPosition(_beforeThumbsGallery != null?_beforeThumbsGallery.getSelectedItemPosition():-1);
		aInstanceState.setAfterGalleryPosition(_beforeThumbsGallery != null? _afterThumbsGallery.getSelectedItemPosition():-1);
		return aInstanceState;
	}
	
}
