/*
 * Drives guided reading by turning a detected reading motion into one of three navigators and
 * routing bar button actions to it. A detection event, stored through setLastRMDetectEvent,
 * selects the current navigator by the event's motion type. Previous, next, first, quit and zoom
 * then act on that navigator, but only when no animation is running. The manager owns two bars, a
 * detector bar and a navigation bar, and shows at most one at a time. initialize must run before
 * use; it builds the navigators before handing them the reader view.
 */
package com.ralvavan.dp.reader.guidednavigation;

import android.view.View;

import com.ralvavan.dp.reader.OnStartGuidedReadingListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.GuidedReadingEndOfAnimationListener;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.readingmotion.INavigationBarListener;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetectEvent;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetector;
import com.ralvavan.dp.reader.readingmotion.navigator.INavigator;
import com.ralvavan.dp.reader.readingmotion.navigator.SmartComicsNavigator;
import com.ralvavan.dp.reader.readingmotion.navigator.SmartNavigator;
import com.ralvavan.dp.reader.readingmotion.navigator.SmartReadingNavigator;
import com.ralvavan.dp.reader.readingmotion.navigator.SmartZoomingNavigator;
import com.ralvavan.dp.reader.reflow.ReflowController;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuidedNavigationManager extends NavigationManager {

    private static final String LOG_TAG = "GuidedNavigationManager";

    /**
     * Holds the result of the latest detection, or null when there is none. It is cleared by
     * onRMNotDetected and by stop.
     */
    private ReadingMotionDetectEvent _lastRMDetectEvent;
    /**
     * Maps a reading-motion type string to its navigator. The map is built once and reset on later
     * calls to buildNavigators.
     */
    private Map<String,INavigator> _navigators;

    /**
     * The navigator chosen by the last detection or by startSmartZooming, or null. goToReflow,
     * toFirst, onMoveToReadingMotion and the dispatch event use it without a null check, so they
     * need one to be selected.
     */
    private INavigator _currentNavigator;

    private ReflowController _reflowController;

    private ReaderView _readerView;

    protected int _bottomOffset;

    /**
     * The last motion passed to OnStartGuidedReading listeners. It is compared by reference so the
     * listeners fire only when the motion changes.
     */
    private ReadingMotion _lastReadingMotion;

    public interface IBarManager{

        public View getBar();

        public boolean isBarVisible();

        public void setBarVisibility(boolean visible);

        public void setBarListener(INavigationBarListener listener);

        public void setButtonEnabled(int id, boolean enabled);

        public void reset();
    }

    private IBarManager _detectorBarManager;
    private IBarManager _navigationBarManager;

    /**
     * This no-argument form sets nothing up, so initialize must be called before the manager is
     * used.
     */
    public GuidedNavigationManager() {}

    public GuidedNavigationManager(ReaderView readerView, IBarManager detectorBarManager, IBarManager navigationBarManager){
        this.initialize(readerView, detectorBarManager, navigationBarManager);
    }

    public GuidedNavigationManager initialize(ReaderView readerView, IBarManager detectorBarManager, IBarManager navigationBarManager){

        // On a repeat initialize, the existing navigators are reset instead of being replaced.
        buildNavigators();

        setBottomOffset(55);
        setReaderView(readerView);
        setDetectorBarListener(detectorBarManager);
        setNavigationBarListener(navigationBarManager);
        _lastRMDetectEvent=null;
        setRMNavigationMode(true);
        return this;
    }

    private void buildNavigators(){

        // The navigation-manager link is set only when the map is first created, so reset
        // navigators keep it.
        if (_navigators != null){
            for(INavigator navigator : _navigators.values())
                navigator.reset();
        }else {
            _navigators = new HashMap<String, INavigator>();

            // keyed by reading motion type: reading, smart zooming, comics
            _navigators.put("711",
                    new SmartReadingNavigator());
            _navigators.put("730",
                    new SmartZoomingNavigator());
            _navigators.put("712",
                    new SmartComicsNavigator());

            for (INavigator navigator : _navigators.values())
                navigator.setNavigationManager(this);
        }
    }

    public void onRMDetected() {

        // When the detector setting is off, the stored event is kept but the current navigator is
        // left as it was. A motion type with no entry in the map gives a null navigator.
        if(_readerView.getAveDocument().getReaderSettings().isRMDetectorActivated()) {
            ReadingMotionDetectEvent rmEvent = getLastRMDetectEvent();
            _currentNavigator = _navigators.get(rmEvent.getReadingMotion().getType());
            if (_currentNavigator != null)
                _currentNavigator.setCurrentLayoutContainer(rmEvent.getLayoutContainer());
        }
    }

    public void onRMNotDetected(){
        _lastRMDetectEvent = null;
        setDetectorBarVisibility(false);

        _currentNavigator = null;

    }

    /** ----------------- Listener ----------------- **/

    protected void setDetectorBarListener(IBarManager manager){
        // The old bar's listener is cleared first, so a replaced bar can no longer call back into
        // this manager.
        if(_detectorBarManager != null){
            _detectorBarManager.setBarListener(null);
        }

        _detectorBarManager = manager;

        if(_detectorBarManager != null){
            _detectorBarManager.setBarListener(this);
        }
    }

    protected void setNavigationBarListener(IBarManager manager){
        if(_navigationBarManager != null){
            _navigationBarManager.setBarListener(null);
        }

        _navigationBarManager = manager;

        if(_navigationBarManager != null){
            _navigationBarManager.setBarListener(this);
        }
    }

    /** ----------------- ReaderView ----------------- **/

    protected void setReaderView(ReaderView readerView){
        // Passing the same view again does nothing. Otherwise the old view is unlinked first so it
        // no longer reports to this manager.
        if (_readerView == readerView)
            return;

        if (_readerView != null){
            _readerView.setNavigationManager(null);
        }


        _readerView = readerView;

        if (_readerView != null){
            _readerView.setNavigationManager(this);

            // If setReaderView runs before buildNavigators, the map is created here so every
            // navigator still gets the view.
            if(_navigators == null)
                buildNavigators();

            for(INavigator navigator : _navigators.values())
                if(navigator != null)
                    navigator.setReaderView(_readerView);
        }

    }

    /** ----------------- ReadingMotionDetectEvent ----------------- **/

    public void setLastRMDetectEvent(ReadingMotionDetectEvent rmEvent) {
        _lastRMDetectEvent = rmEvent;

        // A null event and an event without a reading motion are both treated as no detection.
        // That hides the detector bar and drops the current navigator.
        if (_lastRMDetectEvent == null || _lastRMDetectEvent.getReadingMotion() == null){
            onRMNotDetected();
        }else{
            onRMDetected();
        }
    }

    @Override
    public ReadingMotionDetectEvent getLastRMDetectEvent() {
        return _lastRMDetectEvent;
    }


    /** ----------------- ReaderController ----------------- **/

    @Override
    public INavigator getNavigator(){
        return _currentNavigator;
    }

    public ReaderView getReaderView() {
        return _readerView;
    }

    public ReflowController getReflowController() {
        return _reflowController;
    }

    public void setReflowController(ReflowController reflowController){
        _reflowController = reflowController;
    }

    /** ----------------- ActionBars ----------------- **/


    @Override
    public void setBottomOffset(int bottomOffset){
        _bottomOffset = bottomOffset;
    }

    @Override
    public int getBottomOffset(){
        return _bottomOffset;
    }

    /** ----------------- Actions ----------------- **/

    DispatchEvent<OnStartGuidedReadingListener> _dispatchGuidedReadingEvent = new DispatchEvent<OnStartGuidedReadingListener>(OnStartGuidedReadingListener.class){

        @Override
        public void dispatch(OnStartGuidedReadingListener listener) {
            // Example: two moves within the same reading-motion object fire OnStartGuidedReading
            // once, and a move to a different object fires it again.
            ReadingMotion currentRM = _currentNavigator.getCurrentRM();
            if (currentRM != _lastReadingMotion){
                listener.OnStartGuidedReading(currentRM);
                _lastReadingMotion = currentRM;
            }
        }
    };

    @Override
    public void goToInitialRM() {
        // The navigation bar is shown only when resume() on the navigator returns true.
        if (canDetectorActionBeLaunched() && _currentNavigator != null && _currentNavigator.resume())
            setNavigationBarVisibility(true);
    }

    @Override
    public void quit(Object bar) {
        // The bar is matched by identity. Any other object is treated as the navigation bar while
        // navigation is running.
        if( (_detectorBarManager != null) && (bar == _detectorBarManager.getBar())) {
            if (canDetectorActionBeLaunched())
                stop(true);
        }else if((_navigationBarManager != null) && isRunning()) {
            if (canNavigationActionBeLaunched())
                stop(true);
        }

    }


    @Override
    public void toPrevious(Object bar) {
        if((_detectorBarManager != null) && (bar == _detectorBarManager.getBar())) {
            // A tap on the detector bar starts navigation backward as an initialization call. A
            // tap on the navigation bar steps the navigator that is already running.
            if (canDetectorActionBeLaunched())
                startGuidedNavigation(SmartNavigator.NavigationDirection.BACKWARD, true);
        }else if((_navigationBarManager != null) && isRunning()) {
            if (canNavigationActionBeLaunched()){
                _readerView.getCurrentLayoutContainer().onGuidedReadingStateChanged(true);

                // In right-to-left documents the on-screen previous button moves to the next
                // motion, so the buttons match the reading direction.
                if(!_readerView.getAveDocument().isRightToLeftMode())
                    _currentNavigator.previous();
                else
                    _currentNavigator.next();
            }
        }
    }

    @Override
    public void toNext(Object bar) {
        if((_detectorBarManager != null) && (bar == _detectorBarManager.getBar())) {
            if (canDetectorActionBeLaunched())
                startGuidedNavigation(SmartNavigator.NavigationDirection.FORWARD, true);
        }else if((_navigationBarManager != null) && isRunning()) {
            if (canNavigationActionBeLaunched()){
                _readerView.getCurrentLayoutContainer().onGuidedReadingStateChanged(true);

                // This mirrors toPrevious: in right-to-left mode next calls previous() on the
                // navigator.
                if(!_readerView.getAveDocument().isRightToLeftMode())
                    _currentNavigator.next();
                else
                    _currentNavigator.previous();
            }
        }

    }

    @Override
    public void toFirst(Object bar) {
        // From the detector bar, navigation is initialized at the detected motion's index, and
        // control falls through to goToFirst. Any bar other than the two known bars returns
        // without action.
        if( bar == _detectorBarManager.getBar()){
            if(!canDetectorActionBeLaunched())
                return;

            setNavigationBarVisibility(true);

            _currentNavigator.initializeNavigation(
                    _readerView.getCurrentLayoutContainer(),
                    null,
                    _lastRMDetectEvent.getIndexRM());

        }else if( bar != _navigationBarManager.getBar() || !canNavigationActionBeLaunched()){
            return;
        }

        _currentNavigator.goToFirst();
    }

    public boolean canDetectorActionBeLaunched(){
        // Only animations on the layout container block detector actions; navigation actions also
        // require a running navigator that is not animating.
        return !isAnimationRunningOnLayoutContainer();
    }

    public boolean canNavigationActionBeLaunched(){
        return (isRunning() &&
                !isAnimationRunning() &&
                !isAnimationRunningOnLayoutContainer());
    }

    @Override
    public void goToReflow(){

        // Reflow starts only while the navigator runs and the reflow controller has a
        // reading-motion navigator.
        if(_currentNavigator.isRunning() && _reflowController != null && _reflowController.getReadingMotionNavigator() != null)
        {
            _reflowController.performGoToReflow();
        }
    }

    @Override
    public void increaseZoom() {
        if (canNavigationActionBeLaunched()) {
            _currentNavigator.increaseZoom();
        }
    }

    @Override
    public void decreaseZoom() {
        if (canNavigationActionBeLaunched()) {
            _currentNavigator.decreaseZoom();
        }
    }

    public void startGuidedNavigation(SmartNavigator.NavigationDirection direction, boolean isInitializationCall) {
        ReadingMotionDetectEvent readingMotionDetectEvent = getLastRMDetectEvent();

        if(readingMotionDetectEvent != null && _currentNavigator != null){
            if(isInitializationCall){
                // On an initialization call, the container's current scale is stored as the
                // navigator's reference before start. Later steps skip this so the reference is
                // kept.
                _currentNavigator.initializeScaleReference(_readerView.getCurrentLayoutContainer().getScale());
            }
            _readerView.getCurrentLayoutContainer().onGuidedReadingStateChanged(true);

            _currentNavigator.start(readingMotionDetectEvent.getLayoutContainer(),
                    readingMotionDetectEvent,
                    direction,
                    readingMotionDetectEvent.getReadingMotion().getType());
        }
    }

    public void startSmartZooming(LayoutContainer layoutContainer, Constants.Point zoomCenter) {
        // This selects the "730" navigator whatever was detected, and it uses the container's
        // maximum zoom as the scale reference.
        _currentNavigator = _navigators.get("730");
        if (_currentNavigator != null) {
            _currentNavigator.initializeScaleReference(_readerView.getCurrentLayoutContainer().getZoomMax());
            _currentNavigator.start(layoutContainer, zoomCenter);
        }
    }

    @Override
    public void start(String readingMotionType, Object... parameters) {

        // An empty type or any count other than two arguments returns at once. "730" expects a
        // LayoutContainer and a Point; "711" and "712" expect a direction and a Boolean, and a
        // wrong type throws ClassCastException. Other types are ignored.
        if(readingMotionType.equalsIgnoreCase("") || parameters.length != 2)
            return;

        if(readingMotionType.equalsIgnoreCase("730")) {
            startSmartZooming((LayoutContainer)(parameters[0]), (Constants.Point)(parameters[1]));

        }else if(readingMotionType.equalsIgnoreCase("711")){
            startGuidedNavigation((SmartNavigator.NavigationDirection)(parameters[0]), (Boolean)(parameters[1]));

        } else if(readingMotionType.equalsIgnoreCase("712")){
            startGuidedNavigation((SmartNavigator.NavigationDirection)(parameters[0]), (Boolean)(parameters[1]));
        }

    }

    public void updateNavigationButtons() {

        // With no navigator, every navigation button is disabled rather than left in its old
        // state.
        if(_currentNavigator == null || _navigationBarManager == null){
            disableNavigationButtons();
            return;
        }

        boolean rightToLeft  = _readerView.getAveDocument().isRightToLeftMode();

        // button ids: 20 reflow, 3 previous, 4 next, 10 zoom out, 11 zoom in
        _navigationBarManager.setButtonEnabled(20, _reflowController != null && _reflowController.isAvailableReflow());
        // The ids swap in right-to-left mode. Example: when rightToLeft is true, button 4 is
        // enabled from isAvailablePrevious and button 3 from isAvailableNext.
        _navigationBarManager.setButtonEnabled(rightToLeft ? 4 : 3, _currentNavigator.isAvailablePrevious());
        _navigationBarManager.setButtonEnabled(rightToLeft ? 3 : 4, _currentNavigator.isAvailableNext());
        _navigationBarManager.setButtonEnabled(10, _currentNavigator.isAvailableDecreaseZoom());
        _navigationBarManager.setButtonEnabled(11, _currentNavigator.isAvailableIncreaseZoom());
    }

    private void disableNavigationButtons(){
        if (_navigationBarManager != null){
            _navigationBarManager.setButtonEnabled(20, false);
            _navigationBarManager.setButtonEnabled(3, false);
            _navigationBarManager.setButtonEnabled(4, false);
            _navigationBarManager.setButtonEnabled(10, false);
            _navigationBarManager.setButtonEnabled(11, false);
        }
    }


    @Override
    public boolean isDetectorBarVisibility(){
        return _detectorBarManager != null && _detectorBarManager.isBarVisible();
    }

    @Override
    public boolean isNavigationBarVisibility(){
        return _navigationBarManager != null && _navigationBarManager.isBarVisible();
    }

    @Override
    public void setDetectorBarVisibility(boolean detectorBarVisibility) {
        // Showing the detector bar hides the navigation bar first. Hiding it leaves the navigation
        // bar unchanged.
        if (detectorBarVisibility && _navigationBarManager != null && _navigationBarManager.isBarVisible()){
            _navigationBarManager.setBarVisibility(false);
        }

        if(_detectorBarManager != null){
            _detectorBarManager.setBarVisibility(detectorBarVisibility);
        }
    }

    @Override
    public void setNavigationBarVisibility(boolean navigationBarVisibility) {
        // This is the same mutual exclusion from the navigation bar's side.
        if (navigationBarVisibility && _detectorBarManager != null && _detectorBarManager.isBarVisible()){
            _detectorBarManager.setBarVisibility(false);
        }

        if(_navigationBarManager != null){
            _navigationBarManager.setBarVisibility(navigationBarVisibility);
        }
    }

    /** ----------------- NavigationManager ----------------- **/

    @Override
    public void onPause() {
        if (_currentNavigator != null){
            _currentNavigator.onPause();
        }
    }

    @Override
    public void onResume() {
        if (_currentNavigator != null){
            _currentNavigator.onResume();
        }
    }

    @Override
    public boolean isAnimationRunning(){
        return _currentNavigator != null && _currentNavigator.isAnimationRunning();
    }

    public boolean isAnimationRunningOnLayoutContainer(){
        // This needs a reader view to be set and fails with a NullPointerException otherwise.
        LayoutContainer layoutContainer = _readerView.getCurrentLayoutContainer();
        return (layoutContainer != null && layoutContainer.getAnimationsManager().isRunning());
    }

    @Override
    public boolean isAvailableReadingMotion(LayoutContainer layoutContainer, Constants.Rect rectScene, Constants.Point tapPoint, Constants.Size screenSize) {

    	// Besides answering the question, this stores the event and so changes the current
    	// navigator and can hide the detector bar.
    	ReadingMotionDetectEvent readingMotionDetectEvent = ReadingMotionDetector.detectReadingMotion(layoutContainer, rectScene, tapPoint, screenSize);
    	setLastRMDetectEvent(readingMotionDetectEvent);

        return getLastRMDetectEvent() != null;
    }

    @Override
    public ReadingMotionDetectEvent detectReadingMotion(LayoutContainer layoutContainer, Constants.Rect rectScene, Constants.Rect layerSize, Constants.Size screenSize) {
        // As in isAvailableReadingMotion, the detection is stored and can change the current
        // navigator as well.
        ReadingMotionDetectEvent readingMotionDetectEvent = ReadingMotionDetector.detectReadingMotion(layoutContainer, rectScene, layerSize, screenSize);
        setLastRMDetectEvent(readingMotionDetectEvent);

        return getLastRMDetectEvent();
    }

    @Override
    public ReadingMotion getDetectedReadingMotion() {
        ReadingMotionDetectEvent rmDetectEvent =  getLastRMDetectEvent();

        return rmDetectEvent != null ? rmDetectEvent.getReadingMotion() : null;
    }

    @Override
    public boolean isRunning() {
        return _currentNavigator != null && _currentNavigator.isRunning();
    }

    @Override
    public void stop(boolean animation) {
        // Stops without an end-of-animation listener.
        stop(animation, null);
    }

    @Override
    public void stop(boolean animation, final GuidedReadingEndOfAnimationListener listener) {

        // The layout container is notified first, then the navigator stops, then the bottom offset
        // is removed and both bars are hidden and reset.
        if (_readerView != null && _readerView.getCurrentLayoutContainer() != null)
            _readerView.getCurrentLayoutContainer().onGuidedReadingStateChanged(true);

        if (_currentNavigator != null){
            _currentNavigator.stop(animation, listener);

            // With an animation, the navigator is kept so it can finish and still answer
            // isRunning. Without one, it is dropped at once.
            if (!animation)
                _currentNavigator = null;
        }
        if (_readerView != null)
            _readerView.removeBottomOffset();

        //Hide action bar
        if (_navigationBarManager != null){
            setNavigationBarVisibility(false);
            _navigationBarManager.reset();
        }

        if (_detectorBarManager != null){
            setDetectorBarVisibility(false);
            _detectorBarManager.reset();
        }

        // The detection is cleared last, so the next action needs a new detection.
        _lastRMDetectEvent = null;
    }

    @Override
    public void pause() {

        // The container is notified even when no navigator is selected, which requires a reader
        // view with a current container.
        _readerView.getCurrentLayoutContainer().onGuidedReadingStateChanged(true);

        if(_currentNavigator != null) {
            _currentNavigator.pause();
        }
    }

    @Override
    public boolean resume() {
        // This returns false when no navigator is selected.
        boolean result = false;
        if(_currentNavigator != null)
        {
            result = _currentNavigator.resume();
        }

        return result;
    }

    @Override
    public void onMoveToReadingMotion() {
        // Listeners are notified and buttons refreshed before the bar is shown, so the bar appears
        // with correct button states.
        DispatchListenersManager.getInstance().perform(_dispatchGuidedReadingEvent);
        updateNavigationButtons();

        ReadingMotion lastRM = _currentNavigator.getCurrentRM();
        // The navigation bar is shown only for "711" and "712" motions and only in reading-motion
        // navigation mode; "730" zooming leaves it hidden.
        if (lastRM != null &&
                (lastRM.getType().equals("711") ||
                        lastRM.getType().equals("712"))
                && isRMNavigationMode()){
            setNavigationBarVisibility(true);
        }
    }

    @Override
    public void goToScene(Constants.Rect sceneRect) {
        // Without a current navigator the request is ignored.
        if(_currentNavigator != null){
            _currentNavigator.animateGoToScene(sceneRect);
        }

    }

    @Override
    public void goToScene(String readingMotionId, List<ReadingMotion> readingMotions) {
        if(_currentNavigator != null){
            _currentNavigator.animateGoToScene(readingMotionId, readingMotions);
        }
    }
}
