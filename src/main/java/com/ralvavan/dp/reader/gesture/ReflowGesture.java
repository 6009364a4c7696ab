/*
 * Keeps the reflow user interface (title bar, reflow popup, popup spinner and browser bar) in step
 * with touch gestures reported by the reader's event wells. Begin and end callbacks from the
 * catching layout container drive most updates. They read reflow state and the article title from
 * the reflow controller, and reading-motion state from the guided navigation manager. The global
 * gesture callback records when a scale gesture has been handled, and that flag suppresses
 * long-press and single-tap reactions until the next touch-up clears it. Each handler catches any
 * exception and only prints its stack trace, so a failure leaves the UI as it stood at that point.
 */
package com.ralvavan.dp.reader.gesture;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.SimpleOnCatchEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.readingmotion.INavigationManager;
import com.ralvavan.dp.reader.reflow.ReflowController;
import com.ralvavan.dp.reader.reflow.ReflowManager;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWell;
import com.ralvavan.utils.DisplayStateType;

public class ReflowGesture extends SimpleOnCatchEventWellListener implements EventWellLayout.GlobalGestureListener
{

    protected ReaderActivity _readerActivity;
    protected ReflowManager _reflowManager;
    protected ReflowController _reflowController;
    protected INavigationManager _guidedNavigationManager;

    /**
     * Cached title last taken from the reflow controller; it starts empty so the comparison in
     * onCatchEndGesture works before any title has been read.
     */
    protected String _articleTitle = "";
    /**
     * Set when a Scale gesture is handled and cleared only on TouchUp, so it spans the rest of
     * that touch sequence.
     */
    protected boolean _isScaleGesture = false;

    public ReflowGesture(ReaderActivity readerActivity, ReflowManager reflowManager, ReflowController reflowController, INavigationManager guidedGuidedNavigationManager)
    {
        _reflowManager = reflowManager;
        _reflowController = reflowController;
        _readerActivity = readerActivity;
        _guidedNavigationManager = guidedGuidedNavigationManager;
    }

    public String getArticleTitle()
    {
        return _articleTitle;
    }

