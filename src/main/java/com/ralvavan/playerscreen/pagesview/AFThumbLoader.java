package com.ralvavan.playerscreen.pagesview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ralvavan.playerscreen.AFGlobalConstantsPlayer;
import com.ralvavan.playerscreen.AFImageUtilities;
import com.ralvavan.playerscreen.AFPlayerRessources;
import com.ralvavan.playerscreen.AFPlayerUtils;
import com.ralvavan.playerscreen.globalization.AFLocalizedStrings;

import java.util.Stack;

/**
 * The Class AFThumbLoader.
 */
public class AFThumbLoader {
    
    /** The _thumbs loader thread. */
    private ThumbsLoader _thumbsLoaderThread = new ThumbsLoader();
    
    /** The _thumbs queue. */
    private ThumbsQueue _thumbsQueue = new ThumbsQueue();
    
    /** The _context. */
    private volatile Context _context;
    
    /** The bitmap wait. */
    private Bitmap bitmapWait;

    /**
     * Instantiates a new aF thumb loader.
     *
     * @param context the context
     */
    private AFThumbLoader(Context context) {
        // The loader keeps the most recent context passed to getInstance. It must be an Activity,
        // because results are posted with runOnUiThread.
        _context = context;
        bitmapWait = AFPlayerRessources.getInstance(context).no_thumb;
        // Priority 3 is below Thread.NORM_PRIORITY (5), so decoding thumbnails yields to the UI
        // thread.
        _thumbsLoaderThread.setPriority(3);
    }

