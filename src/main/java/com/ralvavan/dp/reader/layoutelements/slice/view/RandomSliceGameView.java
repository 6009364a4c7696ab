/*
 * Slice game in which strips get random sizes that sum to the full view dimension, while each
 * strip steps through its own shuffled order of image indices as in the fixed mode. initViews
 * generates the sizes once per round and uses them to set each strip's offset, size and
 * translation. prepareNextGame discards them so a new round gets fresh sizes. A strip is valid
 * when its index equals the target image.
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

public class RandomSliceGameView extends AbstractSliceGameView {

	/**
	 * Size fraction for each strip, aligned with _currentStripes; null until the first layout of a
	 * round.
	 */
	private float[] _randomSizes;

	public RandomSliceGameView(Context context, LESliceDescription.SliceGameSettings rule, LESliceDescription options) {
		super(context, rule, options);
	}

	/**
	 * Generates a series of random floats summing to one, with a max ratio (max/min) below 2 ; this sum value will be the full view dimension
	 */
	private float[] generateNRandomSumToOne(int nbSlices) {
		Random rand = new Random();
		float[] randomValues = new float[nbSlices];
		float sum = 0f;
		// Normalising by the sum makes the fractions add up to 1: draws of 0.1, 0.3 and 0.4 (sum
		// 0.8) become 0.125, 0.375 and 0.5.
		for (int i = 0; i < nbSlices; i++) {
			float gen = rand.nextFloat();
			sum += gen;
			randomValues[i] = gen;
		}

		for (int i = 0; i < nbSlices; i++) {
			randomValues[i] = randomValues[i] / sum;
		}

		// Min starts at 1 and max at 0, so the first scan takes real values; after each reduction
		// both hold values that are in the array, so the next scan still finds the true extremes.
		int[] maxminIndex = new int[] { -1, -1 };
		float[] maxmin = new float[] { 1.0f, 0.0f };

		do {
			computeLimit(randomValues, maxmin, maxminIndex);
			// Closes half the gap between the extremes, which keeps the sum: from 0.125 and 0.5
			// (ratio 4) both become 0.3125, leaving 0.3125, 0.375 and 0.3125, whose ratio 1.2 ends
			// the loop.
			if ((maxmin[1] / maxmin[0]) >= 2) {
				reduceExtrems(randomValues, maxmin, maxminIndex);
			} else
				break;
		} while (true);

		return randomValues;
	}

	private void computeLimit(float[] values, float[] extrems, int[] extremsIndex) {
		for (int i = 0; i < values.length; i++) {
			// Because the tests use <= and >=, ties settle on the last matching index.
			if (values[i] <= extrems[0]) {
				extrems[0] = values[i];
				extremsIndex[0] = i;
			}
			if (values[i] >= extrems[1]) {
				extrems[1] = values[i];
				extremsIndex[1] = i;
			}
		}
	}

	private void reduceExtrems(float[] values, float[] extrems, int[] extremsIndex) {
		float dif = (extrems[1] - extrems[0]) / 2.0f;
		values[extremsIndex[0]] += dif;
		extrems[0] = values[extremsIndex[0]];
		values[extremsIndex[1]] -= dif;
		extrems[1] = values[extremsIndex[1]];
	}

	@Override
	protected Number cycleUp(PartialImageView currentStripe) {
		ArrayList<Number> states = _randomizedSliceStates.get(currentStripe);
		// Same wrap-around stepping as the fixed mode: forward from the last entry returns to the
		// first.
		int newRandomIndex = states.indexOf(_stateMap.get(currentStripe)) + 1;
		if (newRandomIndex >= states.size()) {
			newRandomIndex = 0;
		}
		return states.get(newRandomIndex);
	}
	

	@Override
	protected Number cycleDown(PartialImageView currentStripe) {
		ArrayList<Number> states = _randomizedSliceStates.get(currentStripe);
		int newRandomIndex = states.indexOf(_stateMap.get(currentStripe)) - 1;
		if (newRandomIndex < 0) {
			newRandomIndex = states.size()-1;
		}
		return states.get(newRandomIndex);
	}

	@Override
	protected void changeViewState(PartialImageView currentStripe, Number newState) {
		_stateMap.put(currentStripe, newState);
		currentStripe.changeState(newState , this);
	}

	@Override
	@TargetApi(14)
	public void initViews() {		
		final boolean rowBased = _options.getOrientation().isVertical();
		int dimension = rowBased ? getWidth() : getHeight();
		int stripesCount = _currentStripes.size();
		float dimensionRatio = 0.0f;
		// After the loop this holds the last strip's ratio, which is then extended below.
		float actualRatio = 0.0f;
		
		//first initialization
		if (_randomSizes == null) {
			// Sizes are made only when absent, so a relayout keeps the same sizes.
			_randomSizes = generateNRandomSumToOne(stripesCount);
		}
		
		PartialImageView lastStrip = null;
		for (int i=0; i < stripesCount; i++) {
			actualRatio = _randomSizes[i];
			PartialImageView currentStrip = _currentStripes.get(i);
			lastStrip = currentStrip;
			// Each offset is the sum of the earlier sizes: sizes 0.3, 0.5 and 0.2 give offsets 0,
			// 0.3 and 0.8, and translations of dimension × offset.
			currentStrip.setOffset(dimensionRatio);
			currentStrip.setFinalSize(actualRatio);
			dimensionRatio += actualRatio;
			currentStrip.setScaleType(ImageView.ScaleType.FIT_XY);
			final int translation = (int) (dimension * currentStrip.getOffset());
			if (_options.getOrientation().isVertical()) {
				currentStrip.setTranslationX(translation);
			} else {
				currentStrip.setTranslationY(translation);
			}
		}
		
		if (lastStrip != null) {            
			// The last strip is drawn 0.1 of the view longer than its random share.
			lastStrip.setFinalSize(actualRatio+0.1f);
		}
		
	}
	
	@Override
	public void startGame() {
		super.startGame();
		Random rand = new Random();
		for (PartialImageView currentStrip : _currentStripes) {
			// Same setup as the fixed mode: a per-strip shuffle of image indices and a random
			// starting image.
			ArrayList<Number> valuesForStrip = new ArrayList<Number>();
			for (int i=0; i < _currentImageList.size(); i++) {
				valuesForStrip.add(i);
			}			
			Collections.shuffle(valuesForStrip);
			_randomizedSliceStates.put(currentStrip, valuesForStrip);
			int tmpRandom;
			// When there is more than one image, the starting image differs from the target, so no
			// strip starts solved.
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
		// Valid only when the new index equals the target.
		checkAllStripsValidated(stripFlipped, (newState.intValue() == _imageToReconstructIndex));
	}
	
	@Override
	public void prepareNextGame() {
		super.prepareNextGame();
		// Cleared after super.prepareNextGame so the next layout makes sizes for the new strip
		// count.
		_randomSizes = null;
	}

}
