/*
 * Builds a horizontal control bar of three image buttons (step back, play/pause, step forward)
 * with a separator image between each pair, and routes every action through the host, whose
 * Context is always cast to MainPlayerGL. Clicks, focus changes and D-pad keys become public
 * request flags such as pause, pageMode, modeManuel, goToNextEvent, goToPreviousEvent and
 * goToBarEvent, followed by a requestRender on the host's GL view or a stopWaiting on its
 * renderer. Showing and hiding go through displayMenu and hideMenu, which fade the bar, show or
 * hide the action bar and zoom button, and notify the menuDisplayedListener. resetMenuTimer
 * schedules an automatic hide three seconds after the last interaction, except in page mode, where
 * the bar stays up. Page mode and scene mode differ in the step-button images, so every mode
 * change swaps the icons in step with the flags.
 */
package com.ralvavan.playeranime;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.playeranime.imageviewer.AFAveImageViewer;
import com.ralvavan.utils.ResourceUtils;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;

import java.util.Timer;
import java.util.TimerTask;

public class AFAvePlayerControlLayout extends LinearLayout
{
    /**
     * Static, so this value is shared by every instance of the bar.
     */
    public static float readingSpeed = 1.0f;
    public static boolean swapToAnimate = true;
    public static boolean useTrackBall = true;
    /**
     * Callback told whether the bar has just been shown (true) or hidden (false); displayMenu and
     * hideMenu both fire it after updating _isHidden.
     */
    public interface menuDisplayedListener 
    {
        public void onMenuVisibilityChange(boolean menuDisplayed);
    }
    
    /**
     * Tracks hidden state as set by displayMenu, hideMenu and setControlBarHidden; the view's own
     * visibility only becomes GONE once the fade-out animation ends.
     */
    private boolean _isHidden = false;
    private menuDisplayedListener _listener;
    /**
     * Holds the single pending auto-hide timer; resetMenuTimer cancels it before making a new one,
     * so at most one hide is scheduled at a time.
     */
    Timer timer;
    public boolean zaveIsDRMised=false;
    
    public boolean backToAveMode=false;
    /**
     * True while the step buttons move by page; the touch listeners read it to pick the page or
     * zone image set, and resetMenuTimer schedules no auto-hide while it is set.
     */
    public boolean pageMode=false;
    /**
     * Set by modeManuelON and cleared by switchPageScene; modeManuelOFF leaves it unchanged.
     */
    public boolean modeManuel=false;
    public boolean backToReadAuto=false;
    /**
     * Cleared whenever playback is paused here (play/pause click, pausePlayer, switchPageScene);
     * nothing in this class sets it back to true.
     */
    public boolean _shouldbeReading = false;
    protected boolean _backFromPageMode = false;
    public boolean _hasToAnimSceneView = false;
    /**
     * Together with currentSceneNumber, written by previousZone when an article is shown, as the
     * target of the goToBarEvent request.
     */
    public int currentPageNumber=0;
    public int currentSceneNumber=0;
    public boolean pause = false;
    /**
     * When true, the step and play/pause actions call the renderer's stopWaiting instead of only
     * requesting a frame.
     */
    public boolean rendererIsWaiting = false;
    public boolean upEventOccurs = false; //pour indiquer qu'un lacher vient d'avoir lieu
    public boolean downEventOccurs = false;
    public boolean tapEvent = false;
    public boolean doubleTapEvent = false;
    public boolean returnEvent=false;  //pour les pointeurs, si un return est terminé
    public MotionEvent touchDownEvent = null; // le touch event qui vient d'arretr d'etre appuyé
    public MotionEvent touchCurrentEvent = null;
    public MotionEvent touchFlingEvent = null;
    public float scaleFactor = 1.0f;
    public boolean longPressOccurs=false;
    public float touchXspeed = 0; 
    public float touchYspeed = 0;
    public float maxXSpeed=0;
    public boolean zoomEventInProgress = false;
    /**
     * Request flags: this class only sets goToPreviousEvent, goToNextEvent and goToBarEvent to
     * true and never clears them.
     */
    public boolean goToPreviousEvent=false;
    public boolean goToNextEvent = false;
    public boolean goToBarEvent = false;
    public MotionEvent goToEvent=null;
    public boolean ignoreFrame = false;
    
    /**
     * Gates whether displayMenu and modeManuelON show the host's zoom button; both also require
     * manual mode to be relevant.
     */
    public boolean zoomButtonNeeded = false;

