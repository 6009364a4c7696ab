/*
 * Builds and drives a floating tooltip inside the reader view that offers a jump to reflow mode
 * for a touched layout or element. The constructor creates the whole view tree once: a frame
 * holding a title-and-button box ringed by eight arrow images, with a progress bar added to the
 * box. setPopupXY turns relative target rectangles into pixel margins (_toX, _toY) and an arrow
 * flag. movePopup then applies them, either fading the popup in at the target or sliding it from
 * its last position (_fromX, _fromY). Tapping the button shows the spinner, and a runnable posted
 * a second later starts reflow and fades the popup out, which resets the position state.
 */
package com.ralvavan.dp.reader.reflow;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.Constants.Size;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.SafeHandler;

import java.util.List;

/**
 * <p/>
 * This action can be used to display a tool tip on the screen linked to a touched layout or element
 *
 */

public class ReflowPopup implements View.OnClickListener {
    /**
     * Activity that is the context for every view built here and that supplies the reflow
     * controller used by goToReflow.
     */
    private ReaderActivity _controller;

    private ImageView _btnGoToReflow;
    private FrameLayout _popupLayout;
    private LinearLayout _popupGoToReflow;
    private TextView _popupTitle;
    private ProgressBar _spinnerGoToReflow;
    private ImageView _popupArrowTop;
    private ImageView _popupArrowTopLeft;
    private ImageView _popupArrowTopRight;
    private ImageView _popupArrowRight;
    private ImageView _popupArrowBottom;
    private ImageView _popupArrowBottomLeft;
    private ImageView _popupArrowBottomRight;
    private ImageView _popupArrowLeft;
    /**
     * Receives onGoToReflow from performGoToReflow; while it is null, a click routed through
     * onClick has no effect.
     */
    private OnReflowPopupListener _popupListener;
    protected boolean _isLongPressEnded;
    protected boolean _isScaleGesture;
    protected String _sceneId;

    /**
     * Set when a fade-in finishes and cleared when a fade-out finishes. movePopup uses it to
     * choose between fading in and sliding, and removeReflowPopup only fades out while it is set.
     */
    private boolean _isPopupAdded;
    /**
     * Set by buildSpinner during construction and never cleared in this class, so isSpinnerAdded
     * returns true for any constructed popup.
     */
    private boolean _isSpinnerAdded;

    /**
     * Parent view that receives the popup frame on its first showing; the frame stays attached
     * afterwards and is only hidden.
     */
    private ReaderView _readerView;
    private TranslateAnimation translateAnimation;
    private AlphaAnimation _fadeInAnim;
    private AlphaAnimation _fadeOutAnim;

    /**
     * Arrow selector written by setPopupXY and read by popupArrowDirection. Values 1 to 9 pick
     * which arrow images are visible, and any other value leaves visibility untouched.
     */
    private int _popupArrowFlag;

    private static final String REFLOW_POPUP_TAG = "ReflowPopup";

    
    /**
     * Written by the spinner thread and read later by runnables posted to _handler. A posted
     * update applies whatever value the field holds when it runs, not necessarily the value it was
     * posted for.
     */
    private int _spinnerProgress;
    /**
     * Last applied left margin. Together with _fromY, a value of 0,0 means the popup has no
     * current position, so the next movePopup fades in instead of sliding.
     */
    private double _fromX;
    private double _fromY;
    /**
     * Target left and top margins in reader view pixels, computed by setPopupXY and applied by
     * movePopup and the animation end handlers.
     */
    private double _toX;
    private double _toY;

    /**
     * Progress updates from the background thread and the delayed _runGoToReflow both go through
     * this handler, so the thread itself never touches the views.
     */
    private Handler _handler;
    private Thread _spinnerThread;

    /**
     * The handler is created before the views because later calls post to it. buildSpinner must
     * follow buildReflowPopup because it adds the progress bar to the box created there.
     */
    public ReflowPopup(ReaderActivity controller, ReaderView readerView) {
        _controller = controller;
        _readerView = readerView;
        _fromX = 0;
        _fromY = 0;
        _toX = 0;
        _toY = 0;
        
        _handler = SafeHandler.getInstance().createHandler();
        buildReflowPopup();
        buildSpinner();
    }

    /**
     * Builds the view tree once: eight arrow images placed by gravity in a frame, and a centered
     * box of title and button whose margins equal the arrow sizes, so the arrows sit in the ring
     * around the box. Each arrow is measured before it is attached so that its measured width and
     * height can be read for those margins.
     */
    private void buildReflowPopup() {
        // Button go to Reflow
        _btnGoToReflow = new ImageView(_controller);
        _btnGoToReflow.setImageResource(R.drawable.afdpreader_reflow_button);
        _btnGoToReflow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _btnGoToReflow.setLayoutParams(new LinearLayout.LayoutParams(Pixels
                .convertDipsToPixels(55), Pixels.convertDipsToPixels(55)));
        // Clicks go straight to refeshUiAndGoToReflow, and any exception it throws is printed
        // rather than passed back to the click dispatcher.
        _btnGoToReflow.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
				try {
					refeshUiAndGoToReflow();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        });
        
        _popupTitle = new TextView(_controller);
        _popupTitle.setEllipsize(TextUtils.TruncateAt.END);
        // Long titles wrap to at most two lines and end with an ellipsis inside the fixed 200 by
        // 55 dp slot; 200 dp plus the 55 dp button gives the 255 dp box width.
        _popupTitle.setMaxLines(2);
        _popupTitle.setGravity(Gravity.CENTER);
        _popupTitle.setPadding(Pixels.convertDipsToPixels(5), Pixels.convertDipsToPixels(5),
        										Pixels.convertDipsToPixels(5), Pixels.convertDipsToPixels(5));
        _popupTitle.setLayoutParams(new LinearLayout.LayoutParams(Pixels
        								.convertDipsToPixels(200), Pixels.convertDipsToPixels(55)));
        
