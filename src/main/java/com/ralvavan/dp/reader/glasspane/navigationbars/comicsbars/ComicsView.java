/*
 * A full-screen comics overlay whose left and right tap areas call the listener's toPrevious and
 * toNext. Visibility is controlled through the view's alpha, either at once with displayButtons or
 * with 250 ms alpha animations. Their end callback sets the final alpha, because an AlphaAnimation
 * alone does not change the view's alpha property. initialize builds those animations and sets the
 * starting alpha, so it must be called before fadeIn or fadeOut.
 */
package com.ralvavan.dp.reader.glasspane.navigationbars.comicsbars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.readingmotion.INavigationBarListener;

public class ComicsView extends RelativeLayout implements Animation.AnimationListener
{
    private static final String LOG_TAG = "FangaView";
    /**
     * Used as the duration of both the fade-in and the fade-out animation.
     */
    public static final int FADE_OUT_TIME_MS = 250;

    private INavigationBarListener _listener;
    private Animation _fadeIn;
    private Animation _fadeOut;

    /**
     * True if next page is by right to left.
     */
    private boolean _isRTL;

    protected ImageView _nextButton;
    protected ImageView _previousButton;

    /**
     * Both start true and are changed only through setEnabledNext and setEnabledPrevious.
     */
    private boolean _enabledNext = true;
    private boolean _enabledPrevious = true;

    public ComicsView(Context context)
    {
        super(context);
    }

    public ComicsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ComicsView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public ComicsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * With no listener set, taps are dropped without effect.
     */
    private void next()
    {
        if(_listener != null)
            _listener.toNext(this);
    }

    private void previous()
    {
        if(_listener != null)
            _listener.toPrevious(this);
    }

    public void displayButtons(boolean visible)
    {
        // Only alpha changes; a view at alpha 0 still receives clicks, so the tap areas stay
        // active.
        setAlpha(visible ? 1.0f : 0.0f);
    }

    public void fadeIn()
    {
        // Skips the animation when already fully opaque; clearAnimation cancels a fade that is
        // still running before the new one starts.
        if(getAlpha() != 1.0f)
        {
            clearAnimation();
            startAnimation(_fadeIn);
        }
    }

    public void fadeOut()
    {
        // Skips when already transparent; the alpha property becomes 0 only once onAnimationEnd
        // runs.
        if(getAlpha() != 0.0f)
        {
            clearAnimation();
            startAnimation(_fadeOut);
        }
    }

    public void initialize(Context context,
                           boolean isRTL,
                           boolean displayPrevious)
    {
        _isRTL = isRTL;

        // Both animations share this view as their listener, which onAnimationEnd uses to tell
        // them apart.
        _fadeIn = new AlphaAnimation(0, 1);
        _fadeIn.setDuration(FADE_OUT_TIME_MS);
        _fadeIn.setInterpolator(new AccelerateInterpolator());
        _fadeIn.setAnimationListener(this);

        _fadeOut= new AlphaAnimation(1, 0);
        _fadeOut.setDuration(FADE_OUT_TIME_MS);
        _fadeOut.setInterpolator(new AccelerateInterpolator());
        _fadeOut.setAnimationListener(this);

        // displayPrevious only chooses the starting alpha: true gives 1, false gives 0.
        if(displayPrevious)
        {
            setAlpha(1.0f);
        }
        else
        {
            setAlpha(0.0f);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Compares by identity with the two stored animations; an unrelated animation leaves alpha
        // unchanged.
        if(animation == _fadeIn)
            setAlpha(1.0f);
        else if(animation == _fadeOut)
            setAlpha(0.0f);
        else
        {
            //Do Nothing
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
        //Do Nothing
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        //Do Nothing
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // The inflated layout must contain FrameLayouts with ids left_layout and right_layout, or
        // the cast or the listener call fails. Left always means previous and right next, whatever
        // _isRTL holds.
        FrameLayout previousLayout = (FrameLayout) findViewById(R.id.left_layout);
        previousLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                previous();
            }
        });

        FrameLayout nextLayout = (FrameLayout) findViewById(R.id.right_layout);
        nextLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                next();
            }
        });
    }

    public void setEnabledNext(boolean enable)
    {
        _enabledNext = enable;
    }

    public void setEnabledPrevious(boolean enable)
    {
        _enabledPrevious = enable;
    }

    public void setNavigationListener(INavigationBarListener listener)
    {
        // Replaces any earlier listener; null turns taps into no-ops.
        _listener = listener;
    }

}
