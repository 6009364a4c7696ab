package com.ralvavan.dp.reader.layoutelements.animatedimage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.GenActionDataParser;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;
import com.ralvavan.utils.widgets.AnimatedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LEAnimatedImage extends LayoutElementMedia<LEAnimatedImageDescription> implements AnimatedImageView.AnimationLoopListener
    {

    private LEAnimatedImageEventWellListener _eventListener;

    /**
     * View responsible of animation/time lapse
     */
    private AnimatedImageView _animatedImageView;

    private boolean _isResolutionInitialized = false;

    private View _starter;

    /**
     * LAYOUT ELEMENT CONSTRUCTOR
     *
     * @param context The application context
     */
    public LEAnimatedImage(Context context)
        {
        super(context);

        _eventListener = new LEAnimatedImageEventWellListener(this);

        // Create Image view
        _animatedImageView = new AnimatedImageView(context);
        _animatedImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _animatedImageView.setLoopListener(this);
        addView(_animatedImageView);
        }
    
    /**
     * @{inheritDoc}
     */
    @Override
    public void executeGenAction(View view, AveGenAction genericAction)
        {
        // Keeps the view that triggered a start, so onAnimationLoopFinished can address its
        // end-of-loop notification to it.
        if(genericAction.getActionName().equals("start") ||
                genericAction.getActionName().equals("812"))
            {
            _starter = view;
            }

        executeGenAction(genericAction);
        }

    /**
     * @{inheritDoc}
     */
    @Override
    public void executeGenAction(final AveGenAction genericAction)
    {
        // Recognized actions are posted to _handler and run later. Any other action goes to super
        // synchronously.
        Handler handler = null;
        Runnable runnable = null;
        if (genericAction.getActionName().equals("start") ||
                genericAction.getActionName().equals("812"))
        {
            // Start media: we need to execute a generic parser before executing the action
            runnable = new Runnable()
            {
                @Override
                public void run() {
                    GenActionDataParser parser = new GenActionDataParser(genericAction);
                    parser.setIGenActionExecutor(LEAnimatedImage.this);
                    parser.execute();
                }
            };
            handler = _handler;
        }
        else if (genericAction.getActionName().equals("stop"))
        {
            // Stop media: we need to stop media
            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    resetMedia();
                }
            };
            handler = _handler;
        }
        else if (genericAction.getActionName().equals("resetSelection"))
        {
            // resetSelection media: we need to stop media and go to first image
            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    resetMedia();
                    goToMedia(0);
                }
            };
            handler = _handler;
        }
        else
        {
            super.executeGenAction(genericAction);
        }

        if(handler != null && runnable != null)
        {
            handler.post(runnable);
        }
    }

    @Override
    public void executeGenericParserResult(AveGenAction genericAction, List<Map<String, String>> actionData)
    {
        if (genericAction.getActionName().equals("start") ||
                genericAction.getActionName().equals("812"))
        {
            if (actionData != null && actionData.size() > 0)
            {
                // Only the first parameter map is read.
                final Map<String, String> data = actionData.get(0);

                if (data != null && data.size() > 0 )
                {
                    // Seconds become milliseconds, so "1.5" gives 1500 ms. A non-numeric value
                    // throws NumberFormatException.
                    if (data.get("duration") != null)
                    {
                        // Convert seconds to milliseconds
                        _animatedImageView.changeDuration((long)(Float.parseFloat(data.get("duration")) * 1000));
                    }

                    if (data.get("loop") != null)
                    {
                        _animatedImageView.setLoop(Constants.parseBoolean(data.get("loop")));
                    }
                }
            }
            // start the animation
            startMediaAtBegining();
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public LayoutElementEventWellListener<?> getEventWellListener()
        {
        return _eventListener;
        }

    /**
     * Method called on preload. It sets the file list and initializes the animated view.
     * Warning: the method {@link AnimatedImageView#initializeComponent()} must be called after {@link AnimatedImageView#setFilePaths(java.util.ArrayList)}
     */
    @SuppressLint("NewApi")
    @Override
    public void onPreload()
        {
        // Any exception here is printed and swallowed. The view may then be left without files or
        // initialization.
        try
            {
            // put the directory list if it's a file source
            if (_layoutElementDescription.getFileSource() != null)
                {
                String directoryPath = _layoutElementDescription.getFileSource().getAbsoluteFilePath();
                File directory = new File(directoryPath);
                // Names sort as plain strings, so "img10" comes before "img2". Frames stay in
                // order only if numbers are zero-padded, as in "img02".
                String[] files = directory.list();
                // Sort the file names because the listing order is not guaranteed
                Arrays.sort(files);
                for (int i = 0; i < files.length; i++)
                    files[i] = new File(directory, files[i]).getAbsolutePath();
                _animatedImageView.setFilePaths(new ArrayList<String>(Arrays.asList(files)));
                }
            else
                {
                if (_layoutElementDescription.getFileSources() != null && !_layoutElementDescription.getFileSources().isEmpty())
                    {
                    _animatedImageView.setFilePaths(_layoutElementDescription.getFilePaths());
                    }
                }

            _animatedImageView.setScrollStepSize(_layoutElementDescription.getScrollStepSize());
            _animatedImageView.setDirection(_layoutElementDescription.getDirection(), _layoutElementDescription.getIndicatorStyle());
            _animatedImageView.setAnimationFrameRate(_layoutElementDescription.getAnimationFrameRate());
            _animatedImageView.setLoop(_layoutElementDescription.isLoop());

            _animatedImageView.initializeComponent();

            _animatedImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }

        }

    @Override
    public void onLoad()
        {
        }

    /**
     * Start animation
     */
    @Override
    public void onStart()
        {
        // Autoplay starts only while the element is visible.
        if (_layoutElementDescription.isAutoPlay() && getVisibility() == VISIBLE)
            {
            _animatedImageView.start();
            }
        }

    /**
     * Stop animation
     */
    @Override
    public void onPause()
        {
        _animatedImageView.stop();
        }

    /**
     * Stop animation and go back to the first frame if not persistent
     */
    @Override
    public void onUnload()
        {
        _animatedImageView.stop();
        // Non-persistent elements rewind to the first frame so they start over next time.
        if (!_layoutElementDescription.isPersistent())
            _animatedImageView.selectFrame(0);
        }

    @Override
    public void onDestroy()
        {
        _animatedImageView.freeMemory();
        }

    /**
     * Force start animation on visibility = VISIBLE
     */
    @Override
    public void setVisibility(int newVisibility)
        {
        super.setVisibility(newVisibility);
        // Every visibility change re-evaluates playback. Hidden or non-autoplay elements are
        // paused.
        if (_layoutElementDescription.isAutoPlay() && getVisibility() == VISIBLE)
            {
            onStart();
            }
        else
            {
            onPause();
            }
        }

    /**
     * Stopping first means a call during playback restarts from frame 0 instead of continuing.
     */
    public void startMediaAtBegining()
        {
        // If the media is already started then stop it
        _animatedImageView.stop();

        _animatedImageView.selectFrame(0);
        _animatedImageView.start();
        performStarted();
        }

    @Override
    public void startMedia()
        {
        // If the media is already started then stop it
        _animatedImageView.stop();

        _animatedImageView.start();
        performStarted();
        }

    /**
     * Start the media; the position is ignored.
     *
     * @param position position to start at (unused).
     */
    public void startMedia(int position)
        {
        // If the media is already started then stop it
        _animatedImageView.stop();
        
        _animatedImageView.start();
        performStarted();
        }

    /**
     * With autoplay on, no single loop is started, but performStarted still fires.
     */
    public void startALoop() {
        if(!_layoutElementDescription.isAutoPlay()) {
            _animatedImageView.startOneLoop();
        }
        performStarted();
    }

    /**
     * Put the media in pause
     */
    @Override
    public void pauseMedia()
        {
        _animatedImageView.stop();
        performPaused();
        }

    @Override
    public void toggleMedia()
        {
        _animatedImageView.togglePlayPause();
        }

    @Override
    public float getProgress()
        {
        // +1 because of if there is one picture, frame index will be 0/0 and if we do that +1
        // we will have 1/1 and it's 100%
        // The goal is to have 60/60 => 100% and 30/60 => 50%
        return (float) (_animatedImageView.getCurrentFrame() + 1) / (_animatedImageView.getFrameCount() + 1);
        }

    /**
     * Select a specific frame
     *
     * @param selection the new position
     */
    @Override
    public void goToMedia(int selection)
        {
            _animatedImageView.selectFrame(selection);
        }

    @Override
    public void goToMedia(AveActionMediaGoTo actionMediaGoTo)
        {
        // Always rewinds to frame 0 before it plays or pauses.
        goToMedia(0);
        if (actionMediaGoTo.isPlaying())
            {
            setAllowedStart(true);
            startMedia();
            }
        else
            {
            setAllowedStart(false);
            pauseMedia();
            }
        }

    /**
     * Reset the media
     */
    @Override
    public void resetMedia()
        {
        _animatedImageView.stop();
        // With autoplay, playback restarts from the current frame without rewinding.
        // resetSelection rewinds afterwards with goToMedia(0).
        if (_layoutElementDescription.isAutoPlay())
            _animatedImageView.start();
        performStopped();
        }

    /**
     * @{inheritDoc}
     *
     * @param e The motion event that specifies the final location.
     * @return true if the event is consumed, else false
     */
    public boolean onDown(MotionEvent e)
        {
        return _animatedImageView.onDown(e);
        }

    /**
     * @{inheritDoc}
     *
     * @param e1          The first down motion event that started the fling.
     * @param e2          The move motion event that triggered the current onFling.
     * @param velocityX   The velocity of this fling measured in pixels per second along the x axis.
     * @param velocityY   The velocity of this fling measured in pixels per second along the y axis.
     * @return true if the event is consumed, else false
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY)
        {
        return _animatedImageView.onFling(e1, e2, velocityX, velocityY);
        }

    /**
     * @{inheritDoc}
     *
     * @param e The motion event that specifies the final location.
     */
    public void onLongPress(MotionEvent e)
        {
        }

    /**
     * @{inheritDoc}
     *
     * @param e1          The first down motion event that started the scroll.
     * @param e2          The move motion event that triggered the current onScroll.
     * @param distanceX   The distance along the X axis that has been scrolled since the last call to onScroll. 
     *                    This is NOT the distance between e1 and e2.
     * @param distanceY   The distance along the Y axis that has been scrolled since the last call to onScroll. 
     *                    This is NOT the distance between e1 and e2.
     * @return true if the event is consumed, else false
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY)
        {
        return _animatedImageView.onScroll(e1, e2, distanceX, distanceY);
        }

    /**
     * @{inheritDoc}
     *
     * @param e The motion event that occurred.
     */
    public void onShowPress(MotionEvent e)
        {
        }

    /**
     * @{inheritDoc}
     * 
     * @param e The motion event that occurred.
     * @return true if the event is consumed, else false
     */
    public boolean onSingleTapUp(MotionEvent e)
        {
        return false;
        }

    /**
     * @{inheritDoc}
     *
     * @param w     Current width of this view.
     * @param h     Current height of this view.
     * @param oldw  Old width of this view.
     * @param oldh  Old height of this view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
        {
        super.onSizeChanged(w, h, oldw, oldh);
        // set the resolution of the final bitmap
        if (_animatedImageView != null && !_isResolutionInitialized)
            {
            _animatedImageView.setBitmapResolution(new Point(w, h));
            _isResolutionInitialized = true;
            }
        }

    /**
     * @{inheritdoc}
     */
    @Override
    protected void onRestoreLEState()
        {
        super.onRestoreLEState();
        if (!_layoutElementDescription.isPersistent())
            _animatedImageView.selectFrame(0);
        }

    @Override
    public void onAnimationLoopFinished()
    {
        if (_starter != null && _starter instanceof LayoutElement)
        {
            LayoutElement layoutElement = (LayoutElement) _starter;
            // Perform notifyEndOfLoop action
            AveGenAction notifyEndOfLoop = new AveGenAction("notifyEndOfLoop");
            // Uses the starter's id as content id, so the notification refers to the element that
            // started playback.
            notifyEndOfLoop.setContentId(layoutElement.getLayoutElementDescription().getID());
            notifyEndOfLoop.setActionXml("<notifyEndOfLoop />");
            performOnAveAction(notifyEndOfLoop);
        }
    }

    public boolean isAtFirstImage () {
        return _animatedImageView.isAtFirstImage();
    }

    public boolean isAtLastImage () {
        return _animatedImageView.isAtLastImage();
    }
}
