/*
 * Shows one PDF page as a stack of three layers: a low-resolution background bitmap, a sharper
 * preview faded in above it, and a tile view drawn on top of both. The background is decoded first
 * from an image, preview or thumbnail file. Its completion posts a PDF render. When previews are
 * not skipped, a ready-made preview file is read instead of rendering the page. Both kinds of
 * decode borrow bitmaps from two static queues shared by every instance, so memory is reused
 * through BitmapFactory's inBitmap. Activity lifecycle callbacks, low-memory callbacks and a
 * preview-state listener decide when bitmaps are loaded, returned to the queues or freed.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.ZalteroUtils;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.TileView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LEBackgroundPDFStatus;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.MemoryService;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;
import com.zaltero.gsdk.pdf.PDFPage;
import com.zaltero.gsdk.pdf.Progress;
import com.zaltero.gsdk.pdf.RenderContext;
import com.zaltero.gsdk.pdf.Renderer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.IOUtils;

/**
 * Layout element that implements all three listener roles itself, so the same instance is
 * registered with the application, the memory service and the description's status, and must be
 * removed from each on teardown.
 */
@SuppressLint("NewApi")
public class LEBackgroundPDF extends AbsLEPDF<LEBackgroundPDFDescription> implements PropertyChangeListener, Application.ActivityLifecycleCallbacks, MemoryService.OnLowMemoryListener {

    /**
     * Bitmap decoded by loadBackground and shown in _previewImageView; while it is non-null
     * loadBackground does nothing, and it also supplies the aspect ratio for the PDF render.
     */
    protected Bitmap _previewBackground;

    /**
     * Shared by all instances: background bitmaps kept for reuse as decode targets, matched by
     * exact width and height; the fade-in listeners add to it only while it holds fewer than two
     * entries.
     */
    protected static ConcurrentLinkedQueue<Bitmap> _cache = new ConcurrentLinkedQueue<>();
    /**
     * Shared queue of preview-sized bitmaps; loadPreview matches them against the description's
     * preview size, and loadPDF takes the head as a render target.
     */
    protected static ConcurrentLinkedQueue<Bitmap> _cachePreview = new ConcurrentLinkedQueue<>();
    /**
     * Executor shared by all instances on which every preview-file task runs.
     */
    private static SingleThreadExecutor _previewLoader = new SingleThreadExecutor();

    /**
     * Sits above the background image view and below the tile view; it holds the sharper preview
     * while the background stays underneath.
     */
    protected ImageView _highResPreviewImageView;
    /**
     * True from the start of a fade-in until its end listener runs; enableFastRender leaves the
     * views alone while it is set.
     */
    protected boolean _isHighResPreviewAnimRunning;
    /**
     * Kept so the listeners can detach themselves and so onDestroy can cancel a running fade.
     */
    protected ViewPropertyAnimator _highResPreviewImageViewPropertyAnimator;

    private Task<LayoutElementDescription, Object> _dataSourceTask;

    /**
     * A non-null task field means that load is in flight, and the matching load method will not
     * start another until the field is cleared.
     */
    private Task<LEBackgroundPDFDescription, Bitmap> _readPreviewTask;
    private Task<LEBackgroundPDFDescription, Bitmap> _readBackgroundTask;
    private AsyncTask<LEBackgroundPDFDescription, Object, Bitmap> _readBackgroundPDFTask;

    /**
     * One options object serves every background decode of this instance: it carries the size from
     * the bounds pass into the real decode, holds the borrowed inBitmap, and is the target of
     * requestCancelDecode.
     */
    private final BitmapFactory.Options _bitmapFactoryBackgroundOptions = new BitmapFactory.Options();

    /**
     * Read once in the constructor and used only to size the rendered page.
     */
    private Point _screenSize;

    private MemoryService _memoryService;

    /**
     * Counts out-of-memory retries of loadPDF; after three, a failed allocation just returns null.
     */
    int _retry = 0;

