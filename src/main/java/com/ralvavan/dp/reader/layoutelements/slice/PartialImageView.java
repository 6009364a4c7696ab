/*
 * Loads one of the description's images asynchronously and shows it through a
 * PartialImageDrawable, so only a band of the picture is drawn. When a parent container is set,
 * only the centred region of the file matching the container's aspect ratio is decoded. Offset,
 * final size and orientation are held in fields and pushed to the current drawable, and
 * transformDrawable reuses them for each new bitmap. changeState flips a strip: it collapses,
 * applies the new offset (puzzle mode) or image index, reopens and then reports to its
 * StripAnimationListener.
 */
package com.ralvavan.dp.reader.layoutelements.slice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LESliceDescription;
import com.github.garlatro.dwiinaar.bitmapmanager.AsyncImageView;
import com.github.garlatro.dwiinaar.bitmapmanager.BitmapCache;

import java.io.File;
import java.util.List;

public class PartialImageView extends AsyncImageView implements  Animation.AnimationListener {

    private List<FileSource> _images;

    private Bitmap _bitmap;

    private float _startOffset;

    private float _finalSizeRatio;

    private boolean _isVerticallyOrientated;

    /**
     * Fixed from the settings given to the constructor; decides whether a flip moves the offset or
     * swaps the image.
     */
    private boolean _isPuzzle;

    /**
     * When null, setImageIndex loads the whole file; otherwise its right and bottom are read as
     * width and height.
     */
    private Rect _parentContainer;

    private ScaleAnimation _scaleDownAnimation;

    private ScaleAnimation _scaleUpAnimation;
    /**
     * A float offset in puzzle mode and an image index otherwise; applied when the collapse ends.
     */
    private Number _nextState;

    private StripAnimationListener _listener;
    /**
     * Run once after the next bitmap arrives, then cleared.
     */
    private Runnable _loadedCallback;

    public PartialImageView(Context context, LESliceDescription description, LESliceDescription.SliceGameSettings settings) {
        super(context);
        _images = description.getImages();
        _isPuzzle  = settings.getSliceMode().isPuzzle();
    }

    public void changeState(Number newState, StripAnimationListener listener) {

        // Built on first use with the orientation of that moment, and not rebuilt later; vertical
        // strips collapse in height about their middle, horizontal ones in width about their
        // centre, each over 150 ms.
        if (_scaleDownAnimation == null || _scaleUpAnimation == null) {
            if (_isVerticallyOrientated) {
                _scaleDownAnimation = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
                _scaleUpAnimation = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
            } else {
                _scaleDownAnimation = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
                _scaleUpAnimation = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
            }
            _scaleDownAnimation.setDuration(150);
            _scaleDownAnimation.setFillAfter(true);
            _scaleDownAnimation.setAnimationListener(this);
            _scaleUpAnimation.setDuration(150);
            _scaleUpAnimation.setFillAfter(true);
            _scaleUpAnimation.setAnimationListener(this);
        }

        _listener = listener;
        _nextState = newState;
        this.startAnimation(_scaleDownAnimation);
    }

