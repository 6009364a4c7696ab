/*
 * Displays the number and plain-text translation of the selected comics annotation, and passes
 * taps on its left and right arrow images to registered listeners while the matching arrow is
 * enabled. The child views are looked up in onFinishInflate, so enableLeftArrow, enableRightArrow
 * and updateView work only after inflation. Two flags hold the arrow states: they decide whether a
 * tap is dispatched and skip reloading a drawable whose state has not changed.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.layoutelements.translation.AnnotationTranslation;

import java.util.ArrayList;
import java.util.List;

/**
 * View showing the translation of the selected comics annotation, with left and right arrows
 */
public class ComicsAnnotationView extends FrameLayout {

    /**
     * Created by initialize in every constructor, so it is never null afterwards; addListener
     * keeps out null and duplicates.
     */
    private List<ComicsAnnotationViewListener> _listeners;

    private ImageView _leftArrow;
    private ImageView _rightArrow;
    private TextView _annotationNumber;
    private TextView _translationTextView;

    /**
     * Both flags start false, so the first enable call with true swaps in the active drawable,
     * while a first call with false leaves whatever image the layout set.
     */
    private boolean _enabledLeft = false;
    private boolean _enabledRight = false;

    public interface ComicsAnnotationViewListener {

        void leftArrowClicked();

        void rightArrowClicked();

    }

    public ComicsAnnotationView(Context context) {
        super(context);
        initialize();
    }

    public ComicsAnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ComicsAnnotationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        _listeners = new ArrayList<>();
    }

    /**
     * Method add listener
     *
     * @param listener
     */
    public void addListener(ComicsAnnotationViewListener listener) {
        // contains compares with equals, so a listener added twice is kept and notified once.
        if ((listener != null) && (!_listeners.contains(listener))) {
            _listeners.add(listener);
        }
    }

    public void enableLeftArrow(boolean enable) {
        // The drawable is reloaded only on a real change; _leftArrow is null before
        // onFinishInflate, so a changing call made earlier throws.
        if (_enabledLeft != enable) {
            _leftArrow.setImageDrawable(getResources().getDrawable(enable ? R.drawable.left : R.drawable.left_off, getContext().getTheme()));
        }
        _enabledLeft = enable;
    }

    public void enableRightArrow(boolean enable) {
        if (_enabledRight != enable) {
            _rightArrow.setImageDrawable(getResources().getDrawable(enable ? R.drawable.right : R.drawable.right_off, getContext().getTheme()));
        }
        _enabledRight = enable;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        _translationTextView = (TextView) findViewById(R.id.translation_tv);
        _annotationNumber = (TextView) findViewById(R.id.dot);
        _leftArrow = (ImageView) findViewById(R.id.left_arrow);
        _rightArrow = (ImageView) findViewById(R.id.right_arrow);


        _leftArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // A tap on a disabled arrow is consumed without notifying anyone.
                if (_enabledLeft) {
                    // Notify change to all listeners
                    if ((_listeners != null) && (!_listeners.isEmpty())) {
                        for (final ComicsAnnotationViewListener magneticTextViewListener : _listeners) {
                            magneticTextViewListener.leftArrowClicked();
                        }
                    }
                }
            }
        });

        _rightArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (_enabledRight) {
                    // Notify change to all listeners
                    if ((_listeners != null) && (!_listeners.isEmpty())) {
                        for (final ComicsAnnotationViewListener magneticTextViewListener : _listeners) {
                            magneticTextViewListener.rightArrowClicked();
                        }
                    }
                }
            }
        });

    }

    /**
     * Method remove listener
     *
     * @param listener
     */
    public void removeListener(ComicsAnnotationViewListener listener) {
        if ((listener != null) && (_listeners.contains(listener))) {
            _listeners.remove(listener);
        }
    }

    /**
     * Method to update the view
     *
     * @param data
     */
    public void updateView(ComicsAnnotationData data) {
        if (data != null) {
            // A number of zero or less leaves the previously shown number in place.
            if (data.getSelectedAnnotationNumber() > 0) {
                _annotationNumber.setText(String.valueOf(data.getSelectedAnnotationNumber()));
            }

            // The translation is looked up by the selected annotation id; if either is null or
            // there is no entry, the old text stays shown.
            if ((data.getAnnotationTranslations() != null) && (data.getSelectedAnnotationId() != null)) {
                AnnotationTranslation annotationTranslation =
                        data.getAnnotationTranslations().get(data.getSelectedAnnotationId());
                if (annotationTranslation != null) {

                    if (annotationTranslation.getTranslation() != null) {
                        // Html.fromHtml turns the markup into styled text, toString drops the
                        // styling and trim removes surrounding whitespace such as line breaks left
                        // by block tags.
                        Spanned fromHtml = Html.fromHtml(annotationTranslation.getTranslation());
                        String translation = fromHtml.toString().trim();
                        _translationTextView.setText(translation);
                    } else {
                        // A present entry with a null translation clears the text, unlike a
                        // missing entry, which keeps the old one.
                        _translationTextView.setText("");
                    }
                }
            }
        }
    }

}