    /**
     * Constructor
     *
     * @param context The context of the view
     */
    @SuppressLint("NewApi")
    public LEBackgroundPDF(Context context) {
        // A new TileView is handed to the superclass; it is later brought in front of both preview
        // layers.
        super(context, new TileView(context));
        // A FrameLayout skips onDraw by default, so drawing has to be switched on explicitly.
        setWillNotDraw(false);
        _useBitmapCache = false;

        // Bitmaps must be mutable to serve later as inBitmap targets; a sample size of 1 decodes
        // at full resolution.
        _bitmapFactoryBackgroundOptions.inMutable = true;
        _bitmapFactoryBackgroundOptions.inSampleSize = 1;


        _highResPreviewImageView = new ImageView(context);
        // FIT_START scales the preview proportionally and pins it to the top-left corner.
        _highResPreviewImageView.setScaleType(ImageView.ScaleType.FIT_START);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Added after the superclass's own children, so the preview draws over the background
        // view.
        addView(_highResPreviewImageView, params);

        // Restacks the page view above the preview just added, so rendered tiles always cover both
        // bitmaps.
        _pdfView.bringToFront();

        _screenSize = DeviceUtils.getDisplaySize(getContext());

        // 11 is the memory service id
        _memoryService = (MemoryService) ((AVEReaderContext) getContext()).getReaderService(11);
    }

    /**
     * Stop the background decoding
     */
    private void cancelBackground() {
        if (_readBackgroundTask != null) {
            _readBackgroundTask.cancel();
        }

        // Asks a decode already running on another thread with these options to stop early.
        _bitmapFactoryBackgroundOptions.requestCancelDecode();
    }

    /**
     * Stop the background decoding and free its memory
     */
    private void freeBackgroundMemory() {
        // Both background tasks are cancelled and their fields cleared, so loadBackground and
        // loadPDF can start fresh later.
        if (_readBackgroundTask != null) {
            _readBackgroundTask.cancel();
        }
        _readBackgroundTask = null;

        if (_readBackgroundPDFTask != null) {
            _readBackgroundPDFTask.cancel(true);
        }
        _readBackgroundPDFTask = null;

        if (_previewImageView != null) {
            _previewImageView.setImageBitmap(null);
        }

        // The background bitmap is recycled here rather than offered to _cache, and then the whole
        // queue is emptied.
        if (_previewBackground != null) {
            _previewBackground.recycle();
            _previewBackground = null;
        }

        _cache.clear();

        // Leaves the background view visible so the next decoded background shows up at once.
        _previewImageView.setVisibility(VISIBLE);
    }

    /**
     * Free memory
     *
     * @param force free even when the element is in the current page
     */
    private void freeMemory(boolean force) {
        // Pausing passes false and keeps the bitmaps of the page in view; stopping and
        // configuration changes pass true and free everything.
        if (!isInCurrentPage() || force) {
            freePreviewMemory();
            freeBackgroundMemory();
            // Also empties the static queues, which drops every pooled bitmap held for other
            // instances too.
            release();

            _pdfView.freeMemory();

            System.gc();
        }
    }

    /**
     * Free preview memory
     */
    private void freePreviewMemory() {

        // Recycles the bitmap currently on screen in the high-res view before detaching it and
        // hiding the view.
        if (_highResPreviewImageView != null) {
            BitmapDrawable d = (BitmapDrawable) _highResPreviewImageView.getDrawable();
            if (d != null && d.getBitmap() != null) {
                d.getBitmap().recycle();
            }

            _highResPreviewImageView.setImageBitmap(null);
            _highResPreviewImageView.setVisibility(GONE);
        }

        if (_highResPreviewImageViewPropertyAnimator != null) {
            // Detaches the fade listener so a pending end or cancel callback does not act on freed
            // bitmaps.
            _highResPreviewImageViewPropertyAnimator.setListener(null);
        }


        if (_preview != null) {
            _preview.recycle();
            _preview = null;
        }

        _cachePreview.clear();
    }

