/*
 * A layout element view that shows one image in one of four modes: an animated Ken Burns view, a
 * pan-and-zoom view, a pan-only view, or a plain background view. The mode is fixed at
 * construction. onPreload finds the image path, either from a persisted camera capture or from
 * buildSourceFile, and decodes it off the main thread through bitmapWithPath. bitmapWithPath looks
 * in the shared BitmapCache under an MD5 key of the optional prefix plus the path before decoding.
 * Decoded bitmaps reach the view through BitmapDisplayer, which also sets up the Ken Burns frames.
 * When onEntryRemoved reports an eviction while the element is off page or hidden, the image is
 * cleared and _bitmapRemoved is set, so the next onLoad reloads it; the class also launches the
 * full-screen and camera capture activities.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.layoutelements.LEPersistance;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.cameracapture.CameraCaptureActivity;
import com.ralvavan.dp.reader.layoutelements.cameracapture.OnPhotoCaptureExecutor;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollectionFullScreenActivity;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status.LoadState;
import com.ralvavan.dp.reader.model.actions.AveActionPhotoCapture;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.persistance.Persistor;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.EventBusUtils;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.cache.OnEntryRemovedListener;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;
import com.ralvavan.utils.widgets.KenBurnsImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class LEImage extends LayoutElement<LEImageDescription> implements OnEntryRemovedListener, OnPhotoCaptureExecutor
{

    /** The shared executor. */
    private static SingleThreadExecutor sExecutor = new SingleThreadExecutor();

    /**
     * Static and filled once by the first onPreload from the default display, then shared by all
     * instances; computeMaxSize falls back to it while the element bounds are still unsized.
     */
    protected static Point _screenSize = null;

    /**
     * Only the field matching _behaviorType is built by buildUI; the other three stay null, so
     * code reaching them must check the mode or null first.
     */
    private ImageView _imageView;
    private KenBurnsImageView _imageViewKenBurns;
    private PanZoomImageViewEventWell _imageViewSimple;
    private PanNoZoomImageViewEventWell _imageViewCannotZoom;

    private TextView _captionView;
    /**
     * Non-null while a reload started by onLoad is pending; onLoad tests it so a second reload is
     * not started, and postExecute resets it to null.
     */
    private BitmapLoaderdAsync _bitmapLoaderAsync = null;
    private LEImageType _behaviorType;

    /**
     * Reset to an empty string at the start of onPreload, then set by buildSourceFile for pan-zoom
     * folders, by the chosen FileSource, or by showImageFileFromPersistence; it is also the cache
     * key source for reloads.
     */
    protected String _imagePath;
    protected String _uniqueId = "";
    /**
     * Set when the cache evicts this image or removeBitmapFromCache drops it; onLoad uses it to
     * decide whether to reload, and BitmapLoaderdAsync clears it once the image is back.
     */
    protected boolean _bitmapRemoved = false;
    protected boolean _isShadowDisplay;
    /**
     * Holds the last bitmap that bitmapWithPath decoded with inSampleSize above 1, i.e. the
     * preview-quality one.
     */
    protected Bitmap _lowResBitmap = null;
    protected boolean _kenBurnsAutoStart;
    protected boolean _isActivatedKenBurns;
    protected boolean _isLoaded;
    protected boolean _isStarted;
    /**
     * When true, onPreload does not load and internalDisplayImageBitmap drops bitmaps that are not
     * forced; setFactorScale then loads once the parent scale exceeds 1.
     */
    protected boolean _isLoadOnlyAfterScale;
    protected boolean _enableFilterColor;
    protected boolean _isBestQualityKept;
    /**
     * Cleared by executeCameraCapture so that the next loadBitmapFromPersistence drops the cached
     * bitmap of the capture path once and decodes the new photo.
     */
    protected boolean _persistenceBitmapAlreadyLoaded;
    /**
     * Used by onEntryRemoved to move the view clean-up onto the handler's thread when the cache
     * calls back from another thread.
     */
    private Handler _handler = SafeHandler.getInstance().createHandler();
    private LEImageEventWellListener _gestureDetector;
    /**
     * Prepended to the path before hashing in both bitmapWithPath and removeBitmapFromCache, so
     * the same file can live in the cache under separate keys per prefix.
     */
    protected String _prefixCacheName;

    /**
     * Picks which image view buildUI creates and getImageView returns; Background maps to the
     * plain ImageView.
     */
    public enum LEImageType
    {
        KenBurns,
        PanZoom,
        Background,
        PanCannotZoom
    }

    public LEImage(Context context)
    {
        // Ken Burns is the default mode.
        this(context, LEImageType.KenBurns);
    }

    public LEImage(Context context, LEImageType type) {
        // The flags are set before buildUI because buildUI reads _behaviorType;
        // setWillNotDraw(false) lets this view group draw itself, which a ViewGroup skips by
        // default.
        super(context);

        _behaviorType = type;
        _kenBurnsAutoStart = true;
        _isActivatedKenBurns = true;
        _isLoaded = false;
        _isStarted = false;
        _isLoadOnlyAfterScale = false;
        _enableFilterColor = false;
        _isBestQualityKept = false;

        _gestureDetector = new LEImageEventWellListener(this);
        setWillNotDraw(false);

        buildUI();
    }

    /**
     * Returns the longest decode side in pixels. Only a full-content image (relative rect exactly
     * 0,0,1,1) without a Ken Burns description is sized to the element; everything else, including
     * a null description, gets 2048. Example: bounds 800x600 give 800; unsized bounds on a
     * 1080x1920 screen give 1920; bounds 3000x1000 give 2048.
     */
    private int computeMaxSize() {
        int maxSize;
        if (_layoutElementDescription != null
                && _layoutElementDescription.getKenBurnsDescription() == null &&
                _layoutElementDescription.getRelativeContentRect() != null &&
                _layoutElementDescription.getRelativeContentRect() != null &&
                _layoutElementDescription.getRelativeContentRect().equals(new RectF(0, 0, 1, 1))) {
            maxSize = Math.max((int) _bounds.size.width, (int) _bounds.size.height);
            // Bounds are not measured yet, so the larger screen side is used instead.
            if (maxSize <= 0 && _screenSize != null) {
                maxSize = Math.max(_screenSize.x, _screenSize.y);
            }
            // The 2048 cap is applied only to a positive value; a zero or negative size is passed
            // on unchanged.
            if (maxSize > 0) {
                maxSize = Math.min(2048, maxSize);
            }
        }
        else {
            maxSize = 2048;
        }
        return maxSize;
    }

    /**
     * Ensures a file exists at the path by creating an empty one if needed. An IOException is
     * ignored and the File is returned either way.
     */
    private File createImageFile(String imagePath)
    {
        File createdFile = new File(imagePath);
        if (!createdFile.exists())
        {
            try
            {
                createdFile.createNewFile();
            }
            catch (IOException e)
            {
                // not supposed to happen
            }
        }
        return createdFile;
    }

    /**
     * Builds the capture paths as persistence folder, then "LEDraw", then the element ID followed
     * by the ratio and ".jpg". For example, ID "abc" with ratio 0.75 gives
     * ".../LEDraw/abc0.75.jpg". Equal ratios therefore produce one shared path.
     */
    private Intent createTakePictureIntent(float vRatio, float hRatio)
    {
        Persistor persitor = Persistor.getInstance();

        String verticalLayoutElementImagePath = persitor.getPersistanceFolderPath() + java.io.File.separator + "LEDraw" + java.io.File.separator + this.getLayoutElementDescription().getID()
                + vRatio + ".jpg";
        String horizontalLayoutElementImagePath = persitor.getPersistanceFolderPath() + java.io.File.separator + "LEDraw" + java.io.File.separator + this.getLayoutElementDescription().getID()
                + hRatio + ".jpg";

        // Both files are created up front, so the paths already exist on disk when the intent is
        // sent.
        createImageFile(verticalLayoutElementImagePath);
        createImageFile(horizontalLayoutElementImagePath);

        // These keys must match the ones loadBitmapFromPersistence reads back and
        // showImageFileFromPersistence clears.
        LEPersistance.getInstance().addLEEntry(_layoutElementDescription.getID(), "vertical_screenshot_path", verticalLayoutElementImagePath);
        LEPersistance.getInstance().addLEEntry(_layoutElementDescription.getID(), "horizontal_screenshot_path", horizontalLayoutElementImagePath);

        Intent intent = new Intent(getContext(), CameraCaptureActivity.class);
        intent.putExtra("LayoutElementVRatio", vRatio);
        intent.putExtra("LayoutElementHRatio", hRatio);
        intent.putExtra("VerticalLayoutElementImagePath", verticalLayoutElementImagePath);
        intent.putExtra("horizontalLayoutElementImagePath", horizontalLayoutElementImagePath);

        return intent;
    }

    /**
     * Counts only bitmap drawables; null or any other drawable type counts as 0 bytes.
     */
    private long drawableSize(Drawable d)
    {
        if (d == null || !(d instanceof BitmapDrawable))
        {
            return 0;

        }

        return BitmapUtils.getAllocationByteCount(((BitmapDrawable) d).getBitmap());
    }

    /**
     * Does nothing outside Ken Burns mode. The relative content rect is always forwarded when
     * present, but the curve, fit mode, delay and duration are applied only when Ken Burns is
     * activated and a description exists.
     */
    private void initKenBurnsImageView(LEImageDescription.KenBurnsDescription kenburnsDesc) {

        if (_behaviorType != LEImageType.KenBurns)
        {
            return;
        }

        if (_imageViewKenBurns != null && _layoutElementDescription != null && _layoutElementDescription.getRelativeContentRect() != null) {
            _imageViewKenBurns.setRelativeContentRect(_layoutElementDescription.getRelativeContentRect());
        }

        if (_isActivatedKenBurns && kenburnsDesc != null)
        {
            _imageViewKenBurns.setCurve(kenburnsDesc.getKenBurnsCurve());
            _imageViewKenBurns.setFitMode(kenburnsDesc.getKenBurnsMode());
            _imageViewKenBurns.setDelay(kenburnsDesc.getKenBurnsDelay());
            _imageViewKenBurns.setDuration(kenburnsDesc.getKenBurnsDuration());
        }
    }

    /**
     * When load-only-after-scale is on and the display is not forced, the bitmap is dropped and
     * _isLoaded stays unchanged. _isLoaded is set before the view update, so it stays true even if
     * setting the bitmap throws.
     */
    private void internalDisplayImageBitmap(Bitmap bmp, boolean forceDisplay) {
        if (!_isLoadOnlyAfterScale || forceDisplay) {
            _isLoaded = true;
            try
            {
                getImageView().setImageBitmap(bmp);
                setLoadContentState(LoadState.Loaded);
            }
            catch (Exception e)
            {
                Log.e("LEImage", "Error with decodeFile.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Preview mode decodes with inSampleSize 4, i.e. a quarter of the width and height, about 1/16
     * of the pixels. The decode runs in the background and the result is shown through
     * displayImageBitmap. With an empty path nothing happens, and the current image stays.
     */
    private void loadResourceAsynch(boolean usePreviewMode) {

        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = 1;
        if (usePreviewMode) {
            bitmapOptions.inSampleSize = 4;
        }

        // The size is computed on the calling thread, before the task starts, so it reflects the
        // bounds at call time.
        final int maxSize = computeMaxSize();

        if (!TextUtils.isEmpty(_imagePath)) {
            AsyncTask<Object, Object, Bitmap> task = new AsyncTask<Object, Object, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Object... params) {
                    Bitmap imageBitmap = null;
                    try
                    {
                        // Exceptions are caught here; an OutOfMemoryError is handled inside
                        // bitmapWithPath with its own retry.
                        imageBitmap = bitmapWithPath(_imagePath, true, maxSize, bitmapOptions);

                    }
                    catch (Exception e)
                    {
                        Log.e("LEImage", "Error with decodeFile.");
                        e.printStackTrace();
                    }
                    return imageBitmap;
                }

                @Override
                protected void onPostExecute(Bitmap imageBitmap) {
                    // A null or recycled result is dropped, so a failed decode leaves whatever
                    // image the view already shows.
                    if (!(imageBitmap == null || imageBitmap.isRecycled())) {
                        displayImageBitmap(imageBitmap);
                    }
                }
            };
            // THREAD_POOL_EXECUTOR lets several elements decode in parallel instead of waiting on
            // AsyncTask's default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    public static void runActionFullscreen(Context context, LayoutElementDescription layoutElementDescription) {
        // Opens the images collection full-screen at index 0 and dispatches event 1051 only when
        // the context is an AVEReaderContext. The final cast requires the context to be an
        // Activity.
        Intent intent = new Intent(context, LEImagesCollectionFullScreenActivity.class);
        intent.putExtra("ExtraDescription", layoutElementDescription);
        intent.putExtra("ExtraDiaporamaIndex", 0);
        if (context instanceof AVEReaderContext) {
            EventBusUtils.dispatchLEEvent((AVEReaderContext) context, 1051, layoutElementDescription);
        }
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(android.R.anim.fade_in, 0);
    }

    /**
     * The flag is stored even while the view runs and is read again by onStart and
     * BitmapDisplayer; calls in other modes are ignored.
     */
    public void autoStartKenburns(final boolean start) {
        if (_behaviorType != LEImageType.KenBurns) {
            return;
        }
        _kenBurnsAutoStart = start;
        _imageViewKenBurns.setAutoStart(_kenBurnsAutoStart);
    }

    /**
     * Returns the bitmap of the image at the given path, taken from the cache or decoded from the file.
     * 
     * @param path
     *            Path of the file of the image to decode.
     * @return the bitmap, or null if it could not be decoded
     */
    protected Bitmap bitmapWithPath(final String path) {
        // Fresh Options keep the default sample size, so this overload never fills _lowResBitmap
        // and always allows one retry on memory shortage.
        return bitmapWithPath(path, true, computeMaxSize(), new BitmapFactory.Options());
    }

    /**
     * Returns the bitmap of the image at the given path, taken from the cache or decoded from the file.
     * On memory shortage the cache is cleared and, if retry is set, the image is decoded again at a smaller size.
     *
     * @param path
     *            Path of the file of the image to decode.
     * @return the bitmap, or null if it could not be decoded
     */
    protected Bitmap bitmapWithPath(final String path, boolean retry, int maxSize, BitmapFactory.Options options) {
        final BitmapCache c = BitmapCache.getInstance(getContext());
        // The key derivation must stay identical to removeBitmapFromCache, or removals would miss
        // the entries made here.
        String cacheKey = path;
        if (_prefixCacheName != null) {
            cacheKey = _prefixCacheName + path;
        }
        String hashKey = MD5.getHashString(cacheKey);
        // The cache lookup is given this element, and a recycled hit is treated like a miss and
        // decoded again.
        Bitmap imageBitmap = c.get(hashKey, this);

        if (imageBitmap == null || imageBitmap.isRecycled()) {
            try
            {
                // For the isZaveCrypted content, background enrichments are read through the
                // factory's stream and other images through a plain file stream. The finally block
                // closes the stream even when decoding throws.
                if (InputStreamFactory.getInstance().isZaveCrypted())
                {
                    InputStream inputStream = null;
                    try
                    {
                        if (_layoutElementDescription.isBackgroundEnrichment())
                        {
                            inputStream = InputStreamFactory.getInstance().createInputStream(path);
                        }
                        else
                        {
                            inputStream = new FileInputStream(path);
                        }

                        imageBitmap = BitmapUtils.getOptimizedBitmap(path, inputStream, maxSize, options);
                    }
                    finally
                    {
                        IOUtils.closeQuietly(inputStream);

                    }
                }
                else if (_isShadowDisplay)
                {
                    // The shadow is added only on the unencrypted path: a 10-pixel black border on
                    // all four sides around the decoded bitmap.
                    int borderSpaceWidth = 10;
                    int shadowColor = Color.BLACK;

                    imageBitmap = BitmapUtils.getOptimizedBitmap(path, maxSize, options);
                    imageBitmap = BitmapUtils.addAllAroundShadow(imageBitmap, new Rect(borderSpaceWidth, borderSpaceWidth, borderSpaceWidth, borderSpaceWidth), shadowColor);
                }
                else
                {
                    imageBitmap = BitmapUtils.getOptimizedBitmap(path, maxSize, options);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                // The whole shared cache is cleared, not just this entry, to free memory for the
                // retry.
                c.clear();

                // The retry runs at 512 pixels with retry false, so the recursion stops after one
                // attempt; a second memory failure returns null.
                if (retry)
                {
                    imageBitmap = bitmapWithPath(path, false, 512, options);
                }
            }
        }

        // Cache hits count too: any call with a sample size above 1 records its result as the
        // low-resolution bitmap.
        if (options.inSampleSize > 1) {
            _lowResBitmap = imageBitmap;
        }

        return imageBitmap;
    }

    protected void buildImageView()
    {
        // Each builder inserts its view at index 0, so it stays beneath the caption view that
        // buildUI adds last.
        _imageView = new ImageView(getContext());
        _imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(_imageView, 0);
    }

    protected void buildImageViewCannotZoom()
    {
        // Also called by BitmapDisplayer on each display, which replaces the pan-only view with a
        // freshly built one.
        _imageViewCannotZoom = new PanNoZoomImageViewEventWell(getContext());
        _imageViewCannotZoom.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _imageViewCannotZoom.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(_imageViewCannotZoom, 0);
    }

    protected void buildImageViewSimple()
    {
        _imageViewSimple = new PanZoomImageViewEventWell(getContext());
        _imageViewSimple.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _imageViewSimple.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(_imageViewSimple, 0);
    }

    protected void buildImageViewWithKenBurns()
    {
        _imageViewKenBurns = new KenBurnsImageView(getContext());
        _imageViewKenBurns.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _imageViewKenBurns.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(_imageViewKenBurns, 0);
    }

    /**
     * Without best quality, the thumbnail comes first. If there is none, a pan-zoom element sets
     * _imagePath to folder/<folderName>.<format> and returns no source; e.g. "/d/pz1" with "jpg"
     * gives "/d/pz1/pz1.jpg". Other elements use the full file source. Either way, an existing
     * getFilePath file can still become the source. With best quality, the full source is
     * preferred, then an image inside a pan-zoom folder, then the thumbnail.
     */
    public FileSource buildSourceFile()
    {
        FileSource source = null;

        if (!_isBestQualityKept)
        {
            source = _layoutElementDescription.getThumbSource();
            if (source == null)
            {
                if (_layoutElementDescription.isPanZoom())
                {
                    _imagePath = _layoutElementDescription.getFileSource().getAbsoluteFilePath();

                    File filePath = new File(_imagePath);
                    String fileName = filePath.getName();

                    // Adds a separator only when the folder path lacks a trailing one, so paths do
                    // not end up with doubled separators.
                    String separatorFile = _imagePath.endsWith(File.separator) ? "" : File.separator;
                    _imagePath += separatorFile + fileName + "." + _layoutElementDescription.getPZReelImageFormat();
                }
                else
                {
                    source = _layoutElementDescription.getFileSource();
                }

                // This fallback also runs after the pan-zoom branch; onPreload then keeps the
                // _imagePath set above because it is no longer empty.
                if (source == null && _layoutElementDescription.getFileName() != null)
                {
                    File file = new File(_layoutElementDescription.getFilePath());
                    if (file.exists())
                    {
                        source = new FileSource();
                        source.setRelativePath(file.getName());
                        source.setAbsoluteFilePath(file.getParent() + File.separator + file.getName());
                        source.setType(Constants.FileSourceType.File);
                    }
                }
            }
        }
        else
        {
            source = _layoutElementDescription.getFileSource();
            if (source != null)
            {
                File f = new File(source.getAbsoluteFilePath());
                // Only an existing directory for a pan-zoom element falls through; a plain image,
                // a missing path or a regular file is returned as is.
                if (!_layoutElementDescription.isPanZoom() || !f.exists() || f.isFile())
                {
                    return source;
                }

                // Pan-zoom folder: look for the full image inside it
                FileSource f2 = new FileSource();
                f2.setAbsoluteFilePath(_layoutElementDescription.getFileSource().getAbsoluteFilePath() + File.separator + _layoutElementDescription.getFileName());
                f = new File(f2.getAbsoluteFilePath());

                if (f.exists() && f.isFile())
                {
                    return f2;
                }
            }
            source = _layoutElementDescription.getThumbSource();
        }

        return source;
    }

    protected void buildUI()
    {
        _captionView = new TextView(getContext());
        _captionView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(25), Gravity.BOTTOM));
        _captionView.setBackgroundColor(Color.argb(150, 50, 50, 50));
        _captionView.setPadding(Pixels.convertDipsToPixels(8), 0, Pixels.convertDipsToPixels(8), 0);
        _captionView.setGravity(Gravity.CENTER);
        _captionView.setTextSize(14);
        _captionView.setSingleLine();
        _captionView.setEllipsize(TextUtils.TruncateAt.END);
        _captionView.setTextColor(Color.WHITE);
        _captionView.setVisibility(GONE);

        if (_behaviorType == LEImageType.KenBurns)
        {
            buildImageViewWithKenBurns();
        }
        else if (_behaviorType == LEImageType.PanZoom)
        {
            buildImageViewSimple();
        }
        else if (_behaviorType == LEImageType.PanCannotZoom)
        {
            buildImageViewCannotZoom();
        }
        else
        {
            buildImageView();
        }
        addView(_captionView);
    }

    @Override
    public void destroy()
    {
        // Cache entries are freed only when the cache is near its limit; otherwise the bitmap
        // stays cached for a quick return. removeBitmapFromCache also sets _bitmapRemoved so
        // onLoad reloads.
        _isLoaded = false;
        BitmapCache c = BitmapCache.getInstance(getContext());
        if (c.isNearLimit())
        {
            c.remove(_uniqueId);
            if (!TextUtils.isEmpty(_imagePath))
            {
                removeBitmapFromCache(_imagePath);
            }
        }
    }

    public void disableColorFilter()
    {
        // Only the Ken Burns or pan-zoom drawable is filtered, Ken Burns first. The flag flips
        // even when no drawable was touched, so a later bitmap is not tinted or untinted
        // automatically.
        if (_enableFilterColor)
        {
            if (_imageViewKenBurns != null && _imageViewKenBurns.getDrawable() != null)
            {
                _imageViewKenBurns.getDrawable().setColorFilter(null);
            }
            else if (_imageViewSimple != null && _imageViewSimple.getDrawable() != null)
            {
                _imageViewSimple.getDrawable().setColorFilter(null);
            }
            _enableFilterColor = false;

            invalidate();
        }
    }

    public void displayCaptionText()
    {
        // The caption is shown only when the description enables it and its text is non-empty;
        // otherwise the text is cleared and the view hidden.
        SafeHandler.getInstance().postAndWait(new Runnable()
        {

            @Override
            public void run()
            {
                if (_layoutElementDescription.isShowedCaption()
                        && !_layoutElementDescription.getCaption().contentEquals(""))
                {
                    _captionView.setText(_layoutElementDescription.getCaption());
                    _captionView.setVisibility(VISIBLE);
                }
                else
                {
                    _captionView.setText("");
                    _captionView.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * Called from decode callbacks, showImageFileFromPersistence and setBitmapFromFileSource, and
     * hands the work to SafeHandler.postAndWait. A null bitmap clears the image.
     */
    public void displayImageBitmap(final Bitmap bmp) {
        BitmapDisplayer displayer = new BitmapDisplayer(bmp);
        SafeHandler.getInstance().postAndWait(displayer);
    }

    public void enableColorFilter()
    {
        if (!_enableFilterColor)
        {
            if (_imageViewKenBurns != null && _imageViewKenBurns.getDrawable() != null)
            {
                // 0x77000000 is an ARGB partly transparent black, and SRC_ATOP draws it only over
                // the image's opaque pixels, darkening them.
                _imageViewKenBurns.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
            }
            else if (_imageViewSimple != null && _imageViewSimple.getDrawable() != null)
            {
                _imageViewSimple.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
            }
            _enableFilterColor = true;

            invalidate();
        }
    }

    /**
     * Changes only later setup in initKenBurnsImageView and the amplitude case of BitmapDisplayer;
     * it does not stop an animation already running.
     */
    public void enableKenBurns(final boolean enabled) {
        _isActivatedKenBurns = enabled;
    }

    @Override
    public void executeCameraCapture(AveActionPhotoCapture actionPhotoCapture)
    {
        // Only action type 832 is handled; the orientation ratio for 1 is passed as the vertical
        // ratio and the one for 2 as the horizontal ratio.
        if (actionPhotoCapture.getType() == 832)
        {
            Intent intent = createTakePictureIntent(actionPhotoCapture.getOrientationRatio(1), actionPhotoCapture.getOrientationRatio(2));
            getContext().startActivity(intent);
            // Cleared so the next loadBitmapFromPersistence evicts the cached old capture and
            // decodes the newly written file.
            _persistenceBitmapAlreadyLoaded = false;
        }
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener()
    {
        return _gestureDetector;
    }

    protected ImageView getImageView() {
    	// Maps each mode to its own view, with Background falling through to the plain ImageView.
    	return (_behaviorType == LEImageType.KenBurns) ? _imageViewKenBurns : (_behaviorType == LEImageType.PanZoom) ? _imageViewSimple : (_behaviorType == LEImageType.PanCannotZoom) ? _imageViewCannotZoom : _imageView;
    }

    public KenBurnsImageView getKenBurnsImageView()
    {
        return _imageViewKenBurns;
    }

    public PanNoZoomImageViewEventWell getPanCannotZoomImageViewEventWell()
    {
        return _imageViewCannotZoom;
    }

    public PanZoomImageViewEventWell getPanZoomImageViewEventWell()
    {
        return _imageViewSimple;
    }

    public String getPrefixCacheName() {
        return _prefixCacheName;
    }

    public boolean isBestQualityKept() {
        return _isBestQualityKept;
    }

    public boolean isKenBurnsActivated() {
        // Depends only on the mode and the built view, not on _isActivatedKenBurns set by
        // enableKenBurns.
        return (_imageViewKenBurns != null && _behaviorType == LEImageType.KenBurns);
    }

    public boolean isKenBurnsReady() {
        return _imageViewKenBurns.isKenBurnsReady();
    }

    /**
     * Picks the persisted capture path for the current orientation, portrait or landscape only.
     * The first call after a capture drops that path from the cache so the new file is decoded.
     * Returns true only when a bitmap was shown; for example, portrait with no stored vertical
     * path returns false.
     */
    public boolean loadBitmapFromPersistence()
    {
        String vPath = LEPersistance.getInstance().getLEEntry(_layoutElementDescription.getID(), "vertical_screenshot_path", "");
        String hPath = LEPersistance.getInstance().getLEEntry(_layoutElementDescription.getID(), "horizontal_screenshot_path", "");
        if (!TextUtils.isEmpty(vPath) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (!_persistenceBitmapAlreadyLoaded)
            {
                removeBitmapFromCache(vPath);
                _persistenceBitmapAlreadyLoaded = true;
            }
            return showImageFileFromPersistence(vPath, "vertical_screenshot_path");
        }
        else if (!TextUtils.isEmpty(hPath) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if (!_persistenceBitmapAlreadyLoaded)
            {
                removeBitmapFromCache(hPath);
                _persistenceBitmapAlreadyLoaded = true;
            }
            return showImageFileFromPersistence(hPath, "horizontal_screenshot_path");
        }
        return false;
    }


    @Override
    public void onActivityResume()
    {
        super.onActivityResume();

        // Rereads the persisted capture on each resume; after a capture, the cleared flag makes
        // this first read evict the older cached bitmap.
        loadBitmapFromPersistence();
    }

    @Override
    protected long onComputeMemorySize()
    {
        // Only the plain and Ken Burns views are counted; the pan-zoom and pan-only drawables add
        // nothing here.
        long byteCount = 0;
        byteCount += _imageView != null ? drawableSize(_imageView.getDrawable()) : 0;
        byteCount += _imageViewKenBurns != null ? drawableSize(_imageViewKenBurns.getDrawable()) : 0;
        return byteCount;
    }

    @Override
    public void onDestroy()
    {
    }

    @Override
    public void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue)
    {
        // Reacts only to evictions, not to explicit removals, and only while the element is off
        // the current page or its window is not visible, so an image on screen is never blanked.
        if (evicted && (!isInCurrentPage() || !(getWindowVisibility() == View.VISIBLE)))
        {
            Runnable task = new Runnable()
            {

                @Override
                public void run()
                {
                    _bitmapRemoved = true;
                    ImageView imageView = getImageView();
                    imageView.setImageBitmap(null);
                    setLoadContentState(LoadState.None);
                }
            };
            // View changes must happen on the main thread, so the clean-up runs directly there or
            // is posted through _handler.
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                task.run();
            }
            else
            {
                _handler.post(task);
            }
            if (Debug.LOGENABLED)
                Log.i("Debug", "LEImage onEntryRemoved " + key);
        }
    }

    @Override
    public void onLoad()
    {
        // Reloads only when the bitmap was removed and no reload is pending. The persisted capture
        // check below runs either way and can replace that image.
        if (_bitmapRemoved && _bitmapLoaderAsync == null)
        {
            setLoadContentState(LoadState.Loading);
            _bitmapLoaderAsync = new BitmapLoaderdAsync(_imagePath);
            _bitmapLoaderAsync.executeOnExecutor(sExecutor);
        }

        loadBitmapFromPersistence();
    }

    @Override
    public void onParentVisibleRectChange(Constants.Rect parentRect, Constants.Rect parentRealVisibleRect)
    {
    }

    @Override
    public void onPause()
    {
        // Stops a running Ken Burns animation and cancels a pending reload; _isStarted false keeps
        // BitmapDisplayer from starting the animation while paused.
        if (isKenBurnsActivated() && _imageViewKenBurns.isAnimationRunning())
            _imageViewKenBurns.stopAnimationWithCurrent();

        if (_bitmapLoaderAsync != null)
        {
            _bitmapLoaderAsync.cancel();
        }

        _isStarted = false;
    }

    @Override
    public void onPreload() {
    	// The screen size is read only once per process because the field is static.
    	if (_screenSize == null) {
    		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    		Point size = new Point();
    		wm.getDefaultDisplay().getSize(size);
    		_screenSize = size;
    	}

    	initKenBurnsImageView(_layoutElementDescription.getKenBurnsDescription());

        // An element whose DP visibility is off loads a quarter-scale preview first.
        boolean usePreviewMode = !getDPVisibility();

        displayCaptionText();

        // Load image, decode it async and show it in ImageView
        FileSource imageSource;

        // Cleared so that only buildSourceFile, the chosen source or a persisted capture sets the
        // path for this load.
        _imagePath = "";
        boolean isBackgroungEnrichmentAlreadyLoadedFromPersistence = loadBitmapFromPersistence();

        // A transparent element with no best quality, outside pan-only mode and with no persisted
        // capture shows no image at all.
        if (_layoutElementDescription.isTransparentInLayout() && !_isBestQualityKept && _behaviorType != LEImageType.PanCannotZoom && isBackgroungEnrichmentAlreadyLoadedFromPersistence == false) {
        	setBackgroundColor(Color.TRANSPARENT);
            getImageView().setImageBitmap(null);
        }
        else if (isBackgroungEnrichmentAlreadyLoadedFromPersistence == false){

        	imageSource = buildSourceFile();
        	// An empty path means buildSourceFile did not set a pan-zoom path, so the source's
        	// path is used.
        	if (_imagePath.equals("") && imageSource != null) {
        		_imagePath = imageSource.getAbsoluteFilePath();
        	}

        	if (!TextUtils.isEmpty(_imagePath) && !_isLoadOnlyAfterScale) {
        		// Ken Burns marks itself loaded when decoding starts; other modes set _isLoaded
        		// only when internalDisplayImageBitmap shows the bitmap.
        		if (_behaviorType == LEImageType.KenBurns) {
        			_isLoaded = true;
        		}
        		try {
        			// Load image, decode it to Bitmap and return Bitmap to callback
                    loadResourceAsynch(usePreviewMode);
        		}
        		catch (Exception e) {
        			Log.e("LEImage", "Error with decodeFile.");
        			e.printStackTrace();
        		}
        	}
        }
    }

    @Override
    public void onStart()
    {
        // When the image is not ready yet, the animation is started later by BitmapDisplayer,
        // which checks the _isStarted set below.
        if (isKenBurnsActivated())
        {
            _imageViewKenBurns.setAutoStart(_kenBurnsAutoStart);

            if (_kenBurnsAutoStart && isKenBurnsReady())
            {
                _imageViewKenBurns.startDelayedAnimation();
            }
        }
        _isStarted = true;
    }

    @Override
    public void onUnload()
    {
        // Resets the Ken Burns animation and pan-zoom position so the element starts fresh when it
        // is next shown.
        if (isKenBurnsActivated())
            _imageViewKenBurns.reinit();
        if (_behaviorType == LEImageType.PanZoom)
            _imageViewSimple.resetPanZoom();
    }

    public void recycleImageBitmap() {
        // The bitmap is detached from the view before it is recycled, so the view never draws a
        // recycled bitmap; a non-bitmap drawable would fail this cast.
        BitmapDrawable bmpDrawable = (BitmapDrawable) getImageView().getDrawable();
        if (bmpDrawable != null) {
            getImageView().setImageBitmap(null);
            bmpDrawable.getBitmap().recycle();
        }
    }

    /**
     * Mirrors the key derivation in bitmapWithPath and sets _bitmapRemoved so the next onLoad
     * reloads the image.
     */
    protected void removeBitmapFromCache(String path) {
        String cacheKey = path;
        if (_prefixCacheName != null) {
            cacheKey = _prefixCacheName + path;
        }
        String hashKey = MD5.getHashString(cacheKey);
        BitmapCache.getInstance(getContext()).remove(hashKey);
        _bitmapRemoved = true;
    }

    /**
     * Notifies OnLEImageFullScreenListener listeners, resolves the image path and opens
     * LEImageFullScreenActivity. A non-pan-zoom element uses its file source path. A pan-zoom
     * source that is a file is used directly; otherwise tiles are assumed, with folder/fileName if
     * it exists, else folder/<last segment>.<format>; e.g. "/a/pz" with "jpg" gives
     * "/a/pz/pz.jpg".
     */
    public void runFullscreenMode()
    {
        final DispatchListenersManager dispatcherManager = DispatchListenersManager.getInstance();
        dispatcherManager.perform(new DispatchEvent<OnLEImageFullScreenListener>(OnLEImageFullScreenListener.class)
        {
            @Override
            public void dispatch(OnLEImageFullScreenListener callbackListener)
            {
                callbackListener.onLEImageFullScreen(LEImage.this);
            }
        });

        //full screen mode
        String absoluteFilePath = _layoutElementDescription.getFileSource().getAbsoluteFilePath();
        String imagePath = absoluteFilePath;
        String fileName = _layoutElementDescription.getFileName();
        boolean isPanzoomImage = _layoutElementDescription.isPanZoom();
        boolean isUsingTiles = false;

        if (isPanzoomImage)
        {
            File initialFile = new File(absoluteFilePath);
            if (initialFile.exists() && initialFile.isFile())
            {
                imagePath = absoluteFilePath;
            }
            else
            {
                isUsingTiles = true;

                String separatorFile = absoluteFilePath.endsWith("/") ? "" : "/";
                String testPath = absoluteFilePath + separatorFile + fileName;

                if (new File(testPath).exists())
                {
                    imagePath = testPath;
                }
                else
                {
                    String[] strTab = absoluteFilePath.split("/");

                    String lastElement = strTab[strTab.length - 1];

                    imagePath = absoluteFilePath + separatorFile + lastElement + "." + _layoutElementDescription.getPZReelImageFormat();
                }
            }

        }

        // The real image size comes from the pan-zoom size in the description and is passed as
        // width and height extras.
        Rect imgSizeToApply = _layoutElementDescription.getPZSizeToApply();

        Intent intent = new Intent(getContext(), LEImageFullScreenActivity.class);
        intent.putExtra("ImagePath", imagePath);
        intent.putExtra("ImageCaption", _layoutElementDescription.getFullScreenCaption());
        intent.putExtra("bckColor", _layoutElementDescription.getCellBackgroundColor());
        intent.putExtra("usingTiles", isUsingTiles);
        intent.putExtra("panZoom", isPanzoomImage);
        intent.putExtra("tileSize", _layoutElementDescription.getPZTileWidth());
        intent.putExtra("imageFormat", _layoutElementDescription.getTilesExtension());
        intent.putExtra("imgRealWidth", imgSizeToApply.width());
        intent.putExtra("imgRealH", imgSizeToApply.height());

        if (getContext() instanceof AVEReaderContext)
        {
            EventBusUtils.dispatchLEEvent((AVEReaderContext) getContext(), 1051, getLayoutElementDescription());
        }

        getContext().startActivity(intent);
        // The fade transition is applied only when the context is an Activity.
        if (getContext() instanceof Activity)
        {
            ((Activity) getContext()).overridePendingTransition(android.R.anim.fade_in, 0);
        }
    }

    /**
     * Takes effect at the next onPreload, through buildSourceFile.
     */
    public void setBestQualityKept(boolean bestQualityKept) {
        _isBestQualityKept = bestQualityKept;
    }

    /**
     * Decodes on the calling thread, not asynchronously; an empty path displays null, which clears
     * the image.
     */
    public void setBitmapFromFileSource(FileSource source) {
        Bitmap imageBitmap = null;
        if (!TextUtils.isEmpty(source.getAbsoluteFilePath())) {
        	imageBitmap = bitmapWithPath(source.getAbsoluteFilePath());
        }
        displayImageBitmap(imageBitmap);
    }

    @Override
    public void setFactorScale(double factorScale)
    {
        // With load-only-after-scale, the first zoom above 1 starts a single load, and _isLoaded
        // blocks repeats. Returning to 1 or below calls destroy, which resets _isLoaded, so
        // zooming in again reloads.
        super.setFactorScale(factorScale);
        if (_isLoadOnlyAfterScale)
        {
            if (_parentScale > 1 && !_isLoaded)
            {
                _isLoaded = true;
                LoaderAsyncTask loader = new LoaderAsyncTask();
                loader.execute();
            }
            else if (_parentScale <= 1)
            {
                destroy();
            }
        }
    }

    public void setImageBitmap(final Bitmap imageBitmap)
    {
        this.getImageView().setImageBitmap(imageBitmap);
    }

    public void setIsShadowDisplay(boolean isShadowDisplay) {
        _isShadowDisplay = isShadowDisplay;
    }

    public void setLoadOnlyAfterScale(boolean loadOnlyScale) {
        _isLoadOnlyAfterScale = loadOnlyScale;
    }

    public void setOffsetForCaption(final int offset) {
        // Each call builds fresh layout params; an offset of -1 leaves the bottom margin at 0.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(25), Gravity.BOTTOM);
        if (offset != -1) {
            lp.bottomMargin = offset;
        }
        _captionView.setLayoutParams(lp);
    }

    public void setPrefixCacheName(String prefixCacheName) {
        _prefixCacheName = prefixCacheName;
    }

    @Override
    public void setVisibility(int visibilty) {
        // The visibility is read before it changes, so only real visible/invisible transitions
        // trigger work.
        int lastPageVisibility = getVisibility();
        super.setVisibility(visibilty);

        if (visibilty == View.VISIBLE && lastPageVisibility != View.VISIBLE) {
        	// From invisible to visible
            loadResourceAsynch(false);
        }
        //View is invisible
        else if (visibilty != View.VISIBLE && lastPageVisibility == View.VISIBLE && getImageView() != null) {
            // Becoming hidden clears the image, queues a preview-size decode and re-adds the view
            // at index 0 so it stays beneath the caption.
            removeView(getImageView());
            if (getImageView().getDrawable() != null) {
                Bitmap bmp = ((BitmapDrawable) getImageView().getDrawable()).getBitmap();
                getImageView().setImageBitmap(null);
            }
            loadResourceAsynch(true);
            addView(getImageView(), 0);
        }
    }

    /**
     * Decodes on the calling thread. A missing file clears the stored persistence entry, so later
     * calls skip it. On success, _imagePath points at the capture so reloads and cache removals
     * use it.
     */
    public boolean showImageFileFromPersistence(String path, String key)
    {
        boolean valueReturned = false;
        Bitmap scaledBitmap = null;

        File screenshot = new File(path);
        if (screenshot.exists())
        {
            scaledBitmap = bitmapWithPath(path);
        }
        else
        {
            LEPersistance.getInstance().addLEEntry(_layoutElementDescription.getID(), key, "");
        }

        if (!(scaledBitmap == null || scaledBitmap.isRecycled()))
        {
            _imagePath = path;
            displayImageBitmap(scaledBitmap);
            valueReturned = true;
        }

        this.requestLayout();
        this.invalidate();

        return valueReturned;
    }

    public void startAnimationKenburns()
    {
        // Both start methods do nothing outside Ken Burns mode.
        if (_behaviorType != LEImageType.KenBurns)
        {
            return;
        }

        _imageViewKenBurns.startAnimation();
    }

    public void startDelayedAnimationKenburns() {
        if (_behaviorType != LEImageType.KenBurns) {
            return;
        }
        _imageViewKenBurns.startDelayedAnimation();
    }

    @Override
    public void startFullscreen()
    {
        runFullscreenMode();
    }

    /**
     * Reloads an evicted image on the shared executor. doInBackground reads _imagePath at run time
     * rather than the constructor argument, and postExecute sets even a null result, then clears
     * the reload flags.
     */
    private class BitmapLoaderdAsync extends Task<String, Bitmap>
    {

        public BitmapLoaderdAsync(String param)
        {
            super(param);
        }

        @Override
        public Bitmap doInBackground()
        {
            return !isCancelled() ? bitmapWithPath(_imagePath) : null;
        }

        @Override
        public void postExecute(Bitmap result)
        {
            if (Debug.LOGENABLED)
                Log.i("Debug", "LEImage Image Loaded!!!!!!");
            getImageView().setImageBitmap(result);
            setLoadContentState(LoadState.Loaded);
            _bitmapRemoved = false;
            _bitmapLoaderAsync = null;
        }

    };

    /**
     * Runs through SafeHandler. The pan-only view is rebuilt first, which resets its state. Ken
     * Burns then takes absolute frames, else relative frames, else an amplitude (only when
     * activated), and starts the animation only if the element is started, auto-start is on, the
     * image is ready and no animation is running.
     */
    class BitmapDisplayer implements Runnable {
        Bitmap _data;

        BitmapDisplayer(Bitmap data) { _data = data; }

        public void run() {
            if (_behaviorType == LEImageType.PanCannotZoom)
            {
                removeView(_imageViewCannotZoom);
                buildImageViewCannotZoom();
            }

            internalDisplayImageBitmap(_data, false);
            if (_behaviorType == LEImageType.KenBurns) {
                LEImageDescription.KenBurnsDescription kenburnsDesc = _layoutElementDescription.getKenBurnsDescription();
                if (kenburnsDesc != null) {
                    if (kenburnsDesc.getKenBurnsStartFrame() != null && kenburnsDesc.getKenBurnsEndFrame() != null)
                    {
                        _imageViewKenBurns.initWithStartEndFrames(kenburnsDesc.getKenBurnsStartFrame(), kenburnsDesc.getKenBurnsEndFrame());
                    }
                    else if (kenburnsDesc.getKenBurnsRelStartFrame() != null && kenburnsDesc.getKenBurnsRelEndFrame() != null) {
                        _imageViewKenBurns.initWithStartEndRelativeFrames(kenburnsDesc.getKenBurnsRelStartFrame(), kenburnsDesc.getKenBurnsRelEndFrame(), true);
                    }
                    else if (kenburnsDesc.getKenBurnsAmplitude() > 0 && _isActivatedKenBurns) {
                        _imageViewKenBurns.initWithAmplitude(kenburnsDesc.getKenBurnsAmplitude());
                    }

                    if (_isStarted && _kenBurnsAutoStart && isKenBurnsReady()) {

                        if (!(_imageViewKenBurns.isAnimationRunning()))
                            _imageViewKenBurns.startDelayedAnimation();

                    }
                }
            }
            // Drops the bitmap reference once it has been handed to the view.
            _data = null;
        }
    }

    /**
     * Load started by setFactorScale on AsyncTask's default executor. A result arriving after
     * destroy reset _isLoaded is ignored, and only Background mode puts the bitmap into its view
     * here.
     */
    private class LoaderAsyncTask extends AsyncTask<Void, Void, Bitmap>
    {
        @Override
        protected Bitmap doInBackground(Void... params)
        {
            return bitmapWithPath(_imagePath);
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            super.onPostExecute(result);
            if (_isLoaded)
            {
                if (_behaviorType == LEImageType.Background)
                {
                    _imageView.setImageBitmap(result);
                }
                setLoadContentState(LoadState.Loaded);
            }
        }
    }
}