        // Top arrow
        _popupArrowTop = new ImageView(_controller);
        _popupArrowTop.setImageResource(R.drawable.popup_arrow_top);
        FrameLayout.LayoutParams paramsPopupArrowTop = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        _popupArrowTop.setLayoutParams(paramsPopupArrowTop);
        _popupArrowTop.invalidate();
        _popupArrowTop.measure(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // Top left arrow
        _popupArrowTopLeft = new ImageView(_controller);
        _popupArrowTopLeft.setImageResource(R.drawable.popup_arrow_top);
        FrameLayout.LayoutParams paramsPopupArrowTopleft = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.TOP);
        _popupArrowTopLeft.setLayoutParams(paramsPopupArrowTopleft);
        _popupArrowTopLeft.invalidate();
        _popupArrowTopLeft.measure(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Shifts the top-left arrow right by half its own measured width, so it sits just inside
        // the corner rather than flush with it. The other three corner arrows get the same
        // half-width offset from their own side.
        paramsPopupArrowTopleft.setMargins(_popupArrowTopLeft.getMeasuredWidth() / 2, 0, 0, 0);

        // Top right arrow
        _popupArrowTopRight = new ImageView(_controller);
        _popupArrowTopRight.setImageResource(R.drawable.popup_arrow_top);
        FrameLayout.LayoutParams paramsPopupArrowTopright = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.TOP);
        _popupArrowTopRight.setLayoutParams(paramsPopupArrowTopright);
        _popupArrowTopRight.invalidate();
        _popupArrowTopRight.measure(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        paramsPopupArrowTopright.setMargins(0, 0, _popupArrowTopRight.getMeasuredWidth() / 2, 0);

        // Right arrow
        _popupArrowRight = new ImageView(_controller);
        _popupArrowRight.setImageResource(R.drawable.popup_arrow_right);
        FrameLayout.LayoutParams paramsPopupArrowRight = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        _popupArrowRight.setLayoutParams(paramsPopupArrowRight);
        _popupArrowRight.invalidate();
        _popupArrowRight.measure(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // Left arrow
        _popupArrowLeft = new ImageView(_controller);
        _popupArrowLeft.setImageResource(R.drawable.popup_arrow_left);
        FrameLayout.LayoutParams paramsPopupArrowLeft = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        _popupArrowLeft.setLayoutParams(paramsPopupArrowLeft);
        _popupArrowLeft.invalidate();
        _popupArrowLeft.measure(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // Bottom arrow
        _popupArrowBottom = new ImageView(_controller);
        _popupArrowBottom.setImageResource(R.drawable.popup_arrow_bottom);
        FrameLayout.LayoutParams paramsPopupArrowBottom = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        _popupArrowBottom.setLayoutParams(paramsPopupArrowBottom);
        _popupArrowBottom.invalidate();
        _popupArrowBottom.measure(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // Bottom left arrow
        _popupArrowBottomLeft = new ImageView(_controller);
        _popupArrowBottomLeft.setImageResource(R.drawable.popup_arrow_bottom);
        FrameLayout.LayoutParams paramsPopupArrowBottomleft = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.BOTTOM);
        _popupArrowBottomLeft.setLayoutParams(paramsPopupArrowBottomleft);
        _popupArrowBottomLeft.invalidate();
        _popupArrowBottomLeft.measure(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        paramsPopupArrowBottomleft.setMargins(_popupArrowBottomLeft.getMeasuredWidth() / 2, 0, 0, 0);

        // Bottom right arrow
        _popupArrowBottomRight = new ImageView(_controller);
        _popupArrowBottomRight.setImageResource(R.drawable.popup_arrow_bottom);
        FrameLayout.LayoutParams paramsPopupArrowBottomright = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.BOTTOM);
        _popupArrowBottomRight.setLayoutParams(paramsPopupArrowBottomright);
        _popupArrowBottomRight.invalidate();
        _popupArrowBottomRight.measure(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        paramsPopupArrowBottomright.setMargins(0, 0,
                _popupArrowBottomRight.getMeasuredWidth() / 2, 0);

        // Go To Reflow popup
        _popupGoToReflow = new LinearLayout(_controller);
        _popupGoToReflow.setBackgroundResource(R.drawable.popup_edges);
        _popupGoToReflow.addView(_popupTitle);
        _popupGoToReflow.addView(_btnGoToReflow);

        // Layout Params
        FrameLayout.LayoutParams paramsPopupGoToReflow = new FrameLayout.LayoutParams(
                Pixels.convertDipsToPixels(255), Pixels.convertDipsToPixels(55),
                Gravity.CENTER);
        // The box is inset on each side by that side's arrow size, which leaves exactly enough
        // room in the outer frame for the arrows. With 20 px arrows the box gets a 20 px margin on
        // all four sides.
        paramsPopupGoToReflow.setMargins(_popupArrowLeft.getMeasuredWidth(),
                _popupArrowTop.getMeasuredHeight(),
                _popupArrowRight.getMeasuredWidth(),
                _popupArrowBottom.getMeasuredHeight());
        _popupGoToReflow.setLayoutParams(paramsPopupGoToReflow);

        // Popup layout
        _popupLayout = new FrameLayout(_controller);
        // The outer size is the box size plus the arrows on both sides. At a density of 2 with 20
        // px arrows, the width is 510 + 20 + 20 = 550 px and the height is 110 + 20 + 20 = 150 px.
        // setPopupXY repeats the same sums for placement.
        int popupWidth = Pixels.convertDipsToPixels(255)
                + _popupArrowLeft.getMeasuredWidth()
                + _popupArrowRight.getMeasuredWidth();
        int popupHeight = Pixels.convertDipsToPixels(55)
                + _popupArrowTop.getMeasuredHeight()
                + _popupArrowBottom.getMeasuredHeight();

        FrameLayout.LayoutParams paramsGoToReflowIcon = new FrameLayout.LayoutParams(
                popupWidth, popupHeight, Gravity.NO_GRAVITY);
        _popupLayout.setLayoutParams(paramsGoToReflowIcon);
        _popupLayout.requestLayout();
        // The box is added first, so the arrows added after it are drawn over it where they
        // overlap.
        _popupLayout.addView(_popupGoToReflow);
        _popupLayout.addView(_popupArrowTop);
        _popupLayout.addView(_popupArrowTopLeft);
        _popupLayout.addView(_popupArrowTopRight);
        _popupLayout.addView(_popupArrowRight);
        _popupLayout.addView(_popupArrowLeft);
        _popupLayout.addView(_popupArrowBottom);
        _popupLayout.addView(_popupArrowBottomLeft);
        _popupLayout.addView(_popupArrowBottomRight);
    }

    /**
     * Adds a 55 dp progress bar to the same row as the title and button and records that it
     * exists. It relies on _popupGoToReflow already having been built.
     */
    private void buildSpinner() {
        _spinnerGoToReflow = new ProgressBar(_controller);
        _spinnerGoToReflow.setLayoutParams(new LinearLayout.LayoutParams(Pixels
                .convertDipsToPixels(55), Pixels.convertDipsToPixels(55)));

        _spinnerProgress = 0;

        _popupGoToReflow.addView(_spinnerGoToReflow);
        _isSpinnerAdded = true;
    }

    /**
     * Fades the view in over 300 ms. When the fade ends, it commits _toX and _toY as the view's
     * margins, shows the spinner, marks the popup as added and records the target as the current
     * position for the next slide.
     */
    private void fadInAnimation(final View view) {
        view.clearAnimation();
        _fadeInAnim = new AlphaAnimation(0, 1);
        _fadeInAnim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Alpha is also set on the view itself at the start and end, apart from the
                // animation's own alpha, so the view stays hidden until the fade begins and fully
                // opaque after it ends.
                view.setAlpha(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            	
            	view.setAlpha(1);
            	FrameLayout.LayoutParams paramsPopupLayout = (FrameLayout.LayoutParams)view.getLayoutParams();;
                // The same layout params object is updated and then reassigned, so the new margins
                // take effect through a layout pass.
                paramsPopupLayout.setMargins((int) _toX, (int) _toY, 0, 0);
                view.setLayoutParams(paramsPopupLayout);

                if (_spinnerGoToReflow != null) {
                    _spinnerGoToReflow.setVisibility(View.VISIBLE);
                }
                
                _isPopupAdded = true;
                _fromX = _toX;
                _fromY = _toY;
            }
        });

        _fadeInAnim.setDuration(300);
        view.startAnimation(_fadeInAnim);
    }

    /**
     * Fades the view out over 200 ms. At the end it clears the position so the next movePopup
     * fades in, swaps the spinner back for the button, and hides the popup frame with GONE while
     * leaving it attached to the reader view.
     */
    private void fadOutAnimation(final View view) {

        view.clearAnimation();
        _fadeOutAnim = new AlphaAnimation(1, 0);
        _fadeOutAnim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setAlpha(1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _fromX = 0;
                _fromY = 0;
                _isPopupAdded = false;

                if (_spinnerGoToReflow != null) {
                    _spinnerGoToReflow.setVisibility(View.GONE);
                }

                if (_btnGoToReflow != null) {
                    _btnGoToReflow.setVisibility(View.VISIBLE);
                }
                
                
                view.setAlpha(0);
                // Hides _popupLayout itself, whichever view was faded; removeReflowPopup passes
                // that same frame.
                _popupLayout.setVisibility(View.GONE);

            }
        });

