/*
 * Runs a slice game inside a layout element: a PartialImageView shows a random preview image until
 * a "start" generic action builds the game view, and the two views are swapped with scale
 * animations. Generic actions are posted to the handler, parsed by GenActionDataParser and routed
 * back to executeGenericParserResult, which changes settings, starts the game, saves the score or
 * forces a timeout. The game view reports back through SliceGameListener: onGameReady loads the
 * chosen image and hands it to BitmapTranslationListener implementations, after which the image
 * collapses, the game view replaces it and play begins. GameState gates these steps: settings,
 * start and save are accepted only while WAITING, and taps only while PLAYING. Chronometer and
 * score elements are driven by AveGenActions whose XML payload is rebuilt before each send.
 */
package com.ralvavan.dp.reader.layoutelements.slice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.Scoreboard;
import com.ralvavan.dp.reader.layoutelements.GenActionDataParser;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.slice.view.AbstractSliceGameView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionSetImageFileSource;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LESliceDescription;
import com.ralvavan.events.DispatchEvent4;
import com.ralvavan.events.DispatchListenersManager;

import java.util.List;
import java.util.Map;
import java.util.Random;

public class LESlice extends LayoutElement<LESliceDescription> implements IGenActionExecutor<Map<String,String>>, SliceGameListener {

    /**
     * Reached through DispatchListenersManager in requestImageTransition; the runnable passed as
     * onAnimationEnd is what starts the collapse of the image view, so the game view only appears
     * once it runs.
     */
    public interface BitmapTranslationListener {
        /**
         *
         * @param initialRegion Screen relative view
         * @param imagePath Model to translate
         * @param imageBitmap Bitmap to use
         * @param onAnimationEnd Runnable to execute when animation ends
         */
        void onTranslationRequest(Rect initialRegion, String imagePath,  Bitmap imageBitmap, Runnable onAnimationEnd);
    }

    /**
     * WAITING accepts settings changes, start and save; PLAYING accepts taps and lets the scale-up
     * animation start play; SAVING_SCORE blocks all of these until the scoreboard reports the
     * score saved.
     */
    private enum GameState {
        WAITING,
        PLAYING,
        SAVING_SCORE
    }

    private AbstractSliceGameView _gameView;
    private PartialImageView _imageView;
    private LESliceEventWellListener _eventWell = new LESliceEventWellListener(this);

    /**
     * Reset to 0 in onStart and startGame, and only increased in onSliceGameEnded on an ending
     * other than a timeout.
     */
    private int _score;
    /**
     * Built in onLoad and aimed at the score content; its XML is rewritten with the current score
     * before each send.
     */
    private AveGenAction _setScoreAction;
    private GameState _state;
    /**
     * Taken in onPreload from the default index, replaceable through changeGameSettings while
     * WAITING, and passed to the game view factory in startGame.
     */
    private LESliceDescription.SliceGameSettings _settings;

    private AveGenAction _startChronoAction;
    private AveGenAction _stopChronoAction;
    /**
     * Set when the game view reports the game started; onSliceGameEnded subtracts it to get the
     * elapsed seconds.
     */
    private long _startTime;
    /**
     * Kept so onDestroy can cancel a scoreboard display still pending on the handler.
     */
    private Runnable _showScoreboard;