    public float getActualSize() {
        // Band length along the cut axis, e.g. vertical orientation, width 400, ratio 0.25 gives
        // 100.
        float fullSize = _isVerticallyOrientated ? getWidth() : getHeight();
        return fullSize * _finalSizeRatio;
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    public float getMiddlePoint() {
        // Uses the other axis from getActualSize, with integer division, so a height of 301 gives
        // 150.
        int fullSize = _isVerticallyOrientated ? getHeight() : getWidth();
        return fullSize / 2;
    }
    public Number getNextState() {
        return _nextState;
    }

    public float getOffset() {
        return _startOffset;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // At the collapse end the new state is applied while the strip is flat, then it reopens;
        // the reopen end reports the flip.
        if (animation == _scaleDownAnimation) {
            if (_isPuzzle) {
                setOffset(_nextState.floatValue());
            } else {
                setImageIndex(_nextState.intValue());
            }
            this.startAnimation(_scaleUpAnimation);
        } else if (animation == _scaleUpAnimation) {
            _listener.onStripFlipped(this);
        } else {
            Log.e("ERROR", "No such animation : " + animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Do nothing
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Do nothing
    }

    @Override
    public void onBitmapLoaded(@NonNull BitmapCache.BitmapKey source, @NonNull Bitmap bitmap) {
        super.onBitmapLoaded(source, bitmap);
        if (_loadedCallback != null) {
            // Run directly on the main thread, otherwise posted to the view; cleared so a later
            // load does not repeat it.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                _loadedCallback.run();
            } else {
                this.post(_loadedCallback);
            }
            _loadedCallback = null;
        }
    }

    /**
     * The field is kept for the next drawable, and the current one, if any, is updated at once.
     */
    public void setFinalSize(float normalizedCoord) {
        _finalSizeRatio = normalizedCoord;
        PartialImageDrawable drawable = (PartialImageDrawable)this.getDrawable();
        if (drawable != null) {
            drawable.setFinalSize(normalizedCoord);
        }
    }

    public void setImageIndex(int index) {
        if (_parentContainer == null) {
            FileSource source = _images.get(index);
            super.setImageFile(new File(source.getAbsoluteFilePath()));
        }else {
            FileSource source = _images.get(index);
            File srcFile = new File(source.getAbsoluteFilePath());
            Rect rect = new Rect();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the file's dimensions, without decoding pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getAbsoluteFilePath(), options);

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            // Crop to the container ratio, e.g. container 400×300 (ratio 1.33) and a 1000×1000
            // file: the image is relatively narrower, so width stays 1000, height becomes 750, and
            // centring gives (0, 125, 1000, 875).
            float originalRatio = (float)_parentContainer.right / (float)_parentContainer.bottom;

            float imageRatio = (float)imageWidth / (float)imageHeight;
            if (originalRatio > imageRatio) {
                rect.right = imageWidth;
                rect.bottom = (int) (imageWidth / originalRatio);
            } else {
                rect.bottom  = imageHeight;
                rect.right = (int) (imageHeight * originalRatio);
            }

            rect.left = Math.abs(rect.right - imageWidth) / 2;
            rect.right += rect.left;
            rect.top = Math.abs(rect.bottom - imageHeight) / 2;
            rect.bottom += rect.top;

            // Decode only the centered region matching the container's aspect ratio
            BitmapCache.BitmapKey bitmapKey = BitmapCache.getKey(srcFile);
            BitmapCache.setDecodeOptions(bitmapKey, Bitmap.Config.ARGB_8888, 1, 0, 0, rect);
            super.load(bitmapKey);
        }
    }

    public void setImageIndex(int index, Runnable r) {
        setImageIndex(index);
        _loadedCallback = r;
    }

    public void setOffset(float offset) {
        _startOffset = offset;
        PartialImageDrawable drawable = (PartialImageDrawable)this.getDrawable();
        if (drawable != null) {
            drawable.setOffset(offset);
        }
    }

    public void setOrientation(LESliceDescription.SliceOrientation orientation) {
        _isVerticallyOrientated = orientation.isVertical();
        PartialImageDrawable drawable = (PartialImageDrawable)this.getDrawable();
        if (drawable != null) {
            drawable.setOrientation(_isVerticallyOrientated);
        }
    }

    public void setParentContainer(Rect parentContainer) {
        _parentContainer = parentContainer;
    }

    @Override protected Drawable transformDrawable(Bitmap bitmap) {
        // Each loaded bitmap is kept for getBitmap and wrapped with the current offset, size and
        // orientation, so values set before the load apply to the new drawable.
        _bitmap = bitmap;
        return new PartialImageDrawable(new BitmapDrawable(getResources(), bitmap), _startOffset, _finalSizeRatio, _isVerticallyOrientated);
    }
}
