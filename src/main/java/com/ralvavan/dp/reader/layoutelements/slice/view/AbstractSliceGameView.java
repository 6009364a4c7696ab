/*
 * Runs a slice-matching game in a FrameLayout: a row of PartialImageView strips covers the view,
 * and each strip shows part of one of the current images. The constructor builds the strips and
 * the image list from the settings, getInstance picks the subclass by slice mode, initGame draws
 * the target image, and startGame notifies the listener and lays out the strips. A touch goes
 * through dispatchTouchOnStrips to the subclass's cycleUp or cycleDown and changeViewState. When a
 * strip reports a flip, preValidate feeds checkAllStripsValidated, which ends the round or, in
 * survival mode, grows the game with prepareNextGame. The three maps are keyed by strip and filled
 * by subclasses.
 */
package com.ralvavan.dp.reader.layoutelements.slice.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.slice.PartialImageView;
import com.ralvavan.dp.reader.layoutelements.slice.SliceGameListener;
import com.ralvavan.dp.reader.layoutelements.slice.StripAnimationListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LESliceDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public abstract class AbstractSliceGameView extends FrameLayout implements StripAnimationListener {
	
	private final Context _context;	
	protected LESliceDescription.SliceGameSettings _rule;
	protected LESliceDescription _options;
	protected int _imageToReconstructIndex;

	
	/**
	 * Current state of each strip: an image index in the index-cycling modes, or an offset
	 * fraction in puzzle mode.
	 */
	protected final HashMap<PartialImageView, Number> _stateMap;
	/**
	 * For each strip, the shuffled order of image indices it steps through; only the index-cycling
	 * modes fill it.
	 */
	protected final HashMap<PartialImageView, ArrayList<Number>> _randomizedSliceStates;
	/**
	 * Whether each strip's last state matched; a round counts as complete once no entry is FALSE,
	 * which also holds for an empty map.
	 */
	protected final HashMap<PartialImageView, Boolean> _validationMap;

	protected final List<FileSource> _currentImageList;
	protected final List<PartialImageView> _currentStripes;
	
	private float _currentTimeScale;
	private boolean _targetDrawn;
	/**
	 * Survival rounds completed so far; it drives getGameRatio and so how far prepareNextGame
	 * grows the game.
	 */
	private int _iteration;
	private SliceGameListener _sliceGameListener;

	public AbstractSliceGameView(Context context) {
		super(context);
		_context = context;
		_currentStripes = new ArrayList<PartialImageView>();
		_currentImageList = new ArrayList<FileSource>();
		_randomizedSliceStates = new HashMap<PartialImageView, ArrayList<Number>>();
		_stateMap = new HashMap<PartialImageView, Number>();
		_validationMap = new HashMap<PartialImageView, Boolean>();
		_iteration = 0;
	}

   public AbstractSliceGameView(Context context, LESliceDescription.SliceGameSettings rule, LESliceDescription options) {
		this(context);
		_rule = rule;
		_options = options;
		initialize();
	}
	
	/**
	 * RANDOM_SIZE maps to RandomSliceGameView, PUZZLE_MODE to PuzzleSliceGameView, and any other
	 * mode to FixedSliceGameView; the constructors take settings before options.
	 */
	public static AbstractSliceGameView getInstance(Context context, LESliceDescription options, LESliceDescription.SliceGameSettings settings) {
		switch (settings.getSliceMode()) {
		case RANDOM_SIZE:
			return new RandomSliceGameView(context, settings, options);
		case PUZZLE_MODE:
			return new PuzzleSliceGameView(context, settings, options);
		default:
			return new FixedSliceGameView(context, settings, options);
		}
	}

	public List<FileSource> getCurrentImages() {
		return _currentImageList;
	}

	public List<PartialImageView> getCurrentStripes() {
		return _currentStripes;
	}

	public float getCurrentTimeScale() {
		return _currentTimeScale;
	}

	/**
	 * Images × strips × time scale, rounded: 3 images, 4 strips and scale 1.5 give 18.
	 */
	public int getAllocatedTime() {
		return Math.round(_currentImageList.size() * _currentStripes.size() * _currentTimeScale);
	}


	/**
	 * Needs at least one current image, since generateRandomImageIndex calls nextInt on the list
	 * size, which throws on zero.
	 */
	public void initGame() {
		_imageToReconstructIndex = generateRandomImageIndex();
		if (_sliceGameListener != null) {
			_sliceGameListener.onGameReady(_imageToReconstructIndex);
		}
	}

	/**
	 * Moves each parameter the fraction ratio of the way from its current value to its maximum: 4
	 * strips, a maximum of 10 and ratio 0.5 give 7 strips.
	 */
	public void prepareNextGame() {

		float ratio = getGameRatio();

		// Calculate the new parameters of the game
		float nextImageCount = _currentImageList.size() + ((_rule.getMaxImageCount() - _currentImageList.size()) * ratio);
		float nextStripesNB = _currentStripes.size() + ((_rule.getMaxSliceNumber() - _currentStripes.size()) * ratio);
		float nextTimeScale = _currentTimeScale + ((_rule.getMaxTimeScale() - _currentTimeScale) * ratio);

		// Add the calculated quantity of strips to the ones already present
		for (int i = _currentStripes.size(); i < (int) nextStripesNB; i++) {
			PartialImageView newStrip = new PartialImageView(_context, _options, _rule);
			newStrip.setOrientation(_options.getOrientation());
			_currentStripes.add(newStrip);
			addView(newStrip);
		}

		// Add the calculated quantity of images to the ones already present
		for (int i = _currentImageList.size(); i < (int) nextImageCount; i++) {
			// Further images come in order from the options list and stop once that list is used
			// up.
			if (_currentImageList.size() < _options.getImages().size()) {
				_currentImageList.add(_options.getImages().get(_currentImageList.size()));
			} else {
				break;
			}
		}

		_currentTimeScale = nextTimeScale;
		// Only draws a new target and calls onGameReady; the state maps are refilled when
		// startGame runs.
		initGame();
	}

	

	private int generateRandomImageIndex() {
		Random rand = new Random();
		int ret;
		do {
			// Redraws until the index differs from the previous target, when there is one and
			// another image to pick, so consecutive rounds ask for a different image.
			ret = rand.nextInt(_currentImageList.size());
		} while (_targetDrawn && _currentImageList.size() > 1 && ret == _imageToReconstructIndex);

		// Marks that _imageToReconstructIndex holds a real target, so the very first draw is
		// unrestricted.
		_targetDrawn = true;
		return ret;
	}

	/**
	 * For a vertical orientation strips lie along x, so x picks the strip by a running sum of
	 * sizes and y picks the direction. With sizes 100, 120 and 80, x = 150 hits the second strip
	 * (100 < 150 ≤ 220); a point past the total hits none.
	 */
	public void dispatchTouchOnStrips(Constants.Point point) {
		int currentPosition = 0;
		final boolean rowBased = _options.getOrientation().isVertical();
		final double boundaryCoordinate = rowBased ? point.x : point.y;
		final double centralCoordinate = rowBased ? point.y : point.x;
		for (PartialImageView currentStripe : _currentStripes) {
			currentPosition += currentStripe.getActualSize();
			if (boundaryCoordinate <= currentPosition) {
				Number newState;
				// A touch before the strip's middle point steps down, and one at or past it steps
				// up.
				if (currentStripe.getMiddlePoint() > centralCoordinate) {
					newState = cycleDown(currentStripe);
				} else {
					newState = cycleUp(currentStripe);
				}
				changeViewState(currentStripe, newState);
				break;
			}
		}
	}

	protected abstract Number cycleUp(PartialImageView currentStripe);

	protected abstract Number cycleDown(PartialImageView currentStripe);

	protected abstract void changeViewState(PartialImageView currentStripe, Number newState);

	protected abstract void preValidate(PartialImageView currentStripe, Number newState);

	public abstract void initViews();
	
	public void setSliceGameListener(SliceGameListener listener) {
		_sliceGameListener = listener;
	}

	

	/**
	 * The listener hears the target before initViews; subclasses fill their state maps after this
	 * call returns.
	 */
	public void startGame() {
		if (_sliceGameListener != null) {
			_sliceGameListener.onSliceGameStarted(_imageToReconstructIndex);
		}
		initViews();
	}

	private void initialize() {

		// The requested count is clamped to the available images: 5 requested with 3 available
		// gives 3.
		int imageCountDesired = _rule.getImageCount();
		List<FileSource> images = _options.getImages();
		if (imageCountDesired > images.size()) {
			imageCountDesired = images.size();
		}
		final int stripNumber = _rule.getSliceNumber();
		_currentTimeScale = _rule.getTimeScale();
		for (int i = 0; i < stripNumber; i++) {
			PartialImageView newStrip = new PartialImageView(_context, _options, _rule);
			newStrip.setOrientation(_options.getOrientation());
			_currentStripes.add(newStrip);
			addView(newStrip);
		}

		if (_rule.shouldShuffle()) {
			// Shuffles the list returned by getImages in place, before its first imageCountDesired
			// entries are copied.
			Collections.shuffle(images);
		}

		int j = 0;
		while (j < imageCountDesired) {
			_currentImageList.add(images.get(j++));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Relays out only when the bounds changed, since initViews places strips from getWidth and
		// getHeight.
		if (changed) {
			initViews();
		}
	}

	public void clearDarknessOnStrips() {
		for (PartialImageView currentStrip : _currentStripes) {
			currentStrip.setColorFilter(null);
		}
	}
	
	public void darkenAllStrips(int color) {
		for (PartialImageView currentStrip : _currentStripes) {
			currentStrip.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
	}
	
	@Override
	public void onStripFlipped(PartialImageView stripFlipped) {
		// Validation uses the strip's next state, not the value kept in _stateMap.
		preValidate(stripFlipped, stripFlipped.getNextState());
	}

	/**
	 * In survival mode a full match counts an iteration, grows the game through prepareNextGame
	 * before the listener is told, and reports CONTINUE; otherwise it reports WIN.
	 */
	protected void checkAllStripsValidated(PartialImageView stripToBeValidated, boolean succesfullStatus) {
		_validationMap.put(stripToBeValidated, succesfullStatus);
		
		if (!_validationMap.values().contains(Boolean.FALSE)) {
			SliceGameListener.GameEnding endingStatus = SliceGameListener.GameEnding.WIN;
			if (_rule.getGameType().isSurvival()) {
				_iteration++;
				endingStatus = SliceGameListener.GameEnding.CONTINUE;
				prepareNextGame();
			}
			
			if (_sliceGameListener != null) {
				_sliceGameListener.onSliceGameEnded(endingStatus);				
			}
		}
	}

	private float getGameRatio() {
		// Float division gives a fraction capped at 1: 2 of 8 iterations give 0.25, and 10 of 8
		// give 1.
		return Math.min(1f, (float) _iteration / (float) _rule.getIterationMax());
	}

}