    private static final Random RANDOM = new Random();
    /**
     * Collapses the image view vertically about its middle row (Y scale 1 to 0, pivot at half
     * height); its end swaps in the game view.
     */
    private Animation _scaleDownAnimation = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
    /**
     * Opens the game view from zero height to full height; its start is what starts play.
     */
    private Animation _scaleUpAnimation = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);

    public LESlice(Context context) {
        super(context);
        // Both animations report to this element rather than to the view they run on, so
        // onAnimationStart and onAnimationEnd here drive the swap; fill-after keeps the collapsed
        // or opened state once finished, and the 500 ms start offset delays the collapse after the
        // transition callback fires.
        _scaleDownAnimation.setStartOffset(500);
        _scaleDownAnimation.setDuration(175);
        _scaleUpAnimation.setDuration(175);
        _scaleDownAnimation.setFillAfter(true);
        _scaleUpAnimation.setFillAfter(true);
        _scaleDownAnimation.setAnimationListener(this);
        _scaleUpAnimation.setAnimationListener(this);
    }

    private void changeGameSettings(String settingsString) {
        // Ignored outside WAITING, so settings cannot change mid-game or while saving; the string
        // is parsed as an index into the description's game settings list.
        if (settingsString != null && _state.equals(GameState.WAITING)) {
            int index = Constants.parseInt(settingsString);
            _settings = _layoutElementDescription.getGameSettings().get(index);
        }
    }

    private void initializeImageView() {
        // Sizes the crop container from this element's bounds rounded to whole pixels, then picks
        // a random image; RANDOM.nextInt needs at least one image in the description.
        Constants.Rect bounds = getBounds();
        int parentWidth = (int)Math.round(bounds.size.width);
        int parentHeight = (int)Math.round(bounds.size.height);

        _imageView.setParentContainer(new Rect(0, 0, parentWidth, parentHeight));
        int index = RANDOM.nextInt(_layoutElementDescription.getImages().size());
        _imageView.setImageIndex(index);
    }

    private void saveScore() {
        // SAVING_SCORE blocks start, save and settings changes until sendDidSaveScore runs the
        // did-save actions and returns to WAITING.
        _state = GameState.SAVING_SCORE;
        final Scoreboard scoreboard =
                new Scoreboard(getContext(), _layoutElementDescription.getID(), new Scoreboard.ScoreboardListener() {
                    @Override
                    public void sendDidSaveScore() {
                        performOnAveActions(_layoutElementDescription.getDidSaveScoreActions());
                        _state = GameState.WAITING;
                    }
                }, _score);
        // The strips are darkened at once; 1500 ms later the scoreboard is shown and the darkening
        // cleared.
        _gameView.darkenAllStrips(0x88000000);

        _handler.postDelayed(_showScoreboard = new Runnable() {
            @Override
            public void run() {
                scoreboard.show();
                _gameView.clearDarknessOnStrips();
            }
        }, 1500);
    }

    private void startGame() {
        // Pushes a score of 0 to the score element, then builds a fresh game view from the current
        // settings; the view is configured here but only added when the image collapse ends.
        _score = 0;
        _setScoreAction.setActionXml("<action typeId=\"setText\" name=\"setText\"><actionData text=\"" + _score + "\"/></action>");
        performOnAveAction(_setScoreAction);
        _gameView = AbstractSliceGameView.getInstance(getContext(), _layoutElementDescription, _settings);
        _gameView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _gameView.setSliceGameListener(this);
        _gameView.initGame();
        // Set after initGame so that onAnimationStart starts play when the game view opens.
        _state = GameState.PLAYING;
    }

    @Override
    public void executeGenAction(View triggerView, final AveGenAction genericAction) {
        // The parse runs later on the handler; the parser then calls executeGenericParserResult on
        // this element.
        Runnable genericActionRunnable = new Runnable() {
            @Override
            public void run() {
                GenActionDataParser genericActionDataParser = new GenActionDataParser(genericAction);
                genericActionDataParser.setIGenActionExecutor(LESlice.this);
                genericActionDataParser.execute();
            }
        };
        _handler.post(genericActionRunnable);
    }

    @Override
    public void executeGenAction(AveGenAction genericAction) {
        Log.e("LESlice" , "Not expecting to go there. Generic Action : " + genericAction);
    }

    @Override
    public void executeGenericParserResult(AveGenAction genericAction,
                                           List<Map<String, String>> parametersValues) {
        // Only the first parameter map is read, and only its settingsIndex entry; a null or empty
        // list or map is ignored.
        if (genericAction.getActionName().contentEquals("changeGameSettings")) {
            if (parametersValues != null && parametersValues.size() > 0) {
                Map<String, String> firstMap = parametersValues.get(0);
                if (firstMap != null && firstMap.size() > 0) {
                    changeGameSettings(firstMap.get("settingsIndex"));
                }
            }
        } else if (genericAction.getActionName().contentEquals("start") && _state.equals(GameState.WAITING)) {
            startGame();
        } else if (genericAction.getActionName().contentEquals("saveScore") && _state.equals(GameState.WAITING)) {
            saveScore();
        } else if (genericAction.getActionName().contentEquals("notifyEndOfLoop")) {
            onSliceGameEnded(GameEnding.TIMEOUT);
        } else {
            Log.e("LESlice@executeGenericParserResult" , "Unhandled Generic Action : " + genericAction.getActionName());
        }
    }

    @Override
    public LayoutElementEventWellListener< ? > getEventWellListener() {
        return _eventWell;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        super.onAnimationEnd(animation);
        // Only the collapse is acted on: the image view is removed, the game view added in its
        // place and opened with the scale-up animation.
        if (animation == _scaleDownAnimation) {
            this.removeAllViews();
            this.addView(_gameView);
            _gameView.startAnimation(_scaleUpAnimation);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == _scaleUpAnimation) {
            // A scale-up that starts outside PLAYING opens the game view without starting play.
            if (_state.equals(GameState.PLAYING)) {
                _gameView.startGame();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a pending scoreboard display and detaches both views from whatever parent holds
        // them before the references are dropped.
        _handler.removeCallbacks(_showScoreboard);
        if (_imageView != null) {
            ViewGroup parent = (ViewGroup) _imageView.getParent();
            if (parent != null) {
                parent.removeView(_imageView);
            }
        }
        if (_gameView != null) {
            ViewGroup parent = (ViewGroup) _gameView.getParent();
            if (parent != null) {
                parent.removeView(_gameView);
            }
        }

        _gameView = null;
        _imageView  = null;
        _state = null;
        _eventWell  = null;
        _scaleDownAnimation  = null;
        _scaleUpAnimation  = null;
        _score  = 0;
        _setScoreAction  = null;
        _settings  = null;

        _startChronoAction  = null;
        _startTime  = 0L;
        _stopChronoAction  = null;
    }

    @Override
    public void onGameReady(int index) {
        // Called by the game view with the chosen image index: the game view is removed, the image
        // view is sized to the measured size and loaded, and once the bitmap arrives
        // requestImageTransition hands it to the translation listeners.
        this.removeAllViews();
        _imageView.setParentContainer(new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight()));
        _imageView.setImageIndex(index, new Runnable() {
            @Override
            public void run() {
                requestImageTransition();
            }
        });
        this.addView(_imageView);
    }

    @Override
    public void onLoad() {
        // onPreload already adds the image view, so it is only re-added when detached, for example
        // after the collapse swap removed it.
        if (_imageView.getParent() == null) {
            this.addView(_imageView);
        }
        _setScoreAction  = new AveGenAction("setText");
        _setScoreAction.setTypeId("setText");
        _setScoreAction.setContentId(_layoutElementDescription.getScore());

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onPreload() {

        // The start action's XML, with the duration, is set in onSliceGameStarted; the
        // resetSelection action is sent whenever a game ends.
        _startChronoAction  = new AveGenAction(String.valueOf(812));
        _startChronoAction.setTypeId("start");
        _startChronoAction.setContentId(_layoutElementDescription.getChronometer());

        _stopChronoAction = new AveGenAction("resetSelection");
        _stopChronoAction.setTypeId("resetSelection");
        _stopChronoAction.setContentId(_layoutElementDescription.getChronometer());

        int defaultSettingIndex = _layoutElementDescription.getDefaultSettingsIndex();
        _settings = _layoutElementDescription.getGameSettings().get(defaultSettingIndex);

        _imageView = new PartialImageView(getContext(), _layoutElementDescription, _settings);
        // Offset 0 and final size 1 show the whole image rather than a strip; orientation is set
        // before the first load so the drawable is built with it.
        _imageView.setOffset(0);
        _imageView.setFinalSize(1);
        _imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        _imageView.setOrientation(_layoutElementDescription.getOrientation());

        // initializeImageView uses _imageView, so it must run after the view is built above.
        initializeImageView();
        addView(_imageView);
    }

    public void onSingleTapUp(Constants.Point tapDownEvent) {
        // Taps are forwarded only while playing; the screen point is shifted by this element's
        // screen position, e.g. a tap at (500, 300) on an element at (100, 50) reaches the strips
        // as (400, 250).
        if (_gameView != null && _state.equals(GameState.PLAYING)) {
            int loc[] = new int[2];
            getLocationOnScreen(loc);
            Constants.Point relativeTapDown = new Constants.Point(tapDownEvent.x - loc[0], tapDownEvent.y - loc[1]);
            _gameView.dispatchTouchOnStrips(relativeTapDown);
        }
    }

    @Override
    public void onSliceGameEnded(GameEnding about) {
        // The chronometer reset is sent for every ending, before any scoring.
        performOnAveAction(_stopChronoAction);
        long now = System.currentTimeMillis();
        // Elapsed time in whole seconds, rounded to nearest: 20.4 s gives 20.
        long elapsedTime = Math.round((now - _startTime) / 1000f);
        long remainingTime = _gameView.getAllocatedTime();

        if (!about.equals(GameEnding.TIMEOUT)) {
            // Stripes times images plus the allocated time minus elapsed seconds divided by the
            // time scale, floored; e.g. 4 stripes, 3 images, 60 allocated, 20 elapsed, scale 10
            // gives 12 + 4 = 16.
            _score += Math.floor((_gameView.getCurrentStripes().size() * _gameView.getCurrentImages().size()) + ((remainingTime - elapsedTime) / _gameView.getCurrentTimeScale()));


            String setScorePayload = "<action typeId=\"setText\" name=\"setText\"><actionData text=\"" + _score + "\"/></action>";
            _setScoreAction.setActionXml(setScorePayload);
            performOnAveAction(_setScoreAction);
        }

        List<AveActionDescription> actions = null;

        // Survival games only finish on timeout, and their other endings return without changing
        // state or running actions; other games lose on timeout, finish on win, and return early
        // on any other ending.
        if (_settings.getGameType().isSurvival()) {
            if (about.equals(GameEnding.TIMEOUT)) {
                _state = GameState.WAITING;
                actions = _layoutElementDescription.getFinishedActions();
            } else {
                return;
            }
        } else if (about.equals(GameEnding.TIMEOUT)) {
            _state = GameState.WAITING;
            actions = _layoutElementDescription.getLoseActions();

        } else if (about.equals(GameEnding.WIN)) {
            _state = GameState.WAITING;
            actions = _layoutElementDescription.getFinishedActions();

        } else {
            return;
        }
        performOnAveActions(actions);

    }


    @Override
    public void onSliceGameStarted(int timeScale) {
        // Elapsed time counts from this callback; the rounded allocated time is sent as a float,
        // so 60 gives duration "60.0".
        _startTime = System.currentTimeMillis();
        float allocatedTime = Math.round(_gameView.getAllocatedTime());
        String startChronoPayload = "<action typeId=\"start\" name=\"812\"><actionData duration=\"" + allocatedTime + "\"/></action>";
        _startChronoAction.setActionXml(startChronoPayload);
        performOnAveAction(_startChronoAction);
    }

    @Override
    public void onStart() {
        _score = 0;
        _state = GameState.WAITING;

        _setScoreAction.setActionXml("<action typeId=\"setText\" name=\"setText\"><actionData text=\"" + _score + "\"/></action>");
        performOnAveAction(_setScoreAction);
    }

    @Override
    public void onUnload() {
        // Sends a set-image action carrying a newly created FileSource to the model element,
        // removes the game view and loads a new random image into the image view.
        AveActionSetImageFileSource setImageFileSource = new AveActionSetImageFileSource();
        FileSource fileSource = new FileSource();
        setImageFileSource.setFileSource(fileSource);
        setImageFileSource.setContentId(_layoutElementDescription.getModel());
        performOnAveAction(setImageFileSource);

        if (_gameView != null) {
            ViewGroup parent =  (ViewGroup) _gameView.getParent();
            if (parent != null) {
                parent.removeView(_gameView);
            }
        }
        initializeImageView();
    }

    void requestImageTransition() {
        String modelUrl = _layoutElementDescription.getModel();
        int loc[] = new int[2];
        getLocationOnScreen(loc);
        // This element's rectangle in screen coordinates, e.g. at (100, 50) with size 400×300 it
        // is (100, 50, 500, 350); listeners receive it with the model path and the image view's
        // current bitmap.
        Rect initialRegion = new Rect(loc[0], loc[1], getWidth() + loc[0], getHeight() + loc[1]);
        DispatchListenersManager.getInstance().perform(new DispatchEvent4<BitmapTranslationListener, Rect, String, Bitmap, Runnable>(BitmapTranslationListener.class) {
            @Override
            public void dispatch(BitmapTranslationListener listener, Rect initialRegion, String imagePath, Bitmap imageBitmap, Runnable onAnimationEnd) {
                listener.onTranslationRequest(initialRegion, imagePath, imageBitmap, onAnimationEnd);
            }
        }, initialRegion, modelUrl, _imageView.getBitmap(), new Runnable() {
            @Override
            public void run() {
                // Starts the collapse on the image view; its end, handled in onAnimationEnd here,
                // swaps in the game view.
                _imageView.startAnimation(_scaleDownAnimation);
            }
        });
    }
}
