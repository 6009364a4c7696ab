/*
 * Slice game in which strips are equal in size and each shows a whole image index, stepping
 * through its own shuffled order of the current images. startGame builds those orders and gives
 * each strip a random starting image, initViews places the strips at equal offsets, and a strip
 * counts as valid when its index equals the target.
 */
package com.ralvavan.dp.reader.layoutelements.slice.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.slice.PartialImageView;
import com.ralvavan.dp.reader.model.layoutelements.LESliceDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class FixedSliceGameView extends AbstractSliceGameView {

	public FixedSliceGameView(Context context, LESliceDescription.SliceGameSettings rule, LESliceDescription options) {
		super(context, rule, options);
	}

	@Override
	protected Number cycleUp(PartialImageView currentStripe) {
		ArrayList<Number> states = _randomizedSliceStates.get(currentStripe);
		// Finds the current state in the strip's shuffled list and steps forward with wrap: for
		// list [2,0,1] and state 1, position 2+1 = 3 wraps to 0, giving image 2. A state missing
		// from the list gives indexOf -1, so the first entry is chosen.
		int newRandomIndex = states.indexOf(_stateMap.get(currentStripe)) + 1;
		if (newRandomIndex >= states.size()) {
			newRandomIndex = 0;
		}
		return states.get(newRandomIndex);
	}
	
	@Override
	protected Number cycleDown(PartialImageView currentStripe) {
		ArrayList<Number> states = _randomizedSliceStates.get(currentStripe);
		// Mirror of cycleUp: stepping back from the first entry wraps to the last one.
		int newRandomIndex = states.indexOf(_stateMap.get(currentStripe)) - 1;
		if (newRandomIndex < 0) {
			newRandomIndex = states.size()-1;
		}
		return states.get(newRandomIndex);
	}
	

	@Override
	protected void changeViewState(PartialImageView currentStripe, Number newState) {
		_stateMap.put(currentStripe, newState);
		// The state map is updated before the strip changes, and this view is passed as its
		// StripAnimationListener.
		currentStripe.changeState(newState, this);
	}

	@Override
	@TargetApi(14)
	public void initViews() {
		final boolean rowBased = _options.getOrientation().isVertical();
		int dimension = rowBased ? getWidth() : getHeight();
		float dimensionRatio = 0.0f;
		// Each of n strips takes 1/n: 4 strips in an 800 px row get offsets 0, 0.25, 0.5 and 0.75,
		// which become translations of 0, 200, 400 and 600 px.
		float actualRatio = 1.0f / (float) _currentStripes.size();
		for (PartialImageView currentStrip : _currentStripes) {
			currentStrip.setOffset(dimensionRatio);
			currentStrip.setFinalSize(actualRatio);
			final int translation = (int) (dimension * currentStrip.getOffset());
			dimensionRatio += actualRatio;
			currentStrip.setScaleType(ImageView.ScaleType.FIT_XY);
			if (_options.getOrientation().isVertical()) {
				currentStrip.setTranslationX(translation);
			} else {
				currentStrip.setTranslationY(translation);
			}
		}
	}

	@Override
	public void startGame() {
		super.startGame();
		Random rand = new Random();
		for (PartialImageView currentStrip : _currentStripes) {
			// Each strip gets its own shuffle of the indices 0..n-1, so strips step through images
			// in different orders.
			ArrayList<Number> valuesForStrip = new ArrayList<Number>();
			for (int i = 0; i < _currentImageList.size(); i++) {
				valuesForStrip.add(i);
			}
			Collections.shuffle(valuesForStrip);
			_randomizedSliceStates.put(currentStrip, valuesForStrip);
			int tmpRandom;
			// When there is more than one image, the starting image is redrawn until it differs
			// from the target, so no strip starts solved.
			do {
				tmpRandom = rand.nextInt(_currentImageList.size());
			} while (tmpRandom == _imageToReconstructIndex && _currentImageList.size() > 1);
			_stateMap.put(currentStrip, tmpRandom);
			_validationMap.put(currentStrip, Boolean.FALSE);
			currentStrip.setParentContainer(new Rect(0, 0, getWidth(), getHeight()));
			currentStrip.setImageIndex(tmpRandom);
		}
	}

	@Override
	protected void preValidate(PartialImageView stripFlipped, Number newState) {
		// Valid only when the new state's int value is the target index.
		checkAllStripsValidated(stripFlipped, (newState.intValue() == _imageToReconstructIndex));
	}
	

}