    /**
     * Load background
     */
    private void loadBackground() {
        // Starts only if an image or thumbnail path is set, no background task is running and no
        // background is held. The file is picked in order: image, then PDF preview, then
        // thumbnail. If the chosen file is missing, the thumbnail path is tried.
        if ((!TextUtils.isEmpty(_layoutElementDescription.getBackgroundImagePath()) ||
                !TextUtils.isEmpty(_layoutElementDescription.getBackgroundThumbPath())) &&
                _readBackgroundTask == null && _previewBackground == null) {

            _readBackgroundTask = new Task<LEBackgroundPDFDescription, Bitmap>(_layoutElementDescription) {
                @SuppressLint("NewApi")
                @Override
                public Bitmap doInBackground() {
                    Exception exception = null;
                    boolean res = false;
                    InputStream is = null;
                    InputStream is2 = null;
                    Bitmap bmp = null;
                    File p = null;
                    try {
                        if (!isCancelled()) {
                            if (!TextUtils.isEmpty(_layoutElementDescription.getBackgroundImagePath())) {
                                p = new File(_layoutElementDescription.getBackgroundImagePath());
                            } else if (!TextUtils.isEmpty(_layoutElementDescription.getPDFPreviewPath())) {
                                p = new File(_layoutElementDescription.getPDFPreviewPath());
                            } else if (!TextUtils.isEmpty(_layoutElementDescription.getBackgroundThumbPath())) {
                                p = new File(_layoutElementDescription.getBackgroundThumbPath());
                            }

                            boolean exists = p.exists();

                            if (!exists) {
                                p = new File(_layoutElementDescription.getBackgroundThumbPath());
                                exists = p.exists();
                            }

                            if (exists) {
                                // First pass reads only the image size into outWidth and
                                // outHeight; no pixels are decoded and bmp stays null.
                                _bitmapFactoryBackgroundOptions.inJustDecodeBounds = true;

                                is = InputStreamFactory.getInstance().createInputStream(p);
                                bmp = BitmapFactory.decodeStream(is, null, _bitmapFactoryBackgroundOptions);

                                // A second stream is opened because the bounds pass has already
                                // consumed the first.
                                is2 = InputStreamFactory.getInstance().createInputStream(p);

                                // Locking makes the search and removal one step with respect to
                                // other code that locks the queue, so two tasks cannot borrow the
                                // same bitmap.
                                synchronized (_cache) {
                                    if (!isCancelled()) {
                                        Iterator<Bitmap> it = _cache.iterator();
                                        while (it.hasNext()) {
                                            if (isCancelled()) {
                                                break;
                                            }

                                            Bitmap bit = it.next();
                                            // Only an exact size match is reused: a 1024x1366
                                            // image can decode into a cached 1024x1366 bitmap, but
                                            // not into a 1024x1365 one. It is removed so no other
                                            // decode writes into it.
                                            if (bit != null
                                                    && bit.getWidth() == _bitmapFactoryBackgroundOptions.outWidth
                                                    && bit.getHeight() == _bitmapFactoryBackgroundOptions.outHeight) {
                                                res = true;
                                                _bitmapFactoryBackgroundOptions.inBitmap = bit;
                                                it.remove();
                                                break;
                                            }
                                        }

                                        // With no match the oldest entry is dropped and the decode
                                        // allocates a new bitmap. For example, two cached bitmaps
                                        // and no match leave one in the queue.
                                        if (_bitmapFactoryBackgroundOptions.inBitmap == null) {
                                            _cache.poll();
                                            res = true;
                                        }
                                    }
                                }

                                // Switches from the bounds pass to a full decode, which writes
                                // into inBitmap when one was borrowed.
                                _bitmapFactoryBackgroundOptions.inJustDecodeBounds = false;

                                if (!isCancelled()) {
                                    bmp = BitmapFactory.decodeStream(is2, null, _bitmapFactoryBackgroundOptions);
                                }

                            } else if (ReaderEngineConstants.DEBUG_MODE) {
                                throw new RuntimeException("Can't load background, no thumb nor preview.");
                            }
                        }
                    } catch (Exception e) {
                        exception = e;
                    } finally {
                        IOUtils.closeQuietly(is);
                        IOUtils.closeQuietly(is2);
                    }

                    // Any failure, including the debug-mode exception for a missing file, ends
                    // with a null result.
                    if (exception != null) {
                        bmp = null;
                        exception.printStackTrace();
                    }

                    // When the queue was never searched (cancelled early or no file), one entry is
                    // still removed from the head.
                    if (!res) {
                        _cache.poll();
                    }

                    // A task cancelled after borrowing a bitmap puts it back in the queue.
                    if (isCancelled() && _bitmapFactoryBackgroundOptions.inBitmap != null) {
                        _cache.add(_bitmapFactoryBackgroundOptions.inBitmap);
                    }

                    // Clears the borrowed reference so the shared options do not reuse it on the
                    // next decode.
                    _bitmapFactoryBackgroundOptions.inBitmap = null;

                    return bmp;
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void postExecute(Bitmap preview) {
                    // Results of a cancelled task are discarded. Otherwise the background is
                    // shown, the task field is cleared to allow later loads, the element is marked
                    // loaded, and loadPDF is queued on the handler to run after this callback.
                    if (!isCancelled()) {
                        _previewBackground = preview;

                        if (preview != null) {
                            _previewImageView.setVisibility(VISIBLE);
                            _previewImageView.setImageBitmap(_previewBackground);
                        }

                        _readBackgroundTask = null;
                        setLoadContentState(com.ralvavan.dp.reader.model.Status.LoadState.Loaded);

                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadPDF();
                            }
                        });
                    }
                }
            };