    /**
     * Gets the bitmap.
     *
     * @param url the url
     * @return the bitmap
     */
    private Bitmap getBitmap(String url) {
        Bitmap bitmap;
        try {
            byte[] array = AFPlayerUtils.loadImage(url, AFGlobalConstantsPlayer.userID, AFGlobalConstantsPlayer.isDRMActivated);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A 16 KiB scratch buffer reused by the decoder while it reads the byte array.
            options.inTempStorage = new byte[16 * 1024];
            bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, options);
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the method returns null, and the displayer shows the placeholder
            // instead. The dialog cannot be cancelled, and its OK button finishes the activity.
            final Activity activity = (Activity) _context;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(AFLocalizedStrings.getInstance().getString("dialog_error_title"));
                    builder.setMessage(AFLocalizedStrings.getInstance().getString("error_messages_outofmemory"));
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            activity.finish();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
            bitmap = null;
        }
        return bitmap;
    }

    /** The instance. */
    private static AFThumbLoader instance;

    /**
     * Gets the single instance of AFThumbLoader.
     *
     * @param context the context
     * @return single instance of AFThumbLoader
     */
    public static AFThumbLoader getInstance(Context context) {
        // Created lazily on the first call. Every later call replaces the stored context with its argument.
        if (instance == null)
            instance = new AFThumbLoader(context);
        else
            instance._context = context;
        return instance;
    }

    /**
     * Queue thumb.
     *
     * @param url the url
     * @param imageView the image view
     */
    private void queueThumb(String url, ImageView imageView) {
        ThumbToLoad thumbToLoad = new ThumbToLoad(url, imageView);
        // All access to the stack happens under its lock, which is also the monitor the loader
        // thread waits on.
        synchronized (_thumbsQueue.thumbsToLoad) {
            // Drops earlier pending requests for this view, so only the latest url per view is
            // ever decoded.
            _thumbsQueue.Clean(imageView);
            // A Stack pops the newest request first, so the most recently bound cells load before
            // older ones.
            _thumbsQueue.thumbsToLoad.push(thumbToLoad);
            _thumbsQueue.thumbsToLoad.notifyAll();
        }
        // The worker is started on the first request only, because a Thread can be started just
        // once.
        if (_thumbsLoaderThread.getState() == Thread.State.NEW)
            _thumbsLoaderThread.start();
    }

    /**
     * Display image.
     *
     * @param url the url
     * @param imageView the image view
     */
    public void DisplayImage(String url, ImageView imageView) {
        imageView.setImageBitmap(bitmapWait);
        queueThumb(url, imageView);
    }

    /**
     * Release memory image.
     *
     * @param imagerView the imager view
     */
    public void releaseMemoryImage(ImageView imagerView) {
        // Only BitmapDrawables are handled. The shared placeholder is skipped, because recycling
        // it would break every cell that still displays it.
        if (imagerView.getDrawable() != null && ((BitmapDrawable) imagerView.getDrawable()).getBitmap() != null) {
            if (!((BitmapDrawable) imagerView.getDrawable()).getBitmap().equals(bitmapWait)) {
                ((BitmapDrawable) imagerView.getDrawable()).getBitmap().recycle();
                imagerView.setImageBitmap(null);
            }
        }
    }

    /**
     * The Class ThumbsLoader.
     */
    class ThumbsLoader extends Thread {
        
        /* (non-Javadoc)
         * @see java.lang.Thread#run()
         */
        public void run() {
            try {
                while (true) {
                    synchronized (_thumbsQueue.thumbsToLoad) {
                        if (_thumbsQueue.thumbsToLoad.size() == 0)
                            // The wait ends with a notifyAll from queueThumb, or with an
                            // InterruptedException that ends the thread.
                            _thumbsQueue.thumbsToLoad.wait();
                    }
                    // Check the size again after waking, because a wakeup does not guarantee an
                    // item is there.
                    if (_thumbsQueue.thumbsToLoad.size() != 0) {
                        ThumbToLoad thumbToLoad;
                        synchronized (_thumbsQueue.thumbsToLoad) {
                            thumbToLoad = _thumbsQueue.thumbsToLoad.pop();
                        }
                        Bitmap bmp = getBitmap(thumbToLoad.url);
                        
                        // If the view has been rebound to another url since queueing, the result
                        // is discarded and its bitmap recycled.
                        if (((String) thumbToLoad.imageView.getTag()).equals(thumbToLoad.url)) {
                            Bitmap shadowBitmap = null;
                            if (bmp != null) {
                                // The shadowed copy replaces the decoded bitmap, which is recycled
                                // at once. Alpha 128 is about 50% black.
                                shadowBitmap = AFImageUtilities.addShadow(bmp, 8, Color.argb(128, 0, 0, 0));
                                bmp.recycle();
                            }
                            // Views may only be touched on the UI thread, so the result is handed
                            // over as a Runnable.
                            BitmapDisplayer bmpDisplayer = new BitmapDisplayer(shadowBitmap, thumbToLoad.imageView, thumbToLoad.url);
                            ((Activity) _context).runOnUiThread(bmpDisplayer);
                        } else if (bmp != null)
                            bmp.recycle();
                    }
                    // An interrupt flag seen between items also ends the loop.
                    if (Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The Class BitmapDisplayer.
     */
    class BitmapDisplayer implements Runnable {
        
        /** The bitmap. */
        private Bitmap bitmap;
        
        /** The image view. */
        private ImageView imageView;
        
        /** The url. */
        private String url;

        /**
         * Instantiates a new bitmap displayer.
         *
         * @param bitmap the bitmap
         * @param imageView the image view
         * @param url the url
         */
        public BitmapDisplayer(Bitmap bitmap, ImageView imageView, String url) {
            this.bitmap = bitmap;
            this.imageView = imageView;
            this.url = url;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run() {

            // Check the tag again on the UI thread, because the cell may have been rebound between
            // posting and running.
            if (((String) imageView.getTag()).equals(url)) {
                if (bitmap != null)
                    imageView.setImageBitmap(bitmap);
                else
                    imageView.setImageBitmap(AFPlayerRessources.getInstance(_context).no_thumb);
            } else if (bitmap != null)
                bitmap.recycle();

            // Clear the fields so the finished Runnable no longer holds the view or the bitmap.
            bitmap = null;
            imageView = null;
        }
    }

    /**
     * The Class ThumbsQueue.
     */
    class ThumbsQueue {
        
        /** The thumbs to load. */
        private Stack<ThumbToLoad> thumbsToLoad = new Stack<ThumbToLoad>();

        /**
         * Instantiates a new thumbs queue.
         */
        public ThumbsQueue() {
        }

        /**
         * Removes every pending thumb queued for the given image view.
         *
         * @param image the image
         */
        public void Clean(ImageView image) {
            // j advances only when nothing is removed, because remove(j) shifts later elements
            // down. Callers hold the lock on thumbsToLoad.
            for (int j = 0; j < thumbsToLoad.size();) {
                if (thumbsToLoad.get(j).imageView.equals(image))
                    thumbsToLoad.remove(j);
                else
                    ++j;
            }
        }

    }

    /**
     * The Class ThumbToLoad.
     */
    private class ThumbToLoad {
        
        /** The url. */
        public String url;
        
        /** The image view. */
        public ImageView imageView;

        /**
         * Instantiates a new thumb to load.
         *
         * @param urla the url
         * @param imageViewa the image view
         */
        public ThumbToLoad(String urla, ImageView imageViewa) {
            this.url = urla;
            this.imageView = imageViewa;
        }
    }

}
