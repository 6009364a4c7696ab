package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * A seek bar from 0 to 100, optionally drawn with the images of a package: a cursor and the
 * left, middle and right parts of the track.
 */
public class SeekBarView extends FrameLayout {

    private final SeekBar _seekBar;

    public SeekBarView(Context context) {
        super(context);
        _seekBar = new SeekBar(context);
        _seekBar.setMax(100);
        addView(_seekBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * @param cursorPath image file of the cursor
     * @param leftPath, middlePath, rightPath image files of the track parts; null for none
     */
    public SeekBarView(Context context, String cursorPath, String leftPath, String middlePath, String rightPath) {
        this(context);
        Drawable cursor = load(cursorPath);
        if (cursor != null) {
            _seekBar.setThumb(cursor);
        }
        Drawable left = load(leftPath);
        Drawable middle = load(middlePath);
        Drawable right = load(rightPath);
        if (left != null || middle != null || right != null) {
            java.util.List<Drawable> layers = new java.util.ArrayList<Drawable>();
            for (Drawable part : new Drawable[]{middle, left, right}) {
                if (part != null) {
                    layers.add(part);
                }
            }
            LayerDrawable track = new LayerDrawable(layers.toArray(new Drawable[layers.size()]));
            int index = 0;
            if (middle != null) {
                index++;
            }
            if (left != null) {
                track.setLayerGravity(index++, Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
            if (right != null) {
                track.setLayerGravity(index, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
            _seekBar.setProgressDrawable(track);
        }
    }

    private Drawable load(String path) {
        return path == null ? null : new BitmapDrawable(getResources(), BitmapFactory.decodeFile(path));
    }

    /**
     * @param width, height in pixels; 0 keeps the size given by the layout
     */
    public void setSeekBarSize(int width, int height) {
        LayoutParams params = (LayoutParams) _seekBar.getLayoutParams();
        params.width = width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
        _seekBar.setLayoutParams(params);
    }

    public void setSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        _seekBar.setOnSeekBarChangeListener(listener);
    }

    public void setSeekBarProgress(int progress) {
        _seekBar.setProgress(progress);
    }
}
