/*
 * A round annotation marker view: a FrameLayout holding one centered TextView over a drawable
 * background. toggle switches between two looks. The unselected look is the annotation drawable
 * with no text. The selected look is the dot drawable showing the annotation number, and the
 * switch cross-fades the backgrounds. animatePin replays a bounce animation a resource-defined
 * number of times. The id, number and coordinate are carried for the owning layout element, which
 * reads them to place pins and match clicks.
 */
package com.ralvavan.dp.reader.layoutelements.translation;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.Constants;

public class AnnotationPin extends FrameLayout {

    static final Handler _handler = new Handler();
    private Animation _bounceAnimation;
    private TextView _pinTextView;

    /**
     * Shown as the pin's label only while selected; it is 0 unless the id-taking constructor or
     * setAnnotationNumber sets it.
     */
    private int _annotationNumber;
    /**
     * LEImageComics treats x and y as fractions of its own measured size when placing the pin; it
     * stays null unless supplied.
     */
    private Constants.Point _coordinate;
    /**
     * Mirrors which background is showing. toggle flips it together with the drawable and label,
     * while setAnnotationSelected changes only the flag.
     */
    private boolean _annotationSelected;
    private String _annotationId;

    //region CONSTRUCTOR
    public AnnotationPin(Context context) {
        super(context);
        buildUI();
    }

    public AnnotationPin(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildUI();
    }

    public AnnotationPin(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildUI();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnnotationPin(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        buildUI();
    }

    /**
     * Used for pins built from page data; the other constructors leave id, number and coordinate
     * unset.
     */
    public AnnotationPin(Context context, String annotationId, int annotationNumber,
                         Constants.Point coordinates){
        super(context);
        this._annotationId = annotationId;
        this._annotationNumber = annotationNumber;
        this._coordinate = coordinates;
        this._annotationSelected = false;
        buildUI();
    }
    //endregion

    //region GETTERS
    public String getAnnotationId() {
        return _annotationId;
    }

    public int getAnnotationNumber() {
        return _annotationNumber;
    }

    public Constants.Point getCoordinate() {
        return _coordinate;
    }

    public boolean isAnnotationSelected() {
        return _annotationSelected;
    }
    //endregion

    //region UI

    private void animPinBackground(int drawableId){

        // The current background becomes the starting layer. After an earlier toggle that
        // background is the previous TransitionDrawable, so each change wraps the one before it.
        Drawable[] arrayDrawable = new Drawable[2];
        arrayDrawable[0] = this.getBackground();
        arrayDrawable[1] = this.getContext().getResources().getDrawable(drawableId, this.getContext().getTheme());

        TransitionDrawable transition = new TransitionDrawable(arrayDrawable);
        this.setBackground(transition);

        // Cross-fade makes the first layer fade out while the second fades in; without it the old
        // drawable stays drawn beneath the new one.
        transition.setCrossFadeEnabled(true);
        // The duration is the platform's short animation time in milliseconds.
        transition.startTransition(this.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    private void buildUI() {

        _pinTextView = new TextView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        _pinTextView.setLayoutParams(params);

        // setTextAppearance(int) exists only from API 23; older releases need the Context
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            _pinTextView.setTextAppearance(R.style.ComicsAnnotationPin_PinsMap);
        } else {
            _pinTextView.setTextAppearance(getContext(), R.style.ComicsAnnotationPin_PinsMap);
        }

        this.setBackground(this.getContext().getResources().getDrawable(R.drawable.annotation, this.getContext().getTheme()));

        _pinTextView.setGravity(Gravity.CENTER);
        addView(_pinTextView);

        // Read before the listener is installed, because onAnimationEnd compares the run counter
        // against it.
        _bounceAnimationRepeatCount = getContext().getResources().getInteger(R.integer.comics_annotation_bounce_repeat_count);
        _bounceAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.afdpreader_comics_annotation_bounce);
        _bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Example with a repeat count of 2: the first and second ends restart the
                // animation, and the third end leaves the counter at 3 and stops. The bounce
                // therefore plays count + 1 times.
                _bounceAnimationNumberOfExecution++;
                if (_bounceAnimationNumberOfExecution <= _bounceAnimationRepeatCount)
                    startAnimation(_bounceAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    //endregion

    //region ANIMATION

    private int _bounceAnimationNumberOfExecution = 0;
    private int _bounceAnimationRepeatCount;

    public void animatePin() {

        // Resetting the counter lets each call play the full sequence again after an earlier run
        // used it up.
        _bounceAnimationNumberOfExecution = 0;
        this.startAnimation(_bounceAnimation);
    }
    //endregion

    //region SETTERS
    public void setAnnotationId(String annotation) {
        this._annotationId = annotation;
    }

    public void setAnnotationNumber(int annotationNumber) {
        this._annotationNumber = annotationNumber;
    }

    public void setAnnotationSelected(boolean annotationSelected) {
        this._annotationSelected = annotationSelected;
    }

    public void setCoordinate(Constants.Point coordinate) {
        this._coordinate = coordinate;
    }
    //endregion

    public void toggle(){

        // Selected goes back to the plain marker with an empty label. Unselected gets the dot
        // background labelled with the number, so number 3 shows "3".
        if (_annotationSelected) {
            animPinBackground(R.drawable.annotation);
            _pinTextView.setText("");
            _annotationSelected = false;
        } else {
            animPinBackground(R.drawable.dot);
            _pinTextView.setText(String.valueOf(_annotationNumber));
            _annotationSelected = true;
        }
    }
}