        _fadeOutAnim.setDuration(200);
        view.requestLayout();
        view.startAnimation(_fadeOutAnim);
    }

    /**
     * Sets the text of the title slot shown beside the button, subject to the two-line and
     * ellipsis limits set when the slot was built.
     */
    public void setTitle(String title) {
        _popupTitle.setText(title);
    }

    /**
     * Run go to reflow controller from reader activity.
     */
    private void goToReflow() {
        // Exceptions from the reflow controller are printed, so _runGoToReflow still goes on to
        // fade the popup out.
        try {
            _controller.getReflowController().performGoToReflow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Run go to reflow controller after click on reflow button.
     */
    private void performGoToReflow() {

        // Only forwards to the listener. It is reached through onClick and starts neither the
        // spinner nor the delayed reflow runnable.
        if (_popupListener != null) {
            _popupListener.onGoToReflow();
        }
    }

    /**
     * Define the direction of the arrow. Possible directions are :
     * 1=top,2=right,3=bottom,4=left,5=topleft,6=topright,7=bottomright
     * ,8=bottomleft,9=default
     */
    private void popupArrowDirection() {
        // Cases follow the placement chosen in setPopupXY. Flag 1 puts the popup above the target
        // and shows the bottom arrow, 3 puts it below and shows the top arrow, 2 puts it right and
        // shows the left arrow, and 4 puts it left and shows the right arrow. Flags 7 and 8 show
        // the top-right and top-left arrows, and 9 hides every arrow.
        switch (_popupArrowFlag) {
            case 1:
                _popupArrowTop.setVisibility(View.INVISIBLE);
                _popupArrowTopLeft.setVisibility(View.INVISIBLE);
                _popupArrowTopRight.setVisibility(View.INVISIBLE);
                _popupArrowRight.setVisibility(View.INVISIBLE);
                _popupArrowLeft.setVisibility(View.INVISIBLE);
                _popupArrowBottom.setVisibility(View.VISIBLE);
                break;
            case 2:
                _popupArrowTop.setVisibility(View.INVISIBLE);
                _popupArrowTopLeft.setVisibility(View.INVISIBLE);
                _popupArrowTopRight.setVisibility(View.INVISIBLE);
                _popupArrowRight.setVisibility(View.INVISIBLE);
                _popupArrowLeft.setVisibility(View.VISIBLE);
                _popupArrowBottom.setVisibility(View.INVISIBLE);
                break;
            case 3:
                _popupArrowTop.setVisibility(View.VISIBLE);
                _popupArrowTopLeft.setVisibility(View.INVISIBLE);
                _popupArrowTopRight.setVisibility(View.INVISIBLE);
                _popupArrowRight.setVisibility(View.INVISIBLE);
                _popupArrowLeft.setVisibility(View.INVISIBLE);
                _popupArrowBottom.setVisibility(View.INVISIBLE);
                break;
            case 4:
                _popupArrowTop.setVisibility(View.INVISIBLE);
                _popupArrowTopLeft.setVisibility(View.INVISIBLE);
                _popupArrowTopRight.setVisibility(View.INVISIBLE);
                _popupArrowRight.setVisibility(View.VISIBLE);
                _popupArrowLeft.setVisibility(View.INVISIBLE);
                _popupArrowBottom.setVisibility(View.INVISIBLE);
                break;
            // Cases 5 and 6 set the two bottom corner arrows themselves and return, because the
            // code after the switch would hide both of them. Every case that breaks instead
            // reaches that code.
            case 5:
                _popupArrowTop.setVisibility(View.INVISIBLE);
                _popupArrowTopLeft.setVisibility(View.INVISIBLE);
                _popupArrowTopRight.setVisibility(View.INVISIBLE);
                _popupArrowRight.setVisibility(View.INVISIBLE);
                _popupArrowLeft.setVisibility(View.INVISIBLE);
                _popupArrowBottom.setVisibility(View.INVISIBLE);
                _popupArrowBottomLeft.setVisibility(View.VISIBLE);
                _popupArrowBottomRight.setVisibility(View.INVISIBLE);
                return;
            case 6:
                _popupArrowTop.setVisibility(View.INVISIBLE);
                _popupArrowTopLeft.setVisibility(View.INVISIBLE);
                _popupArrowTopRight.setVisibility(View.INVISIBLE);
                _popupArrowRight.setVisibility(View.INVISIBLE);
                _popupArrowLeft.setVisibility(View.INVISIBLE);
                _popupArrowBottom.setVisibility(View.INVISIBLE);
                _popupArrowBottomLeft.setVisibility(View.INVISIBLE);
                _popupArrowBottomRight.setVisibility(View.VISIBLE);
                return;
            case 7:
                _popupArrowTop.setVisibility(View.INVISIBLE);
                _popupArrowTopLeft.setVisibility(View.INVISIBLE);
                _popupArrowTopRight.setVisibility(View.VISIBLE);
                _popupArrowRight.setVisibility(View.INVISIBLE);
                _popupArrowLeft.setVisibility(View.INVISIBLE);
                _popupArrowBottom.setVisibility(View.INVISIBLE);
                break;
            case 8:
                _popupArrowTop.setVisibility(View.INVISIBLE);
                _popupArrowTopLeft.setVisibility(View.VISIBLE);
                _popupArrowTopRight.setVisibility(View.INVISIBLE);
                _popupArrowRight.setVisibility(View.INVISIBLE);
                _popupArrowLeft.setVisibility(View.INVISIBLE);
                _popupArrowBottom.setVisibility(View.INVISIBLE);
                break;
            case 9:
                _popupArrowTop.setVisibility(View.INVISIBLE);
                _popupArrowTopLeft.setVisibility(View.INVISIBLE);
                _popupArrowTopRight.setVisibility(View.INVISIBLE);
                _popupArrowRight.setVisibility(View.INVISIBLE);
                _popupArrowLeft.setVisibility(View.INVISIBLE);
                _popupArrowBottom.setVisibility(View.INVISIBLE);
                break;
            // An unknown flag returns at once and leaves every arrow as it was, as happens before
            // the first setPopupXY call while the flag is still 0.
            default:
                return;
        }
        // Reached by cases 1 to 4 and 7 to 9, none of which shows a bottom corner arrow.
        _popupArrowBottomLeft.setVisibility(View.INVISIBLE);
        _popupArrowBottomRight.setVisibility(View.INVISIBLE);
    }

    /**
     * Thread to launch spinner on animation.
     */
    private void spinnerGoToReflow() {

        // The thread steps progress from 0 to 99 with a 20 ms sleep per step, about two seconds in
        // all. _runGoToReflow is scheduled separately, one second after this call, so it does not
        // wait for the thread to finish.
        _spinnerThread = new Thread(new Runnable() {             
            public void run() {
                // simulate a small loading
                for (int i = 0; i < 100; i++) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        // An interrupt only prints the stack trace, and the loop carries on with
                        // the next step.
                        e.printStackTrace();
                    }
                    
                    _spinnerProgress = i;
                    
                    // Each step posts its own update to the handler, 100 posts per thread.
                    _handler.post(new Runnable() {
                        public void run() {
                            _spinnerGoToReflow.setProgress(_spinnerProgress);
                        }
                    });
                }                
            }
        });
        _spinnerThread.start();
        
        // Removing before posting keeps at most one pending run of _runGoToReflow, so repeated
        // calls restart the one-second delay instead of queueing several transitions.
        _handler.removeCallbacks(_runGoToReflow);
        _handler.postDelayed(_runGoToReflow, 1000);
    }

    /**
     * Launch the spinner when go to reflow button is pressed, calls the goToReflow(); method after a second
     */
    private void refeshUiAndGoToReflow() {
        // Clears any pending reflow run, replaces the button with the spinner, then schedules the
        // run again. Each call also starts a new progress thread through spinnerGoToReflow.
        _handler.removeCallbacks(_runGoToReflow);
        _btnGoToReflow.setVisibility(View.GONE);
        _spinnerGoToReflow.setVisibility(View.VISIBLE);
		
        spinnerGoToReflow();
    }

    /**
     * Passing true behaves like a tap on the button. Passing false restores the button, hides the
     * spinner and cancels the pending reflow run, but a progress thread already started keeps
     * posting updates until its loop ends.
     */
    public void enableSpinner(boolean isEnable) {
        if (isEnable) {
            refeshUiAndGoToReflow();
        } else {
            _spinnerGoToReflow.setVisibility(View.GONE);
            _btnGoToReflow.setVisibility(View.VISIBLE);
            _handler.removeCallbacks(_runGoToReflow);
        }
    }

    public boolean isSpinnerAdded() {
        return _isSpinnerAdded;
    }

    /**
     * Move the popup with animation
     * correct direction.
     */
    public void movePopup() {

        // Distances are absolute, and the branches below give them a sign from the direction of
        // travel. Moving from (100, 200) to (40, 260) gives 60 and 60; x decreases and y
        // increases, so the slide runs from 0 to -60 on x and from 0 to 60 on y.
        final float translateToXDistance = (float) Math.abs(_toX - _fromX);
        final float translateToYDistance = (float) Math.abs(_toY - _fromY);

        // Any running fade or slide is cancelled before the arrows are updated and a new animation
        // is chosen.
        _popupLayout.clearAnimation();
        translateAnimation = null;
        popupArrowDirection();

        // Because && binds tighter than ||, the popup fades in when it has no position yet or is
        // not marked as shown, and slides otherwise.
        if (_fromX == 0 && _fromY == 0 || !_isPopupAdded) {

            // Margins are set before attaching so that addView places the frame at the target
            // straight away; the fade-in end handler sets them again.
            FrameLayout.LayoutParams paramsPopupLayout = (FrameLayout.LayoutParams)_popupLayout.getLayoutParams();
            paramsPopupLayout.setMargins((int) _toX, (int) _toY, 0, 0);

            if(!_isPopupAdded){
                // The first showing attaches the frame to the reader view. Later showings find it
                // still attached, since fade-out only hides it, and make it visible again.
                if(_popupLayout.getParent() == null)
                    _readerView.addView(_popupLayout, paramsPopupLayout);
                else
                	_popupLayout.setVisibility(View.VISIBLE);
                	
            }

            fadInAnimation(_popupLayout);

        } else {
            if (_fromX < _toX) {
                if (_fromY < _toY) {
                    translateAnimation = new TranslateAnimation(0.0f, translateToXDistance, 0.0f, translateToYDistance);
                } else {
                    translateAnimation = new TranslateAnimation(0.0f, translateToXDistance, 0.0f, -translateToYDistance);
                }
            } else {
                if (_fromY < _toY) {
                    translateAnimation = new TranslateAnimation(0.0f, -translateToXDistance, 0, translateToYDistance);
                } else {
                    translateAnimation = new TranslateAnimation(0.0f, -translateToXDistance, 0.0f, -translateToYDistance);
                }
            }

            // The slide only moves where the frame is drawn; the end handler copies _toX and _toY
            // into the margins so the frame stays at the target after the animation.
            translateAnimation.setDuration(200);
            translateAnimation.setFillEnabled(true);
            translateAnimation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The current position is updated at the start, so a movePopup call during
                    // this slide measures its distance from the new target rather than from where
                    // the frame is drawn.
                    _fromX = _toX;
                    _fromY = _toY;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                	FrameLayout.LayoutParams paramsPopupLayout = (FrameLayout.LayoutParams)_popupLayout.getLayoutParams();;
                    paramsPopupLayout.setMargins((int) _toX, (int) _toY, 0, 0);
                    _popupLayout.setLayoutParams(paramsPopupLayout);
                }
            });

            // The layout request comes before the slide starts, so the slide runs from the margins
            // currently set.
            _popupLayout.requestLayout();
            _popupLayout.startAnimation(translateAnimation);
        }
    }

    /**
     * Runnable Spinner done.
     */
    private Runnable _runGoToReflow = new Runnable() {
        @Override
        public void run() {
            // Runs one second after a tap via spinnerGoToReflow: it starts reflow, then fades the
            // popup out.
            goToReflow();
            removeReflowPopup();

        }

    };

    /**
     * Remove Reflow Popup.
     */
    public void removeReflowPopup() {
        // Does nothing unless a fade-in has finished, so a call made while the popup is still
        // fading in leaves it showing.
        if (_isPopupAdded) {
            fadOutAnimation(_popupLayout);
        }
    }

    /**
     * Computes the tooltip popup position: we first try to place it above the location, if it will not fit, we check under the location. This method also check if the location was on the right part of the screen, we need to aligned on its right. The same if the location was in the left.
     * If no adjustment (to fit the page frame) are possible, we set the location flag to default and launch it columned to the popup location (in the center).
     * 
     * @param layoutToShowOnClick
     * 			The layout that was clicked and we have to display the tooltip popup for
     * 
     * @param selectedLayoutRelatives
     * 			This list always contains the clicked layout plus a list of layout that is "in relation" to it
     * 			and that shall be used to build the Union and obtain the right position for the tooltip
     */
    public void setPopupXY(LayoutContainer layoutToShowOnClick, List<Rect> selectedLayoutRelatives) {
        // size of the layout container (page)
        if (layoutToShowOnClick != null) {
        	// The container rect holds the page origin and its content size. The padding is kept
        	// separately and added to the target position below.
        	Rect layoutContainerRect = new Rect(layoutToShowOnClick.getBounds().origin.x, layoutToShowOnClick.getBounds().origin.y, layoutToShowOnClick.getContentWidth(), layoutToShowOnClick.getContentHeight());
        	Size layoutComtainerPadding = new Size(layoutToShowOnClick.getPaddingLeft(), layoutToShowOnClick.getPaddingTop());

        	// A null layout, a null list or an empty list leaves _toX, _toY and the arrow flag at
        	// their previous values. movePopup reads these fields, so placing the popup means
        	// calling this method and then movePopup.
        	if(selectedLayoutRelatives != null && selectedLayoutRelatives.size() > 0){
	        	
        		// for determining the area which will be used for the locationRelative position we perform a Union between the requested layouts
        		Rect targetRect = new Rect(selectedLayoutRelatives.get(0));
	        	// The loop starts from a copy of the first rect and unites it with each entry, the
	        	// first included, giving one box that covers them all.
	        	for (Rect rect : selectedLayoutRelatives) {
	        		targetRect = targetRect.union(rect);
	        	}
	        	
	        	// we create and persist the calculations for the target location (selection or element) relative position over the screen
	            Rect locationRelative = new Rect(layoutContainerRect.origin.x + targetRect.origin.x
	                    * layoutContainerRect.size.width + layoutComtainerPadding.width, layoutContainerRect.origin.y + targetRect.origin.y
	                    * layoutContainerRect.size.height + layoutComtainerPadding.height, targetRect.size.width
	                    * layoutContainerRect.size.width, targetRect.size.height
	                    * layoutContainerRect.size.height);
	            
	            // initializing the tooltip popup (used to measure its child elements)
	            _popupLayout.invalidate();
	            // Measures the frame again before the arrow sizes are read below.
	            _popupLayout.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            
	            // locationRelative multiplies the united target by the content size, treating its
	            // values as fractions of the content area, then adds the page origin and padding.
	            // With origin (0, 100), content 1000 by 800, padding (20, 10) and a target at
	            // (0.25, 0.5) of size 0.2 by 0.1, this gives x 270, y 510, width 200 and height
	            // 80.
	            double popupLeft = locationRelative.origin.x;
	            double popupTop = locationRelative.origin.y;
	            // we use both the selected or element Width and Height to determining the preferred/best location
	            // for placing the tooltip popup. it allows to keep a more consistent position over the screen.
	            double popupRight = locationRelative.origin.x + locationRelative.size.width;
	            double popupBottom = locationRelative.origin.y + locationRelative.size.height;

	            // These are the same sums as in buildReflowPopup; in the 20 px arrow example the
	            // popup is 550 by 150 px.
	            double widthPopup = Pixels.convertDipsToPixels(255) + _popupArrowLeft.getMeasuredWidth() + _popupArrowRight.getMeasuredWidth();
	            double heightPopup = Pixels.convertDipsToPixels(55) + _popupArrowTop.getMeasuredHeight() + _popupArrowBottom.getMeasuredHeight();

	            double layoutWidth = locationRelative.size.width;
	            
	            // parent location values are used for keeping and ensuring that always the tooltip popup will be placed
	            // within the layout container (page)
	            double parentRectX = layoutToShowOnClick.getParentBounds().origin.x;
	            // Only the parent's x and y origin and its width and height are read. The right
	            // and bottom limits below are compared against the width and height values
	            // themselves.
	            double parentRectY = layoutToShowOnClick.getParentBounds().origin.y;
	            double parentRectWidth = layoutToShowOnClick.getParentBounds().size.width;
	            double parentRectHeight = layoutToShowOnClick.getParentBounds().size.height;
	            
	            // Stays true until a placement rule succeeds; if it is still true at the end, the
	            // popup falls back to the centered default.
	            boolean isDefault = true;
	            
	            // This branch runs when there is room above the target, or when there is no room
	            // above and the popup fits neither right nor left of the target. If popupTop
	            // equals heightPopup exactly, neither this branch nor the side branch below
	            // applies, so the default is used.
	            if ((popupTop > heightPopup) || (popupTop < heightPopup && (parentRectWidth - popupRight) < widthPopup && popupLeft < widthPopup)) {
	            	
	                if (popupTop > heightPopup) {
	                    // The popup's bottom edge meets the target's top. With a top of 510 and a
	                    // popup height of 150, _toY becomes 360 with flag 1.
	                    _toY = popupTop - heightPopup;
	                    _popupArrowFlag = 1;
	                    isDefault = false;
	                    if(Debug.LOGENABLED){
	                    	Log.d(REFLOW_POPUP_TAG, "top");
	                    }
	                }
	                // can't fit above location, try under it
	                if (isDefault && parentRectHeight - popupBottom > heightPopup && (parentRectWidth - popupRight) < widthPopup && popupLeft < widthPopup) {
	                    double topPosition = popupBottom;
	                    // we must not set above the rect y, only under
	                    _toY = topPosition;
	                    _popupArrowFlag = 3;
	                    isDefault = false;
	                    if(Debug.LOGENABLED){
	                    	Log.d(REFLOW_POPUP_TAG, "bottom");
	                    }
	                }

	                // we try first to align the popup with the center of the layout
	                // if not, we try to position it with the right of the layout aligned with the right of the page (parent), and if no it's with the left
	                if (locationRelative.origin.x > parentRectX && (locationRelative.origin.x + locationRelative.size.width) < parentRectWidth && (locationRelative.origin.x + layoutWidth / 2) > widthPopup / 2
	                        && (locationRelative.origin.x + (layoutWidth + widthPopup) / 2) < parentRectWidth) {
	                    // Horizontal alignment runs even when neither vertical rule matched; in
	                    // that case the default block later overwrites _toX. Centering x 270 and
	                    // width 200 under a 550 px popup gives 270 + (200 - 550) / 2 = 95, allowed
	                    // in a 1080 px parent because 270 + 375 = 645 is under 1080.
	                    double leftPosition = locationRelative.origin.x + (layoutWidth - widthPopup) / 2;
	                    _toX = leftPosition;
	                } else {
	                	// if the layout element (left or width) is bigger than the popup, we should position the popup over the center of it
	                    if (locationRelative.origin.x < parentRectX && (locationRelative.origin.x + locationRelative.size.width) < parentRectWidth && (locationRelative.origin.x + locationRelative.size.width) > widthPopup) {
	                        // Reached when the target starts left of the parent's x. The popup is
	                        // centered over the span from 0 to the target's right edge, because
	                        // the whole sum is halved.
	                        double leftPosition = (locationRelative.origin.x + locationRelative.size.width - widthPopup) / 2;
	                        _toX = leftPosition;
	                    // if the layout element goes beyond the right limit of the page (parent), we center the popup over its visible part
	                    } else if(locationRelative.origin.x > parentRectX && (locationRelative.origin.x + locationRelative.size.width) > parentRectWidth && (parentRectWidth - locationRelative.origin.x) > widthPopup){ 
	                        // Centers the popup over the part of the target between its left edge
	                        // and the parent width. With x 700, a parent width of 1080 and a 300
	                        // px popup, this gives 700 + (1080 - 700 - 300) / 2 = 740.
	                        double leftPosition = locationRelative.origin.x +  ((parentRectWidth - locationRelative.origin.x - widthPopup) / 2);
	                        _toX = leftPosition;                        
	                    // if the layout element overflows the page on both sides, we center the popup in the page
	                    } else if (locationRelative.origin.x < parentRectX && (locationRelative.origin.x + locationRelative.size.width) > parentRectWidth) {
	                        // The target overflows on both sides, so the popup is centered in the
	                        // parent width, e.g. (1080 - 550) / 2 = 265.
	                        _toX = (parentRectWidth - widthPopup) / 2;
	                    // if the rect starts before the page and ends before the popup width, we align the popup with the left of the page
	                    } else if (locationRelative.origin.x < parentRectX && (locationRelative.origin.x + locationRelative.size.width) < widthPopup) {
	                        // The popup is pinned to the parent's left. Flag 1 becomes 5 and flag
	                        // 3 becomes 8, moving the arrow to the matching left corner so it
	                        // still points toward the target.
	                        _toX = parentRectX;
	                        
	                        // change the arrow x coordonate too by change the direction to top left
	                        if (_popupArrowFlag == 1) {
	                            _popupArrowFlag = 5;
	                            if(Debug.LOGENABLED){
	                            	Log.d(REFLOW_POPUP_TAG, "top l");
	                            }
	                        }
	                        if (_popupArrowFlag == 3) {
	                            _popupArrowFlag = 8;
	                            if(Debug.LOGENABLED){
	                            	Log.d(REFLOW_POPUP_TAG, "bottom l");
	                            }
	                        }
	                    } else if ((locationRelative.origin.x > parentRectX && (locationRelative.origin.x + locationRelative.size.width) > parentRectWidth && (parentRectWidth - locationRelative.origin.x) < widthPopup)) {
	                        // The popup's right edge is pinned to the parent width. Flag 1 becomes
	                        // 6 and flag 3 becomes 7, moving the arrow to the right corner.
	                        _toX = (parentRectWidth - widthPopup);
	                        if (_popupArrowFlag == 1) {
	                            _popupArrowFlag = 6;
	                            if(Debug.LOGENABLED){
	                            	Log.d(REFLOW_POPUP_TAG, "top r");
	                            }
	                        }
	                        if (_popupArrowFlag == 3) {
	                            _popupArrowFlag = 7;
	                            if(Debug.LOGENABLED){
	                            	Log.d(REFLOW_POPUP_TAG, "bottom r");
	                            }
	                        }
	                    } else if (locationRelative.origin.x > parentRectX && ((locationRelative.origin.x + layoutWidth / 2) < widthPopup / 2)) {
	                        // align x to left
	                        _toX = locationRelative.origin.x;

	                        // change the arrow x coordonate too by change the direction to top left
	                        if (_popupArrowFlag == 1) {
	                            // The target's centre lies closer to the left than half the popup
	                            // width, so the popup starts at the target's left edge and the
	                            // arrow moves to the left corner.
	                            _popupArrowFlag = 5;
	                            if(Debug.LOGENABLED){
	                            	Log.d(REFLOW_POPUP_TAG, "top l");
	                            }
	                        }
	                        if (_popupArrowFlag == 3) {
	                            _popupArrowFlag = 8;
	                            if(Debug.LOGENABLED){
	                            	Log.d(REFLOW_POPUP_TAG, "bottom l");
	                            }
	                        }
	                    } else if (locationRelative.origin.x > parentRectX && (locationRelative.origin.x + (layoutWidth + widthPopup) / 2) > parentRectWidth) {
	                        // align x to right
	                        _toX = (locationRelative.origin.x + layoutWidth - widthPopup);

	                        // change the arrow x coordonate too by change the direction to top right
	                        if (_popupArrowFlag == 1) {
	                            // The popup's right edge meets the target's right edge, and the
	                            // arrow moves to the right corner. If no case in this chain
	                            // matches, _toX keeps its previous value.
	                            _popupArrowFlag = 6;
	                            if(Debug.LOGENABLED){
	                            	Log.d(REFLOW_POPUP_TAG, "top r");
	                            }
	                        }
	                        if (_popupArrowFlag == 3) {
	                            _popupArrowFlag = 7;
	                            if(Debug.LOGENABLED){
	                            	Log.d(REFLOW_POPUP_TAG, "bottom r");
	                            }
	                        }
	                    }
	                }
	            }

	            // Side placement is tried only when nothing has been placed yet and there is less
	            // than the popup's height above the target.
	            if (isDefault && popupTop < heightPopup) {
	                // The right side is preferred: flag 2 puts the popup's left edge at the
	                // target's right edge. The left side is used only when the right has no room.
	                if ((parentRectWidth - popupRight) > widthPopup || popupLeft > widthPopup) {
	                    if ((parentRectWidth - popupRight) > widthPopup) {
	                        // align x to right
	                        _toX = (locationRelative.origin.x + layoutWidth);
	                        _popupArrowFlag = 2;
	                        isDefault = false;
	                        if(Debug.LOGENABLED){
	                        	Log.d(REFLOW_POPUP_TAG, "right");
	                        }
	                    }
	                    if (isDefault && locationRelative.origin.x > widthPopup) {
	                        // On the left side, the popup's right edge meets the target's left
	                        // edge. With x 700 and a 550 px popup, _toX becomes 150 with flag 4.
	                        double topPosition = locationRelative.origin.x - widthPopup;
	                        // we must not set above the rect y, only right or left
	                        _toX = topPosition;
	                        _popupArrowFlag = 4;
	                        isDefault = false;
	                        if(Debug.LOGENABLED){
	                        	Log.d(REFLOW_POPUP_TAG, "left");
	                        }
	                    }

	                    // we try first to align the popup with the center of the layout
	                    // if not, we try to position it with the top of the layout aligned with the top of the page (parent), and if no it's with the bottom
	                    if (locationRelative.origin.y > parentRectY && (locationRelative.origin.y + locationRelative.size.height) < parentRectHeight && (locationRelative.origin.y + locationRelative.size.height / 2) > heightPopup / 2
	                            && (locationRelative.origin.y + (locationRelative.size.height + heightPopup) / 2) < parentRectHeight) {
	                        // Centers the popup vertically on the target. With y 40, height 80 and
	                        // a 150 px popup, this gives 40 + (80 - 150) / 2 = 5.
	                        _toY = locationRelative.origin.y + (locationRelative.size.height - heightPopup) / 2;
	                    } else if (locationRelative.origin.y > parentRectY && (locationRelative.origin.y + locationRelative.size.height) > parentRectHeight && (parentRectHeight - locationRelative.origin.y) > heightPopup) { 
	                    		// For a target that runs past the parent height, the popup is
	                    		// centered on the part of the target above that limit.
	                    		_toY = locationRelative.origin.y + (parentRectHeight - locationRelative.origin.y - heightPopup) / 2;                        
                		} else if (locationRelative.origin.y < parentRectY && (locationRelative.origin.y + locationRelative.size.height) < parentRectHeight  && (locationRelative.origin.y + locationRelative.size.height) > heightPopup) {
                        // For a target that starts above the parent's y, the popup is centered on
                        // the span from 0 to the target's bottom. If none of these three cases
                        // matches, _toY keeps its previous value.
                        double heightImagePopup = locationRelative.origin.y + locationRelative.size.height;
                        _toY = (heightImagePopup - heightPopup) / 2;
	                    }
	                }
	            }
	            
	            // default top center
	            if (isDefault) {
	                // The fallback centers the popup across the parent width and sets its top at
	                // one popup height, measured from 0, with flag 9 so no arrow shows. A 1080 px
	                // parent and a 550 by 150 popup give 265 and 150.
	                _toX = (parentRectWidth - widthPopup) / 2;
	                _toY = heightPopup;
	                _popupArrowFlag = 9;
	                if(Debug.LOGENABLED){
	                	Log.d(REFLOW_POPUP_TAG, "default");
	                }
	            }
        	}
        }
    }

    /**
     * Reacts only to the reflow button, and then only notifies the listener. The spinner and
     * delayed reflow are started by the button's own click listener set in buildReflowPopup.
     */
    public void onClick(View v) {
        if (v == _btnGoToReflow) {
            performGoToReflow();
        }
    }

    /**
     * Replaces any previous listener; passing null makes performGoToReflow do nothing.
     */
    public void setOnReflowPopupListener(OnReflowPopupListener onReflowPopupListener) {
        _popupListener = onReflowPopupListener;
    }
}
