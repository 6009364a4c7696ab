/*
 * Shows a palette image scaled to fit a full-size ImageView and turns a tap on it into a
 * color-channel change event. The BitmapWrapper is created only in onPreload, so onLoad, onUnload,
 * the pause and resume hooks and onDestroy rely on onPreload having run first. The wrapper reports
 * back through onValidBitmap or onInvalidBitmap. Only a loaded bitmap is sampled: the tap point is
 * mapped back into bitmap pixels, and a pixel that is not near-transparent is broadcast with the
 * description's color channel.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.OnColorChannelModified;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEColorPickerDescription;
import com.ralvavan.events.DispatchEvent2;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.media.BitmapWrapper;

/**
 * Color picker layout element.
 * 
 * LayoutElement to display a paletteImage from which the user can pick a color
 */

public class LEColorPicker extends LayoutElement<LEColorPickerDescription> implements BitmapWrapper.BitmapWrapperListener {

    /**
     * Created in the constructor after buildUI and returned by getEventWellListener; it calls
     * performNotifyForCoords with tap coordinates relative to this element's top-left corner.
     */
    private LEColorPickerEventWellListener _eventWell;

    /**
     * View of the paletteImage
     */
    private ImageView _view;

    /**
     * Bitmap of the palletteImage
     */
    private BitmapWrapper _palette;

    /**
     * Construct a new color picker.
     * 
     * @param context
     *            The context.
     */
    public LEColorPicker(Context context) {
        super(context);

        buildUI();

        _eventWell = new LEColorPickerEventWellListener(this);
    }

    /**
     * Build the UI.
     */
    private void buildUI() {
        // BUILD THE UI
        _view = new ImageView(getContext());
        _view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // FIT_CENTER scales the bitmap uniformly and centers it, which can leave empty bands;
        // performNotifyForCoords undoes this with the inverse image matrix.
        _view.setScaleType(ImageView.ScaleType.FIT_CENTER);

        addView(_view);
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _eventWell;
    }

    @Override
    public void onActivityPause() {
        _palette.pause();
    }

    @Override
    public void onActivityResume() {
        _palette.resume();
    }

    @Override
    public void onDestroy() {
        _palette.destroy();
    }

    @Override
    public void onInvalidBitmap(BitmapWrapper wrapper, Throwable e) {
        // A bitmap that fails to load leaves the view empty, and the load state is not moved past
        // Loading.
        _view.setImageResource(android.R.color.transparent);
    }

    @Override
    public void onLoad() {
        _palette.load();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onPreload() {
        setLoadContentState(Status.LoadState.Loading);

        // The wrapper is given this element as its listener, which is how onValidBitmap and
        // onInvalidBitmap get called.
        _palette = new BitmapWrapper(getContext(), _layoutElementDescription.getImage().getAbsoluteFilePath(), this);
        _palette.preload();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onUnload() {
        _palette.unload();
    }

    @Override
    public void onValidBitmap(BitmapWrapper wrapper, Bitmap bitmap) {
        _view.setImageBitmap(bitmap);

        setLoadContentState(Status.LoadState.Loaded);
    }

    /**
     * Pick up a color when user touch the paletteImage
     * 
     * @param x
     *            X position in the view.
     * @param y
     *            Y position in the view.
     */
    public void performNotifyForCoords(int x, int y) {

        // Taps that arrive before the bitmap is loaded are dropped.
        if (_palette.loaded()) {

            Matrix inverse = new Matrix();
            _view.getImageMatrix().invert(inverse);
            float[] mappedPoint = new float[] {x, y};
            // Example: a 200x100 bitmap in a 400x400 view is drawn at scale 2 with a 100-pixel
            // band above it, so a tap at (100, 150) maps to pixel (50, 25), and a tap at (100, 50)
            // maps to y = -25 and is ignored.
            inverse.mapPoints(mappedPoint);

            Bitmap paletteBitmap = _palette.get();
            // The cast truncates toward zero, so a mapped value such as -0.5 becomes 0 and still
            // passes the bounds check below.
            int pixelX = (int) mappedPoint[0];
            int pixelY = (int) mappedPoint[1];

            // IGNORE TOUCHES OUTSIDE THE PALETTE IMAGE
            if (pixelX < 0 || pixelY < 0 || pixelX >= paletteBitmap.getWidth() || pixelY >= paletteBitmap.getHeight()) {
                return;
            }

            int pixel = paletteBitmap.getPixel(pixelX, pixelY);

            // IF TRANSPARENT DO NOTHING
            if (Color.alpha(pixel) > 9) {

                // Only pixels with alpha above 9 (out of 255) reach this point; the event carries
                // the description's color channel first and the raw ARGB pixel second, matching t1
                // and t2 in dispatch.
                DispatchListenersManager manager = DispatchListenersManager.getInstance();

                manager.perform(new DispatchEvent2<OnColorChannelModified, Integer, Integer>(OnColorChannelModified.class) {
                    @Override
                    public void dispatch(OnColorChannelModified listener, Integer t1, Integer t2) {
                        listener.onColorChannelModified(t1, t2);
                    }
                }, Integer.valueOf(_layoutElementDescription.getColorChannel()), Integer.valueOf(pixel));
            }
        }
    }
}