    /**
     * Fade-in is reused for the bar itself and for the zoom button; its 50 ms duration and
     * fill-after are set in the constructor.
     */
    private AlphaAnimation _animFadeIn = new AlphaAnimation(0.0f, 1.0f);
    /**
     * On completion this fade-out sets the bar GONE, which is the state resetMenuTimer checks to
     * decide whether to redisplay it.
     */
    private AlphaAnimation _animFadeOut;
    /**
     * Slower (300 ms) fade for the zoom button alone; its end listener sets the host's _zoomButton
     * GONE.
     */
    private AlphaAnimation _zoomFadeOut;
    private View.OnFocusChangeListener _onFocusChange;
    
    private ImageButton _IBStepBack;
    private ImageButton _IBPlayPause;
    private ImageButton _IBStepForward;

    public AFAvePlayerControlLayout(Context context) 
    {
        super(context);

        // setFillAfter keeps the final alpha after the animation ends, so the bar does not snap
        // back to its starting opacity.
        _animFadeIn.setDuration(50);
        _animFadeIn.setFillAfter(true);
        
        _animFadeOut = new AlphaAnimation(1.0f, 0.0f);
        _animFadeOut.setDuration(50);
        _animFadeOut.setFillAfter(true);
        _animFadeOut.setAnimationListener(new Animation.AnimationListener() 
        {
            @Override
            public void onAnimationStart(Animation animation) 
            {}
            @Override
            public void onAnimationRepeat(Animation animation) 
            {}
            @Override
            public void onAnimationEnd(Animation animation) 
            {
                // Only now does the bar leave the layout; until the 50 ms fade finishes it is
                // still VISIBLE, though _isHidden is already true.
                AFAvePlayerControlLayout.this.setVisibility(GONE);
            }
        });

        _zoomFadeOut = new AlphaAnimation(1.0f, 0.0f);
        _zoomFadeOut.setDuration(300);
        _zoomFadeOut.setFillAfter(true);
        _zoomFadeOut.setAnimationListener(new Animation.AnimationListener() 
        {
            @Override
            public void onAnimationStart(Animation animation) 
            {}
            @Override
            public void onAnimationRepeat(Animation animation) 
            {}
            @Override
            public void onAnimationEnd(Animation animation) 
            {
                ((MainPlayerGL)getContext())._zoomButton.setVisibility(GONE);
            }
        });

        // Attaches the fade-in as the view's first animation, so the bar fades in when first
        // drawn.
        setAnimation(_animFadeIn);
        
        // Shared by the three buttons: any focus change counts as interaction, so it restarts the
        // auto-hide countdown and reveals a hidden bar before updating the highlight.
        _onFocusChange = new View.OnFocusChangeListener() 
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) 
            {
                resetMenuTimer();
                if(_isHidden)
                    displayMenu();
                // The focused button gets a half-transparent orange background (alpha 125 of 255,
                // RGB 200/120/0).
                if(hasFocus)
                {
                    if(v.equals(_IBPlayPause))
                    {
                        _IBPlayPause.setBackgroundColor(Color.argb(125, 200, 120, 0));
                    }
                    else if (v.equals(_IBStepForward))
                    {
                        _IBStepForward.setBackgroundColor(Color.argb(125, 200, 120, 0));
                    }
                    else if (v.equals(_IBStepBack))
                    {
                        _IBStepBack.setBackgroundColor(Color.argb(125, 200, 120, 0));
                    }
                }
                else
                {
                    // On focus loss the background is cleared, except on LinearLayout or
                    // AFAveImageViewer views, which keep theirs.
                    if(! (v instanceof LinearLayout) && !(v instanceof AFAveImageViewer))
                        v.setBackgroundColor(0x00000000);
                }
            }
        };
        
        // Every child gets a height of 29 dp converted to pixels with the host's displayMetrics;
        // at density 2.0 that is (int)58.0 = 58 px.
        ImageView ivSep1 = new ImageView(getContext());
        ivSep1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 29, ((MainPlayerGL)getContext()).displayMetrics)));
        ivSep1.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/separateurmenu.png", 0));
        // Padding of 20 raw pixels on each side; unlike the height, it is not converted from dp.
        ivSep1.setPadding(20, 0, 20, 0);
        ImageView ivSep2 = new ImageView(getContext());
        ivSep2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 29, ((MainPlayerGL)getContext()).displayMetrics)));
        ivSep2.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/separateurmenu.png", 0));
        ivSep2.setPadding(20, 0, 20, 0);
        
        _IBStepBack = new ImageButton(getContext());
        _IBStepBack.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 29, ((MainPlayerGL)getContext()).displayMetrics)));
        _IBStepBack.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/previouszone.png", 0));
        _IBStepBack.setBackgroundColor(0x00000000);
        _IBStepBack.setOnFocusChangeListener(_onFocusChange);
        // Clicks pass true so a step restarts the auto-hide timer, while D-pad steps in onKeyDown
        // pass false.
        _IBStepBack.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                previousZone(true);
            }
        });
        // Swaps to the pressed image on ACTION_DOWN and back on ACTION_UP, using page images in
        // page mode and zone images otherwise; it always returns false so the click listener still
        // receives the click.
        _IBStepBack.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                if(!pageMode)
                {
                    if(event.getAction()==MotionEvent.ACTION_UP)
                        _IBStepBack.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/previouszone.png", 0));
                    else if (event.getAction()==MotionEvent.ACTION_DOWN)
                        _IBStepBack.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/previouszone2.png", 0));
                    else
                        return false;
                }
                else
                {
                    if(event.getAction()==MotionEvent.ACTION_UP)
                        _IBStepBack.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/previouspage.png", 0));
                    else if (event.getAction()==MotionEvent.ACTION_DOWN)
                        _IBStepBack.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/previouspage2.png", 0));
                    else
                        return false;
                }
                
                // Returning false leaves the event unconsumed, so the button's normal press and
                // click handling still runs.
                return false;
            }
        });

        _IBPlayPause = new ImageButton(getContext());
        _IBPlayPause.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 29, ((MainPlayerGL)getContext()).displayMetrics)));
        // The bar starts in the playing state, matching the pause.png image set on the next line.
        pause =  false;
        _IBPlayPause.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/pause.png", 0));
        _IBPlayPause.setBackgroundColor(0x00000000);
        _IBPlayPause.setOnFocusChangeListener(_onFocusChange);
        _IBPlayPause.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // Ignores clicks when the button or an ancestor is not shown, for example while it
                // is INVISIBLE after hidePlayButton.
                if(!v.isShown())
                    return;
                
                // Assigns the toggled value to pause and branches on it: true means playback has
                // just been paused, false means it has just resumed.
                if(pause = !pause)
                {
                    _shouldbeReading = false ;
                    _IBPlayPause.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/play.png", 0));
                    ((MainPlayerGL)getContext()).wakeUnlockScreen();
                }
                else
                {
                    ((MainPlayerGL)getContext()).wakeLockScreen();
                    // Resuming from page mode returns to scene mode: _backFromPageMode records the
                    // switch and the step buttons go back to the zone images.
                    if(pageMode)
                    {
                        _backFromPageMode = true;
                        pageMode = false;
                        _IBStepForward.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/nextzone.png", 0));
                        _IBStepBack.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/previouszone.png", 0));
                    }
                    _IBPlayPause.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/pause.png", 0));
                    
                    // Resuming from manual mode sets backToReadAuto and calls modeManuelOFF, which
                    // shows the mode popup and fades out the zoom button.
                    if(modeManuel)
                    {
                        backToReadAuto = true;
                        modeManuelOFF();
                    }
                    ((MainPlayerGL)v.getContext())._GLSurfaceView.requestRender();
                }
                // Runs for both branches: restarts the countdown, then wakes a waiting renderer or
                // asks for a frame; on resume a frame may already have been requested above.
                resetMenuTimer();
                if(rendererIsWaiting)
                    ((MainPlayerGL)getContext())._myRenderer.stopWaiting();
                else
                    ((MainPlayerGL)v.getContext())._GLSurfaceView.requestRender();
            }
        });
        // Only ACTION_DOWN is handled, showing the pressed version of the current state's image;
        // no UP branch is needed because the click handler sets the final image.
        _IBPlayPause.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                {
                    if(pause)
                        _IBPlayPause.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/play2.png", 0));
                    else
                        _IBPlayPause.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/pause2.png", 0));
                }
                // Unconsumed, so the click listener still toggles pause.
                return false;
            }
        });
        
        // Mirrors the step-back button, with nextZone on click and the next-zone or next-page
        // images on touch.
        _IBStepForward = new ImageButton(getContext());
        _IBStepForward.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 29, ((MainPlayerGL)getContext()).displayMetrics)));
        _IBStepForward.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/nextzone.png", 0));
        _IBStepForward.setBackgroundColor(0x00000000);
        _IBStepForward.setOnFocusChangeListener(_onFocusChange);
        _IBStepForward.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                nextZone(true);
            }
        });
        _IBStepForward.setOnTouchListener(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                if(!pageMode)
                {
                    if(event.getAction()==MotionEvent.ACTION_UP)
                        _IBStepForward.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/nextzone.png", 0));
                    else if (event.getAction()==MotionEvent.ACTION_DOWN)
                        _IBStepForward.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/nextzone2.png", 0));
                    else
                        return false;
                }
                else
                {
                    if(event.getAction()==MotionEvent.ACTION_UP)
                        _IBStepForward.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/nextpage.png", 0));
                    else if (event.getAction()==MotionEvent.ACTION_DOWN)
                        _IBStepForward.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/nextpage2.png", 0));
                    else
                        return false;
                }
                return false;
            }
        });
        
        // Child order sets the left-to-right layout: back, separator, play/pause, separator,
        // forward.
        addView(_IBStepBack);
        addView(ivSep1);
        addView(_IBPlayPause);
        addView(ivSep2);
        addView(_IBStepForward);
    }

    /**
     * Resets all three buttons to scene-mode images without touching pageMode, pause or any other
     * flag.
     */
    public void confirmSceneMode()
    {
        _IBStepForward.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/nextzone.png", 0));
        _IBStepBack.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/previouszone.png", 0));
        _IBPlayPause.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/pause.png", 0));
    }
    
    @SuppressLint("NewApi")
    public void displayMenu()
    {
        // The action bar is shown only when deviceHasPersistantMenuKey returns false, and only if
        // the host has one.
        if (!AFMultiOSWrapper.deviceHasPersistantMenuKey(getContext()))
        {
            ActionBar actionBar = ((MainPlayerGL)getContext()).getActionBar();
            if (actionBar != null)
            {
                actionBar.show();
            }
        }
            
        // The zoom button appears with the bar only in manual mode and only when zoomButtonNeeded
        // is set.
        if(modeManuel && zoomButtonNeeded)
        {
            ((MainPlayerGL)getContext())._zoomButton.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/loupeplus.png", 0));
            ((MainPlayerGL)getContext())._zoomButton.setVisibility(VISIBLE);
            ((MainPlayerGL)getContext())._zoomButton.startAnimation(_animFadeIn);
        }
        // Visibility must be restored before the fade-in, because the fade-out's end listener left
        // the bar GONE.
        setVisibility(VISIBLE);
        startAnimation(_animFadeIn);
        
        _isHidden = false;
        
        // The listener, if any, is told after _isHidden has been updated, so it sees a consistent
        // isControlBarHidden.
        if(_listener != null)
            _listener.onMenuVisibilityChange(true);
    }

    public menuDisplayedListener getOnMenuDisplayChangeListener() 
    {
        return _listener;
    }

    @SuppressLint("NewApi")
    public void hideMenu()
    {
        // Mirrors displayMenu: the action bar is hidden under the same persistent-menu-key test.
        if (!AFMultiOSWrapper.deviceHasPersistantMenuKey(getContext()))
        {
            ActionBar actionBar = ((MainPlayerGL)getContext()).getActionBar();
            if (actionBar != null)
            {
                actionBar.hide();
            }
        }
        // The zoom button is faded only if it exists and is not already GONE; _zoomFadeOut then
        // sets it GONE after 300 ms.
        if(((MainPlayerGL)getContext())._zoomButton != null && ((MainPlayerGL)getContext())._zoomButton.getVisibility() != GONE)
            ((MainPlayerGL)getContext())._zoomButton.startAnimation(_zoomFadeOut);
        
        // The bar itself becomes GONE only when this 50 ms animation ends.
        startAnimation(_animFadeOut);
        
        // Set at once, before the fade finishes, so a showHideMenu call during the fade calls
        // displayMenu.
        _isHidden = true;
        
        if(_listener != null)
            _listener.onMenuVisibilityChange(false);
    }
    
    /**
     * Makes the button INVISIBLE, keeping its layout space, and resets its image to play.png; the
     * pause flag is not changed.
     */
    public void hidePlayButton()
    {
        if(_IBPlayPause != null)
        {
            _IBPlayPause.setVisibility(View.INVISIBLE);
            _IBPlayPause.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/play.png", 0));
        }
    }

    /**
     * Reports the _isHidden flag, not the view's visibility.
     */
    public boolean isControlBarHidden()
    {
        return _isHidden;
    }
    /**
     * Shows the animation-mode popup and fades out the zoom button if it exists; modeManuel itself
     * is left for the caller to clear.
     */
    public void modeManuelOFF()
    {
        String[] strings = {"Mode animation", "(double tape pour changer de mode)"};
        ((MainPlayerGL)getContext())._myPopup.setStrings(strings);
        ((MainPlayerGL)getContext())._myPopup.show();
        
        if(((MainPlayerGL)getContext())._zoomButton !=null)
            ((MainPlayerGL)getContext())._zoomButton.startAnimation(_zoomFadeOut);
        
    }
    /**
     * Enters manual mode: shows the exploration popup, sets modeManuel and pause, and shows the
     * play image.
     */
    public void modeManuelON()
    {
        String[] strings = {"Mode exploration", "(double tape pour changer de mode)"};
        ((MainPlayerGL)getContext())._myPopup.setStrings(strings);
        ((MainPlayerGL)getContext())._myPopup.show();
        
        modeManuel = true;
        pause = true;
        _IBPlayPause.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/play.png", 0));
        // The zoom button is shown only when zoomButtonNeeded is set.
        if(zoomButtonNeeded)
        {
            ((MainPlayerGL)getContext())._zoomButton.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/loupeplus.png", 0));
            ((MainPlayerGL)getContext())._zoomButton.setVisibility(VISIBLE);
            ((MainPlayerGL)getContext())._zoomButton.startAnimation(_animFadeIn);
        }
    }
    
    /**
     * Precedence: if an article is shown, the step only hides it; otherwise a waiting renderer is
     * woken; otherwise a next-step request is raised.
     */
    protected void nextZone(boolean resetMenuTime)
    {
        if(((MainPlayerGL)getContext())._articleViewer!=null && ((MainPlayerGL)getContext())._articleViewer.isShown())
        {
            ((MainPlayerGL)getContext()).hideArticle();
        }
        else
        {
            if(rendererIsWaiting)
            {
                ((MainPlayerGL)getContext())._myRenderer.stopWaiting();
            }
            else
            {
                goToNextEvent = true;
                // A frame is requested only while paused.
                if(pause)
                    ((MainPlayerGL)getContext())._GLSurfaceView.requestRender();
            }
        }
        // True from button clicks, false from D-pad keys, so key steps do not reveal the bar
        // through resetMenuTimer.
        if(resetMenuTime)
            resetMenuTimer();
        
    }
    
    /**
     * Handles the D-pad: center leaves page mode or toggles the bar, left and right step, up and
     * down are consumed with no action, and any other key returns false unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // In page mode, center returns to scene mode (setting _backFromPageMode, zone images and a
        // new frame) instead of toggling the bar.
        if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            if(pageMode)
            {
                _backFromPageMode = true;
                pageMode = false;
                _IBStepForward.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/nextzone.png", 0));
                _IBStepBack.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/previouszone.png", 0));
                ((MainPlayerGL)getContext())._GLSurfaceView.requestRender();
    
            }
            else
                showHideMenu();
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
            previousZone(false);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
            nextZone(false);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            return true;
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
            return true;
        else
            return false;
        
        ((MainPlayerGL)getContext())._GLSurfaceView.requestFocus();
        // Every handled key except up and down reaches here after focus has been handed back to
        // the host's GL surface view.
        return true;
    }
    /**
     * Forces the paused state and play image; unlike the play/pause click, it does not change the
     * screen wake lock.
     */
    public void pausePlayer()
    {
        _shouldbeReading = false ;
        pause = true;
        _IBPlayPause.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/play.png", 0));
    }
    /**
     * With an article shown, computes the scene before the article's position and requests a jump
     * there; otherwise requests a step back.
     */
    void previousZone(boolean resetMenuTime)
    {
        if(((MainPlayerGL)getContext())._articleViewer!=null && ((MainPlayerGL)getContext())._articleViewer.isShown())
        {
            // getScenePage returns the scene at index 0 and the page at index 1.
            int[] pageSceneNumber = ((MainPlayerGL)getContext())._articleViewer.getScenePage();
            Log.e("", "article :  page : "+pageSceneNumber[1]  +" scene : "+ pageSceneNumber[0]);
            
            currentPageNumber = pageSceneNumber[1];
            currentSceneNumber = pageSceneNumber[0];
            // Scene 0 moves to the last scene of the previous page: from page 2 scene 0 with 4
            // scenes on page 1, the page becomes 1, the scene 4, and after the decrement below, 3.
            if (currentSceneNumber == 0)
            {
                // At page 0, scene 0 there is nothing earlier, so it returns with the article
                // still shown and no request raised.
                if(currentPageNumber==0)
                    return;
                currentPageNumber--;
                currentSceneNumber = ((MainPlayerGL)getContext())._cinematic.pageAtIndex(currentPageNumber).sceneCount();
            }
            // Ordinary case: page 1, scene 2 becomes page 1, scene 1.
            currentSceneNumber--;
            // Requests a jump to currentPageNumber and currentSceneNumber, then hides the article;
            // the timer reset here ignores resetMenuTime.
            goToBarEvent = true;
            resetMenuTimer();
            ((MainPlayerGL)getContext())._GLSurfaceView.requestRender();
            ((MainPlayerGL)getContext()).hideArticle();
        }
        else
        {
            // Stepping back always pauses playback first.
            pausePlayer();
            goToPreviousEvent = true;
            if (rendererIsWaiting)
            {
                ((MainPlayerGL)getContext())._myRenderer.stopWaiting();
            }
            ((MainPlayerGL)getContext())._GLSurfaceView.requestRender();
            if(resetMenuTime)
                resetMenuTimer();
        }
    }

    /**
     * Shows the bar if it has finished hiding, cancels any pending hide and, outside page mode,
     * schedules hideMenu 3000 ms later.
     */
    public void resetMenuTimer() 
    {
        if(getVisibility() == GONE)
            displayMenu();
        if(timer != null)
            timer.cancel();
        
        // In page mode the previous timer is still cancelled but none is scheduled, so the bar
        // stays shown.
        if(!pageMode)
        {
            timer = new Timer();
            // The TimerTask runs on the Timer's own thread, so hideMenu is posted to
            // MainPlayerGL._myHandler instead of called directly.
            timer.schedule( new TimerTask()
            {
                @Override
                public void run() 
                {
                    // If the handler is null when the timer fires, the bar is not hidden.
                    if(MainPlayerGL._myHandler!=null)
                        MainPlayerGL._myHandler.post(new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                                hideMenu();
                            }
                        });
                }
            }, 3000);
        }
    }

    /**
     * Sets the flag only, with no animation, visibility change or listener call.
     */
    public void setControlBarHidden(boolean isControlBarHidden) 
    {
        _isHidden = isControlBarHidden;
    }

    public void setOnMenuDisplayChangeListener(menuDisplayedListener listener) 
    {
        _listener = listener;
    }
    
    /**
     * Chooses by _isHidden, so during a fade-out it shows the bar again.
     */
    public void showHideMenu() 
    {
        if(_isHidden)
            displayMenu();
        else
            hideMenu();
    }
    
    /**
     * Restores the button hidden by hidePlayButton; its image stays as the click and mode code
     * last set it.
     */
    public void showPlayButton()
    {
        _IBPlayPause.setVisibility(View.VISIBLE);
    }
    /**
     * A first call enters page mode; a call while already in page mode keeps it and sets
     * _hasToAnimSceneView.
     */
    public void switchPageScene()
    {
        if (!pageMode) 
        {
            pageMode = true;
        }
        else 
        {
            _hasToAnimSceneView = true;
        }

        // Page mode pauses reading, wakes a waiting renderer, leaves manual mode, shows the bar
        // and switches to the page images with a new frame.
        if (pageMode) 
        {
            _shouldbeReading = false ;
            pause = true;
            // stopWaiting is called so a waiting renderer sees the new paused, page-mode state.
            if( rendererIsWaiting)
                ((MainPlayerGL)getContext())._myRenderer.stopWaiting();
            // modeManuel is cleared here before modeManuelOFF, since that method does not clear
            // it.
            if( modeManuel)
            {
                modeManuel = false;
                modeManuelOFF();
            }
            // The bar is made visible because page mode relies on the buttons staying on screen.
            if(_isHidden)
                displayMenu();
            _IBStepForward.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/nextpage.png", 0));
            _IBStepBack.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/previouspage.png", 0));
            _IBPlayPause.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/play.png", 0));
            ((MainPlayerGL)getContext())._GLSurfaceView.requestRender();
        }
        else
        {
            _IBStepForward.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/nextzone.png", 0));
            _IBStepBack.setImageDrawable(ResourceUtils.getDrawable(getContext(), getClass(), "com/ralvavan/playeranime/ressources/previouszone.png", 0));
        }
        // With pageMode set, this cancels any pending auto-hide and schedules none.
        resetMenuTimer();
    }
}
