/*
 * Builds one toggle button over the reader view that opens and closes the browser bar. Two stacked
 * images share one frame, and whichever is visible records whether the bar is open. A click calls
 * showBrowserBar or hideBrowserBar. Each slides the button by the BarManager bar height for 100
 * ms, then fixes the new position through the frame's top margin and swaps the icons. The button
 * stays hidden until enableButton(true).
 */
package com.ralvavan.dp.reader.reflow;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.utils.DisplayStateType;

/**
 * Reflow button menu bar class<br>
 * To show or hide the menu bar button and manage the animation
 */
public class ReflowButtonMenuBar {

    /**
     * The reader activity
     */
    private ReaderActivity _controller;

    /**
     * The reader view
     */
    private ReaderView _readerView;

    /**
     * The reflow manager
     */
    private ReflowManager _reflowManager;

    /**
     * The open the browser bar button image view
     */
    private ImageView _openMenuBrowseBar;

    /**
     * The close the browser bar button image view
     */
    private ImageView _closeMenuBrowseBar;

    /**
     * The frame layout container
     */
    private FrameLayout _menuBarButton;

    /**
     * Gives the menu bar height, used both as slide distance and top margin, and shows or hides
     * the reader UI. It is taken from the reflow manager, which therefore must be non-null at
     * construction.
     */
    private BarManager _readerBarManager;

	/**
	 * Holds the latest slide; each show or hide call replaces it.
	 */
	private TranslateAnimation translateAnimation;

    /**
     * Constructor
     *
     * @param controller    The reader activity
     * @param readerView    The reader view
     * @param readerManager The reflow manager
     */
    public ReflowButtonMenuBar(final ReaderActivity controller, final ReaderView readerView,
                               final ReflowManager readerManager) {
        super();
        this._controller = controller;
        this._readerView = readerView;
        this._reflowManager = readerManager;
        this._readerBarManager = readerManager.getReaderBarManager();
        // Building adds the button to the reader view right away, hidden until enableButton(true).
        buildMenuBarButton();
    }

    /**
     * Build the menu bar button
     */
    private void buildMenuBarButton() {
        // create menu button image
        _openMenuBrowseBar = new ImageView(_controller);
        _openMenuBrowseBar.setImageResource(R.drawable.afdpreader_reflow_open_browser_bar);
        _openMenuBrowseBar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Both images fill the frame, so they sit on top of each other and only their visibility
        // decides which icon shows.
        FrameLayout.LayoutParams paramsInner = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
        _openMenuBrowseBar.setLayoutParams(paramsInner);
        // create close image
        _closeMenuBrowseBar = new ImageView(_controller);
        _closeMenuBrowseBar.setImageResource(R.drawable.afdpreader_reflow_close_browser_bar);
        _closeMenuBrowseBar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams paramsInnerClose = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
        _closeMenuBrowseBar.setLayoutParams(paramsInnerClose);
        // Starting with the close icon invisible marks the bar as closed.
        _closeMenuBrowseBar.setVisibility(View.INVISIBLE);
        // Add buttons in the frame layout
        _menuBarButton = new FrameLayout(_controller);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
        // Collapsed position: 20 px from the left and no top offset; showBrowserBar later moves
        // the top margin down to the bar height.
        frameParams.setMargins(20, 0, 0, 0);
        _menuBarButton.setLayoutParams(frameParams);
        _menuBarButton.addView(_openMenuBrowseBar);
        _menuBarButton.addView(_closeMenuBrowseBar);
        // Set the listener
        _menuBarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // show/hide the ui if it is already displaying or not
                if (_openMenuBrowseBar.isShown()) {
                    // isShown is true only while the open icon and all its ancestors are visible,
                    // so a click with the open icon showing opens the bar; showBrowserBar does not
                    // read its type argument.
                    showBrowserBar(DisplayStateType.REMOVED);
                } else {
                    // Passing ADDING makes hideBrowserBar also hide the reader UI.
                    hideBrowserBar(DisplayStateType.ADDING);
                }
            }

        });

        _menuBarButton.setVisibility(View.GONE);
        _readerView.addView(_menuBarButton);
    }

    /**
     * Switch the browser bar icon
     */
	public void showBrowserBar(final DisplayStateType type) {
        if (_menuBarButton != null) {
            _readerBarManager.setReaderUIVisibility(true);
			_reflowManager.enableTitleBar(false);

			// A TranslateAnimation moves only the drawing, not the layout, so the button would
			// snap back without the margin change in onAnimationEnd.
			translateAnimation = new TranslateAnimation(0, 0, 0, _readerBarManager.getMenuBarHeight());
			translateAnimation.setDuration(100);
            translateAnimation.setFillEnabled(true);
            _menuBarButton.startAnimation(translateAnimation);
            // getAnimation returns the animation just started, so the listener attaches to this
            // slide.
            _menuBarButton.getAnimation().setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {
                    // Nothing here
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                    // Nothing here
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) _menuBarButton.getLayoutParams();
                    // A top margin equal to the bar height keeps the button where the slide ended,
                    // just below the bar.
                    frameParams.setMargins(20, _readerBarManager.getMenuBarHeight(), 0, 0);
                    _menuBarButton.setLayoutParams(frameParams);

                    _openMenuBrowseBar.setVisibility(View.INVISIBLE);
                    _closeMenuBrowseBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void hideBrowserBar(final DisplayStateType type) {
        // if display, close the ui
        if (type == DisplayStateType.ADDING) {
            // Only ADDING hides the reader UI; other types just slide the button back.
            _readerBarManager.setReaderUIVisibility(false);
        }
        // if not null, start the animation
        if (_menuBarButton != null) {

			// The negative height slides the button up from its offset position back to the top.
			translateAnimation = new TranslateAnimation(0, 0, 0, -_readerBarManager.getMenuBarHeight());
			translateAnimation.setDuration(100);
            translateAnimation.setFillEnabled(true);
            _menuBarButton.startAnimation(translateAnimation);
            _menuBarButton.getAnimation().setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {
                    // Nothing here
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                    // Nothing here
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // change the margin and the button icon
                    FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) _menuBarButton.getLayoutParams();
                    frameParams.setMargins(20, 0, 0, 0);
                    _menuBarButton.setLayoutParams(frameParams);

                    _closeMenuBrowseBar.setVisibility(View.INVISIBLE);
                    _openMenuBrowseBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void enableButton(boolean enable) {
        // GONE also removes the button from layout, unlike the INVISIBLE used to swap the icons.
        _menuBarButton.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * The button uses this callback to show or hide the reader UI and to get the bar height. The
     * height must be in pixels because it feeds both TranslateAnimation and setMargins.
     */
    public interface BarManager {

        void setReaderUIVisibility(boolean visible);

        int getMenuBarHeight();
    }
}