            _readBackgroundTask.run();
        }
    }

    /**
     * Load the PDF
     */
    private void loadPDF() {
        // Runs only when previews are skipped, which is the opposite of loadPreview's condition,
        // so for a given setting only one of the two produces the sharper layer. It also needs no
        // running render and no preview held.
        if (_readBackgroundPDFTask == null
                && _layoutElementDescription.getReaderSettings().isSkipPreviews() && _preview == null) {

            _readBackgroundPDFTask = new AsyncTask<LEBackgroundPDFDescription, Object, Bitmap>() {
                @Override
                protected Bitmap doInBackground(LEBackgroundPDFDescription... params) {
                    Bitmap bmp = null;

                    try {
                        if (!isCancelled()) {
                            // The head of the preview queue becomes the render target if its size
                            // fits; otherwise it is recycled below.
                            bmp = _cachePreview.poll();

                            if (_previewBackground == null) {
                                // Without the background there is no aspect ratio to size the
                                // render by.
                                return null;
                            }

                            int width;
                            int height;
                            // Width is the screen width enlarged by the configured percent, halved
                            // in landscape. With a percent of 50, a 2048x1536 landscape screen
                            // gives 2048*1.5/2 = 1536; a 1536x2048 portrait screen gives 2304.
                            // Height keeps the background's aspect: a 1000x1300 background at
                            // width 1536 gives 1996.
                            if (_screenSize.x > _screenSize.y) {
                                int percent = getResources().getInteger(R.integer.afreader_upscale_preview_percent);
                                width = (int) (_screenSize.x * (percent / 100.0F + 1.0) / 2.0);
                                height = (width * _previewBackground.getHeight()) / _previewBackground.getWidth();
                            } else {
                                int percent = getResources().getInteger(R.integer.afreader_upscale_preview_percent);
                                width = (int) (_screenSize.x * (percent / 100.0F + 1.0));
                                height = (width * _previewBackground.getHeight()) / _previewBackground.getWidth();
                            }

                            try {
                                // A queued bitmap is reused only at exactly the computed size;
                                // otherwise it is recycled and a new ARGB_8888 bitmap is
                                // allocated.
                                if (bmp == null || bmp.getWidth() != width || bmp.getHeight() != height) {
                                    if (bmp != null) {
                                        bmp.recycle();
                                    }

                                    bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                }
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();

                                System.gc();
                                // Retries through loadPDF after 500 ms. The retry passes its
                                // guards only if the task field has been cleared by then, which
                                // onPostExecute does for this null result.
                                if (_retry < 3) {
                                    _retry++;
                                    _handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadPDF();
                                        }
                                    }, 500);
                                }

                                return null;
                            }

                            ZalteroUtils.DocumentHolder dh = null;
                            Progress progress = null;
                            Progress renderProgress = null;
                            Renderer renderer = null;
                            PDFPage page = null;
                            RenderContext context = null;
                            try {
                                // Opens the document from the description's file and takes the
                                // page at its page index.
                                dh = ZalteroUtils.createDocumentFromPath(_layoutElementDescription.getFileSource().getAbsoluteFilePath());
                                page = dh._document.getPage(_layoutElementDescription.getPageIndex());
                                progress = page.startParse(0);
                                if (progress != null) {
                                    // continueProgress returns 2 once the work is finished
                                    int gs = 1;
                                    while (gs != 2) {
                                        // Work is done in small steps so that cancel(true) can end
                                        // the render between steps. The finally block still
                                        // releases the Zaltero objects on those early returns.
                                        gs = progress.continueProgress(10);
                                        if (isCancelled()) {
                                            return null;
                                        }
                                    }

                                    // Painted white first, so a reused bitmap shows no trace of
                                    // its previous page.
                                    bmp.eraseColor(Color.WHITE);
                                    // Display matrix sized to the target bitmap's width and
                                    // height, so the page fills the bitmap.
                                    Matrix m = page.getDisplayMatrix(0, 0, width, height, 0);
                                    renderer = Renderer.create(bmp);
                                    context = RenderContext.create();
                                    context.setMatrix(m);
                                    context.setHalftoneLimit(Integer.MAX_VALUE);
                                    renderProgress = page.startRender(context, renderer, 0);
                                } else {
                                    throw new RuntimeException("Couldn't parse page");
                                }
                                // Rendering is stepped and checked for cancellation the same way
                                // as parsing.
                                if (renderProgress != null) {
                                    int gs = 1;
                                    while (gs != 2) {
                                        gs = renderProgress.continueProgress(10);
                                        if (isCancelled()) {
                                            return null;
                                        }
                                    }
                                } else {
                                    throw new RuntimeException("Couldn't start rendering");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                bmp = null;
                            } finally {
                                if (progress != null) progress.release();
                                if (renderProgress != null) renderProgress.release();
                                if (context != null) context.release();
                                if (renderer != null) renderer.release();
                                if (dh != null && dh._document != null) {
                                    if (page != null)
                                        dh.closePage(page);
                                    dh.close();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return bmp;
                }

                // Clearing the field on cancellation lets a later loadPDF start a new render.
                @Override
                protected void onCancelled() {
                    super.onCancelled();

                    _readBackgroundPDFTask = null;
                }

                @Override
                protected void onPostExecute(final Bitmap preview) {
                    // On success the rendered page fades in over one second. When the fade
                    // finishes, the background view is hidden and its bitmap is offered to _cache
                    // rather than recycled.
                    if (!isCancelled()) {
                        _preview = preview;

                        if (preview != null) {
                            _highResPreviewImageView.setAlpha(0f);
                            _highResPreviewImageView.setVisibility(VISIBLE);
                            _highResPreviewImageView.setImageBitmap(_preview);

                            _isHighResPreviewAnimRunning = true;

                            _highResPreviewImageViewPropertyAnimator = _highResPreviewImageView.animate()
                                    .alpha(1f).setDuration(1000).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // Does nothing if the task field was cleared
                                            // meanwhile, for example by onUnload or
                                            // freeBackgroundMemory.
                                            if (_readBackgroundPDFTask != null) {
                                                _previewImageView.setImageBitmap(null);
                                                _previewImageView.setVisibility(GONE);

                                                if (_cache.size() < 2 && _previewBackground != null) {
                                                    _cache.add(_previewBackground);
                                                }

                                                // Ownership of the background bitmap has moved to
                                                // the queue (or been dropped), so the field is
                                                // cleared; this also lets loadBackground run again.
                                                _previewBackground = null;
                                                _isHighResPreviewAnimRunning = false;
                                                _highResPreviewImageViewPropertyAnimator.setListener(null);
                                                // Clearing the field last allows a later loadPDF to
                                                // start another render.
                                                _readBackgroundPDFTask = null;
                                            }
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            // Same hand-over as on a normal end, but the task
                                            // field stays set, so loadPDF will not start another
                                            // render.
                                            if (_readBackgroundPDFTask != null) {
                                                _previewImageView.setImageBitmap(null);
                                                _previewImageView.setVisibility(GONE);

                                                if (_cache.size() < 2 && _previewBackground != null) {
                                                    _cache.add(_previewBackground);
                                                }

                                                _previewBackground = null;
                                                _isHighResPreviewAnimRunning = false;
                                                _highResPreviewImageViewPropertyAnimator.setListener(null);
                                            }
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                        } else {
                            // A null result clears the field at once, so a retry or later call can
                            // render again.
                            _readBackgroundPDFTask = null;
                        }

                        setLoadContentState(com.ralvavan.dp.reader.model.Status.LoadState.Loaded);
                    }

                }
            };

            // Runs on the thread pool instead of AsyncTask's default serial executor; an empty
            // parameter array is passed because the task reads fields directly.
            _readBackgroundPDFTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LEBackgroundPDFDescription[0]);

        }
    }

    /**
     * Load the preview
     */
    private void loadPreview() {
        // Runs only when a preview path is set, previews are not skipped, and no preview task is
        // running.
        if ((!TextUtils.isEmpty(_layoutElementDescription.getPDFPreviewPath()))
                && !_layoutElementDescription.getReaderSettings().isSkipPreviews()
                && _readPreviewTask == null) {
            _readPreviewTask = new Task<LEBackgroundPDFDescription, Bitmap>(_layoutElementDescription) {

                // Filled only in low-performance mode; shown in the background view after the fade
                // so fast rendering can switch to it.
                Bitmap lowResBmp;

                BitmapFactory.Options bitmapFactoryOptions;

                @Override
                public synchronized void cancel() {
                    if (bitmapFactoryOptions != null) {
                        bitmapFactoryOptions.requestCancelDecode();
                    }

                    super.cancel();
                }

                @SuppressLint("NewApi")
                @Override
                public Bitmap doInBackground() {
                    Bitmap bmp = null;
                    boolean noBitmap = true;

                    ConcurrentLinkedQueue<Bitmap> cache = _cachePreview;

                    if (FileUtils.exists(_layoutElementDescription.getPDFPreviewPath())) {
                        Exception e = null;
                        FileInputStream is = null;
                        Bitmap bit = null;
                        try {
                            if (!isCancelled()) {
                                noBitmap = true;

                                bitmapFactoryOptions = new BitmapFactory.Options();
                                bitmapFactoryOptions.inSampleSize = 1;

                                bitmapFactoryOptions.inMutable = true;
                                if (!TextUtils.isEmpty(_layoutElementDescription.getPDFPreviewPath())) {

                                    float scaledRatio = (float) (getWidth() * _parentScale) / (float) (getHeight() * _parentScale);

                                    // reuse a cached bitmap that has the preview size
                                    synchronized (cache) {
                                        Iterator<Bitmap> it = cache.iterator();
                                        while (it.hasNext() && !isCancelled()) {
                                            bit = it.next();

                                            // Candidates must match the preview size recorded in
                                            // the description, not the size of the file itself; a
                                            // match is painted white and taken out of the queue.
                                            if (bit == null
                                                    || bit.getWidth() != _layoutElementDescription.getPreviewWidth()
                                                    || bit.getHeight() != _layoutElementDescription.getPreviewHeight()) {
                                                continue;
                                            }

                                            bitmapFactoryOptions.inBitmap = bit;
                                            noBitmap = false;
                                            bit.eraseColor(Color.WHITE);

                                            it.remove();
                                            break;
                                        }

                                        // With no match the oldest entry is dropped and the decode
                                        // allocates its own bitmap.
                                        if (bitmapFactoryOptions.inBitmap == null) {
                                            cache.poll();
                                            noBitmap = false;
                                        }
                                    }

                                    if (!isCancelled()) {
                                        is = new FileInputStream(_layoutElementDescription.getPDFPreviewPath());
                                        bmp = BitmapFactory.decodeStream(is, null, bitmapFactoryOptions);
                                    }
                                }
                            }
                        } catch (FileNotFoundException fe) {
                            fe.printStackTrace();
                        } catch (Exception ee) {
                            e = ee;
                        } finally {
                            IOUtils.closeQuietly(is);
                        }

                        // For other failures the result is discarded and the sizes of the last
                        // candidate and the expected preview are logged.
                        if (e != null) {
                            bmp = null;

                            if (bit != null) {
                                Log.e("Debug", bit.getWidth() + " " + bit.getHeight() + " " + _layoutElementDescription.getPreviewWidth() + " " + _layoutElementDescription.getPreviewHeight());
                            }

                            e.printStackTrace();
                        }

                        // Still true only if cancellation came before the queue was searched; one
                        // entry is then dropped from the head.
                        if (noBitmap) {
                            cache.poll();
                        }

                        // A cancelled task returns any bitmap it borrowed to the queue.
                        if (isCancelled()) {
                            if (bitmapFactoryOptions != null && bitmapFactoryOptions.inBitmap != null) {
                                cache.add(bitmapFactoryOptions.inBitmap);
                            }
                        }

                        if (ReaderEngineConstants.LOW_PERF && bmp != null) {
                            // A copy 780 pixels wide with the same aspect ratio; for example, a
                            // 1560x2080 preview gives 780x1040.
                            int scaledWidth = 780;
                            int scaledHeight = (int) (((double) bmp.getHeight() / (double) bmp.getWidth()) * scaledWidth);

                            lowResBmp = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, true);
                        }
                    }

                    return bmp;
                }

                @Override
                public void onCancelled() {
                    // Drops the reference to _preview without recycling it.
                    _readPreviewTask = null;
                    _preview = null;
                }

                @Override
                public void postExecute(Bitmap preview) {
                    // Shows the background view and fades the preview in above it over one second.
                    if (!isCancelled()) {
                        _preview = preview;
                        if (_preview != null) {
                            _previewImageView.setVisibility(VISIBLE);
                            _highResPreviewImageView.setAlpha(0.0f);
                            _highResPreviewImageView.setVisibility(VISIBLE);
                            _highResPreviewImageView.setImageBitmap(_preview);

                            _isHighResPreviewAnimRunning = true;

                            _highResPreviewImageViewPropertyAnimator = _highResPreviewImageView.animate()
                                    .alpha(1f).setDuration(1000).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // After the fade the background view is hidden and
                                            // receives the low-resolution copy, if any, ready for
                                            // fast rendering; clearing the task field allows a
                                            // later load.
                                            if (_readPreviewTask != null) {
                                                _previewImageView.setVisibility(GONE);

                                                if (lowResBmp != null) {
                                                    _previewImageView.setImageBitmap(lowResBmp);
                                                }

                                                _isHighResPreviewAnimRunning = false;
                                                _highResPreviewImageViewPropertyAnimator.setListener(null);
                                                _readPreviewTask = null;
                                            }
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            // A cancelled fade only detaches the listener; the
                                            // task field stays set, so loadPreview will not start
                                            // again until onPause clears it.
                                            _highResPreviewImageViewPropertyAnimator.setListener(null);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                        } else {
                            // With no preview, the background view is made visible so the page is
                            // not blank.
                            if (_previewImageView.getVisibility() != VISIBLE) {
                                _previewImageView.setVisibility(VISIBLE);
                            }

                            _readPreviewTask = null;
                        }
                    }
                }
            };

            _readPreviewTask.executeOnExecutor(_previewLoader);
        }
    }

    /**
     * Clear the shared bitmap caches
     */
    public static void release() {
        // Empties both queues for every instance; the bitmaps themselves are not recycled here.
        _cache.clear();
        _cachePreview.clear();
    }

    @Override
    public void enableFastRender(boolean isFast) {
        super.enableFastRender(isFast);

        // Applies only in low-performance mode, with a preview loaded and shown and no fade
        // running. Fast mode shows the background view (holding the low-resolution copy) and hides
        // the full preview; normal mode does the reverse.
        if (_preview != null
                && !_isHighResPreviewAnimRunning
                && _highResPreviewImageView.getDrawable() != null
                && ReaderEngineConstants.LOW_PERF) {
            if (isFast) {
                _highResPreviewImageView.setVisibility(GONE);
                _previewImageView.setVisibility(VISIBLE);
            } else {
                _highResPreviewImageView.setVisibility(VISIBLE);
                _previewImageView.setVisibility(GONE);
            }
        }
    }

    public void highlightText(String search) {
        _pdfView.highlightText(search);
    }

    @Override
    public void initWithoutDescription(Constants.Rect rect, Constants.Size imageNaturalSize) {
        // Builds a fresh description from the given frame and natural image size and binds the
        // tile view to it; the layout params start with zero width, height and gravity.
        _layoutElementDescription = new LEBackgroundPDFDescription();
        LEBackgroundPDFDescription layoutElementDescription = _layoutElementDescription;
        layoutElementDescription.setRelativeFrame(rect, imageNaturalSize);
        _pdfView.setDataSource(_layoutElementDescription);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0, 0);
        params.setMargins(0, 0, 0, 0);
        this.setLayoutParams(params);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Reacts only to this view's own activity; it unregisters and drops the memory service.
        if (activity == getContext()) {
            ((Activity) getContext()).getApplication().unregisterActivityLifecycleCallbacks(this);

            _memoryService.removeLowMemoryListener(this);
            _memoryService = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == getContext()) {
            // Frees memory only when the element is not on the current page.
            freeMemory(false);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Both loaders check their own guards, so calling them while content is loaded or loading
        // does nothing.
        if (activity == getContext()) {
            loadBackground();
            loadPreview();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stopping frees everything, even on the current page.
        if (activity == getContext()) {
            freeMemory(true);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Frees every bitmap and unregisters both callbacks; onPreload registers them again. The
        // memory service reference is kept.
        freeMemory(true);

        _cache.clear();
        _cachePreview.clear();

        ((Activity) getContext()).getApplication().unregisterActivityLifecycleCallbacks(this);

        _memoryService.removeLowMemoryListener(this);
    }

    @Override
    public void onDestroy() {
        if (_layoutElementDescription != null) {
            // Stops preview-state events from starting loads on a destroyed element.
            _layoutElementDescription.getStatus().removePropertyChangeListener(LEBackgroundPDFStatus.Properties.PREVIEW_STATE.toString(), this);
        }

        if (_readBackgroundTask != null) {
            _readBackgroundTask.cancel();
        }

        if (_readBackgroundPDFTask != null) {
            _readBackgroundPDFTask.cancel(true);
        }

        if (_previewImageView != null) {
            _previewImageView.setImageBitmap(null);
        }

        // Bitmaps are handed to the shared queues instead of being recycled: the background when
        // previews are used, the preview when it came from a PDF render.
        if (_previewBackground != null
                && !_layoutElementDescription.getReaderSettings().isSkipPreviews()) {
            _cache.add(_previewBackground);
            _previewBackground = null;
        }

        _highResPreviewImageView.setImageBitmap(null);
        _highResPreviewImageView.setImageDrawable(null);

        if (_preview != null
                && _layoutElementDescription.getReaderSettings().isSkipPreviews()) {
            // Cancelling the fade runs its cancel listener while the bitmaps are still set, before
            // the preview is queued.
            if (_highResPreviewImageViewPropertyAnimator != null) {
                _highResPreviewImageViewPropertyAnimator.cancel();
            }

            _previewImageView.setVisibility(VISIBLE);

            _cachePreview.add(_preview);
            _preview = null;
        }

        // Stops any background decode still using the shared options and drops the borrowed
        // bitmap.
        _bitmapFactoryBackgroundOptions.requestCancelDecode();
        _bitmapFactoryBackgroundOptions.inBitmap = null;

        ((Activity) getContext()).getApplication().unregisterActivityLifecycleCallbacks(this);

        _memoryService.removeLowMemoryListener(this);
        // Nulled here, which is why onDetachedFromWindow checks for null before removing the
        // listener.
        _memoryService = null;

        super.onDestroy();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        ((Activity) getContext()).getApplication().unregisterActivityLifecycleCallbacks(this);

        // onDestroy may already have nulled the service.
        if (_memoryService != null) {
            _memoryService.removeLowMemoryListener(this);
        }
    }

    @Override
    public void onLowMemory(float availableRatio, long allocatedMemory, long maxMemory) {
        // Frees tile memory and empties both shared queues for all instances.
        if (_pdfView != null) {
            _pdfView.freeMemory();
            release();
        }
    }

    @Override
    public void onParentVisibleRectChange(Constants.Rect oldVisibleRect, Constants.Rect newVisibleRect) {
        super.onParentVisibleRectChange(oldVisibleRect, newVisibleRect);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The preview task field is cleared so that the next loadPreview can start a new task.
        if (_dataSourceTask != null) {
            _dataSourceTask.cancel();
        }

        if (_readPreviewTask != null) {
            _readPreviewTask.cancel();
            _readPreviewTask = null;
        }
    }

    @Override
    public synchronized void onPreload() {
        // Loads the background and registers the callbacks. Unregistering first keeps the
        // registration single when onPreload runs again.
        super.onPreload();

        ((LEBackgroundPDFStatus) _layoutElementDescription.getStatus()).getPreviewState();
        _layoutElementDescription.getPdfPageSize();

        loadBackground();

        ((Activity) getContext()).getApplication().unregisterActivityLifecycleCallbacks(this);
        ((Activity) getContext()).getApplication().registerActivityLifecycleCallbacks(this);

        // Pairs with the removals in onDestroy, onDetachedFromWindow and onConfigurationChanged.
        _memoryService.addLowMemoryListener(this);
    }

    @Override
    public void onRestoreLEState() {

    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds the tiles to the description, then starts whichever sharper layer the
        // skip-previews setting allows. If the background is not ready yet, the render yields null
        // and is posted again once the background loads.
        _pdfView.setDataSource(_layoutElementDescription);

        loadPreview();

        loadPDF();
    }

    @Override
    public void onUnload() {
        super.onUnload();

        // Acts only when no preview task is running. With previews enabled, the preview goes back
        // to its queue and the background view is shown; any PDF render is cancelled.
        if (_readPreviewTask == null) {
            if (!_layoutElementDescription.getReaderSettings().isSkipPreviews()) {
                _highResPreviewImageView.setImageBitmap(null);
                _previewImageView.setVisibility(VISIBLE);

                if (_preview != null) {
                    _cachePreview.add(_preview);
                    _preview = null;
                }
            }

            if (_readBackgroundPDFTask != null) {
                _readBackgroundPDFTask.cancel(true);
                _readBackgroundPDFTask = null;
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // A preview state that reaches Loaded starts the preview-file load; the value is compared
        // by reference against the enum constant.
        if (propertyChangeEvent.getPropertyName().equals(LEBackgroundPDFStatus.Properties.PREVIEW_STATE.toString())
                && propertyChangeEvent.getNewValue() == com.ralvavan.dp.reader.model.Status.LoadState.Loaded) {

            loadPreview();
        }
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
        super.setLayoutElementDescription(layoutElementDescription);

        ((Activity) getContext()).getApplication().unregisterActivityLifecycleCallbacks(this);

        defaultVisibleRect();
        _layoutElementDescription.getStatus().addPropertyChangeListener(LEBackgroundPDFStatus.Properties.PREVIEW_STATE.toString(), this);
    }
}