    @Override
    public void onCatchBeginGesture(LayoutContainer container, ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point point) {
        try{
            // Double tap hides the browser bar. During guided navigation, a detected reading
            // motion of either of two type codes turns the title bar off. Outside guided
            // navigation, when the tapped point lies in a reading motion and reflow is detected,
            // the title bar is filled with the current article title and shown. The reflow popup
            // is removed in every double-tap case.
            if (gestureType.equals(ITouchEventWell.GestureType.DoubleTap)) {
                if(_readerActivity.isBrowserBarShowed()){
                    _reflowManager.hideBrowserBar(DisplayStateType.ADDING);
                }
                if(_guidedNavigationManager.isRunning()){
                    ReadingMotion detectedReadingMotion = _guidedNavigationManager.getDetectedReadingMotion();
                    if(detectedReadingMotion!=null) {
                        if (detectedReadingMotion.getType().equals("711")) {
                            _reflowManager.enableTitleBar(false);
                        } else if (detectedReadingMotion.getType().equals("712")) {
                            _reflowManager.enableTitleBar(false);
                        }
                    }
                }else {
                    if (container.isAvailableReadingMotion(point)) {
                        if (_reflowController.isReflowDetected()) {
                            _articleTitle = _reflowController.getArticleTitle();
                            _reflowManager.setTitleBarText(_articleTitle);
                            _reflowManager.setPopupTitle(_articleTitle);
                            _reflowManager.enableTitleBar(true);
                        }
                    }

                }
                _reflowManager.removeReflowPopup();
            }
            else if(gestureType.equals(ITouchEventWell.GestureType.LongPress)) {
                if (container.isAvailableReadingMotion(point)) {
                    if (_reflowController.isReflowDetected()) {
                        _articleTitle = _reflowController.getArticleTitle();
                        // While a scale gesture is still open, a long press only refreshes the
                        // cached title and leaves the title bar and spinner untouched.
                        if (!_isScaleGesture) {
                            _reflowManager.enableTitleBar(false);
                            _reflowManager.setPopupTitle(_articleTitle);
                            _reflowManager.enablePopupSpinner(true);
                        }
                    }
                }
            }
            else if (gestureType.equals(ITouchEventWell.GestureType.TouchUp)) {
                // Touch-up ends the sequence: the scale flag resets so the next long press or tap
                // reacts again, and any spinner started by a long press stops.
                _isScaleGesture = false;
                _reflowManager.enablePopupSpinner(false);
            }
            else if (gestureType.equals(ITouchEventWell.GestureType.Scale) || gestureType.equals(ITouchEventWell.GestureType.ScrollHorizontal) || gestureType.equals(ITouchEventWell.GestureType.ScrollVertical)) {
                _reflowManager.enablePopupSpinner(false);
                if(_readerActivity.isBrowserBarShowed()){
                    _reflowManager.hideBrowserBar(DisplayStateType.ADDING);
                }
                _reflowManager.removeReflowPopup();
            }
            // A separate if rather than part of the chain above; since gesture types differ, it
            // runs only for a confirmed single tap.
            if (gestureType.equals(ITouchEventWell.GestureType.SingleTapUpConfirmed)) {
                // Taps are ignored entirely during navigation or other animations, or while a
                // scale gesture has not yet been closed by a touch-up, leaving the title bar and
                // popup as they were.
                if (container.getNavigationManager().isAnimationRunning() || container.getAnimationsManager().isRunning()){
                    return;
                }
                if (_isScaleGesture) {
                    return;
                }
                _reflowManager.enableTitleBar(false);
                // With reflow detected the method returns early, so the popup stays and now shows
                // the fresh title; otherwise the popup is removed.
                if (_reflowController.isReflowDetected()) {
                    _articleTitle = _reflowController.getArticleTitle();
                    _readerActivity.setArticleTitle(_articleTitle);
                    _reflowManager.setPopupTitle(_articleTitle);
                    return;
                }
                _reflowManager.removeReflowPopup();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCatchEndGesture(LayoutContainer container, ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        try{
            // Nothing changes once the container reports its end gesture as reached. Otherwise the
            // end of a scale or scroll clears the spinner, browser bar and popup, then
            // re-evaluates the title bar.
            if(!container.isEndGestureReached()) {
                if (gestureType.equals(ITouchEventWell.GestureType.Scale) || gestureType.equals(ITouchEventWell.GestureType.ScrollHorizontal) || gestureType.equals(ITouchEventWell.GestureType.ScrollVertical)) {
                    _reflowManager.enablePopupSpinner(false);
                    if(_readerActivity.isBrowserBarShowed()){
                        _reflowManager.hideBrowserBar(DisplayStateType.ADDING);
                    }
                    _reflowManager.removeReflowPopup();
                    // The title bar is shown only when all of these hold: the last detection event
                    // carries a reading motion, the page is not at original size, reflow mode is
                    // on and reflow HTML is available. That motion then becomes the controller's
                    // current one.
                    if (_guidedNavigationManager.getLastRMDetectEvent() != null &&
                            _guidedNavigationManager.getLastRMDetectEvent().getReadingMotion() != null &&
                            !_readerActivity.isOriginalSize()) {

                        ReadingMotion readingMotion = _guidedNavigationManager.getLastRMDetectEvent().getReadingMotion();
                        if (_reflowController.isReflowMode() && _reflowController.isAvailableReaderReflowHtml() && !_readerActivity.isOriginalSize() && readingMotion != null) {
                            _reflowManager.enableTitleBar(true);
                            _reflowController.setCurrentReadingMotion(readingMotion);
                            String title = _reflowController.getArticleTitle();
                            // Title views are rewritten only when the title changed, for example
                            // when a scroll moves from one article to the next.
                            if (!_articleTitle.equals(title)) {
                                _articleTitle = title;
                                _readerActivity.setArticleTitle(_articleTitle);
                                _reflowManager.setTitleBarText(_articleTitle);
                                _reflowManager.setPopupTitle(_articleTitle);
                            }
                        }
                    } else {
                        // No detection event, no reading motion in it, or the page is at original
                        // size: the title bar is turned off.
                        _reflowManager.enableTitleBar(false);
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onGestureEnded(ITouchEventWell touchEventWell, ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection direction) {

    }

    @Override
    public void onGestureHandled(ITouchEventWell touchEventWell, ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection direction, Constants.Point point) {
        try {
            // A horizontal scroll on a pager well removes the reflow popup whether or not the
            // glasspane is enabled; the browser bar is hidden only when it is not enabled.
            if (!_readerActivity.isGlasspaneEnabled()
                    && touchEventWell instanceof PagerLayoutEventWell
                    && gestureType == ITouchEventWell.GestureType.ScrollHorizontal) {
                _reflowManager.removeReflowPopup();
                if (_readerActivity.isBrowserBarShowed()) {
                    _reflowManager.hideBrowserBar(DisplayStateType.ADDING);
                }
            } else if (_readerActivity.isGlasspaneEnabled() && touchEventWell instanceof PagerLayoutEventWell && gestureType == ITouchEventWell.GestureType.ScrollHorizontal) {
                _reflowManager.removeReflowPopup();
            }
            // Marks a scale gesture so onCatchBeginGesture skips long-press and single-tap
            // handling until TouchUp.
            if (gestureType == ITouchEventWell.GestureType.Scale) {
                _isScaleGesture = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
