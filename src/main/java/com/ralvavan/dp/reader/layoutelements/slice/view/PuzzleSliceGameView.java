/*
 * Puzzle variant in which every strip shows the target image, and a strip's state is the offset
 * fraction of the image it shows. On first layout the offsets are shuffled so no strip starts in
 * its own slot, and taps move a strip's offset by one slot of 1/n. A strip is valid when its
 * offset equals its position × 1/n within 0.001. prepareNextGame clears the shuffle so the next
 * layout makes a new one.
 */
package com.ralvavan.dp.reader.layoutelements.slice.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.slice.PartialImageView;
import com.ralvavan.dp.reader.model.layoutelements.LESliceDescription;

import java.util.Random;

public class PuzzleSliceGameView extends AbstractSliceGameView {
	
	/**
	 * Shuffled offsets for the current round, aligned with _currentStripes; null makes the next
	 * initViews shuffle again.
	 */
	private float[] _mixedOffsets;
	
	public PuzzleSliceGameView(Context context, LESliceDescription.SliceGameSettings rule, LESliceDescription options) {
		super(context, rule, options);
	}

	@Override
	protected Number cycleUp(PartialImageView currentStripe) {
		Number currentY = _stateMap.get(currentStripe);
		float distance = 1.0f / _currentStripes.size();
		// Adds one slot and wraps at 1: with 4 strips, 0.75 + 0.25 reaches 1.0 and becomes 0.
		Number newY = currentY.floatValue() + distance;
		if (newY.floatValue() >= 1.0f) {
			newY = 0.0f;
		}
		return newY;
	}

	@Override
	protected Number cycleDown(PartialImageView currentStripe) {
		Number currentY = _stateMap.get(currentStripe);
		float distance = 1.0f / _currentStripes.size();
		float maxOffset = distance * (_currentStripes.size()-1);
		Number newY = currentY.floatValue() - distance;
		// With 4 strips, 0 − 0.25 gives −0.25 and wraps to the maximum 0.75; a tiny negative value
		// left by float error is clamped to 0 instead.
		if (newY.floatValue() <= -1.0f*distance) {
			newY = maxOffset;
		} else if (newY.floatValue() < 0) {
			newY = 0.0f;
		}
		
		return newY;
	}

	@Override
	protected void changeViewState(PartialImageView currentStripe, Number newState) {
		_stateMap.put(currentStripe, newState);
		currentStripe.changeState(newState , this);
	}

	@Override
	protected void preValidate(PartialImageView stripFlipped, Number newState) {
		// The strip's place in the list sets its expected offset: with 4 strips, strip 2 is valid
		// at 0.5; the 0.001 tolerance absorbs error from repeated float additions.
		int currentIndex = _currentStripes.indexOf(stripFlipped);
		boolean succesfullStatus = false;
		if (currentIndex >= 0) {
			float ratio = 1.0f / _currentStripes.size();
			float expectedValue = currentIndex*ratio;
			if (Math.abs(newState.floatValue() - expectedValue) <= 0.001f) {
				succesfullStatus = true;
			}
		}
		checkAllStripsValidated(stripFlipped, succesfullStatus);
	}

	@Override
	@TargetApi(14)
	public void initViews() {
		
		final boolean rowBased = _options.getOrientation().isVertical();
		int dimension = rowBased ? getWidth() : getHeight();
		float dimensionRatio = 0.0f;
		float actualRatio = 1.0f / (float) _currentStripes.size();
		
		// Offsets are assigned only when a fresh shuffle is made, so a later relayout repositions
		// strips without undoing the moves already made.
		boolean isFirstInitialization = false;
		if (_mixedOffsets == null) {
			
			isFirstInitialization = true;
			int stripesCount = _currentStripes.size();
			float[] sortedOffsets = new float[stripesCount];
			sortedOffsets[0] = 0.0f;
			
			for (int i=1; i < sortedOffsets.length; i++) {
				sortedOffsets[i] = sortedOffsets[i-1] + actualRatio;
			}
			
			_mixedOffsets = new float[stripesCount];
			System.arraycopy(sortedOffsets, 0, _mixedOffsets, 0, stripesCount);
			
			// Reshuffles until every slot differs from the sorted order, so no strip starts in
			// place.
			do {
				arrayShuffle(_mixedOffsets);
			} while (!arrayAreDifferent(sortedOffsets, _mixedOffsets));
		}

		PartialImageView lastStrip = null;
		for (int i=0; i < _currentStripes.size(); i++) {
			PartialImageView currentStrip = _currentStripes.get(i);
			lastStrip = currentStrip;
			
			if (isFirstInitialization) {
				currentStrip.setOffset(_mixedOffsets[i]);
				currentStrip.setFinalSize(actualRatio);
			}

			currentStrip.setScaleType(ImageView.ScaleType.FIT_XY);
			// Placement follows the list position, not the offset: with 4 strips in 800 px, strip
			// 2 always sits at 400 px, and its offset only chooses which part of the image it
			// shows.
			final int translation = (int) (dimension * dimensionRatio);
			dimensionRatio += actualRatio;

			if (_options.getOrientation().isVertical()) {
				currentStrip.setTranslationX(translation);
			} else {
				currentStrip.setTranslationY(translation);
			}

		}
		
		if (lastStrip != null) {			
			// The last strip is drawn 0.15 of the view longer than its slot.
			lastStrip.setFinalSize(actualRatio+0.15f);
		}
		
	}
	
	private boolean arrayAreDifferent(float[] arrayA, float[] arrayB) {
		for (int i=0; i < arrayA.length; i++) {
			// Exact float comparison works here because the shuffled array holds the very values
			// copied from the sorted one.
			if (arrayA[i] == arrayB[i]) {
				return false; //if at least one equal element is found, the arrays are not totally different
			}
		}
		return true;
	}
	
	private void arrayShuffle(float[] array) {
		Random rnd = new Random();
		for (int i=0; i < array.length; i++) {
			// Each position is swapped with a random position, which may be itself.
			int indexOfNumberToExchange = rnd.nextInt(array.length);
			float tmp = array[i];
			array[i] = array[indexOfNumberToExchange];
			array[indexOfNumberToExchange] = tmp;
		}
	}
	
	@Override
	public void startGame() {
		super.startGame();
		for (PartialImageView currentStrip : _currentStripes) {
			currentStrip.setParentContainer(new Rect(0, 0, getWidth(), getHeight()));
			currentStrip.setImageIndex(_imageToReconstructIndex);
			// Takes the offset set by initViews, which super.startGame has just run.
			_stateMap.put(currentStrip, currentStrip.getOffset());
			_validationMap.put(currentStrip, Boolean.FALSE);
		}
	}
	
	@Override
	public void prepareNextGame() {
		super.prepareNextGame();		
		// Cleared after super.prepareNextGame so the next layout shuffles offsets for the new
		// strip count.
		_mixedOffsets = null;
	}

}
