package com.ralvavan.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.InputStream;
import java.util.Stack;

import org.apache.commons.io.IOUtils;

/**
 * Utility to load bitmap from a file.
 * This utils manager thread with a lifo queue
 * Priority is set at this value Thread.NORM_PRIORITY - 1
 *
 */
public class ImageFileManager {

    private ImageQueue _imageQueue = new ImageQueue();
    private Thread _imageLoaderThread = new Thread(new ImageQueueManager());

    /**
     * Created on the first getInstance call. All callers share this one queue and one loader
     * thread.
     */
    private static ImageFileManager _instance;

    private ImageFileManager() {
        // The loader runs one step below normal priority.
        _imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
    }


    /**
     * Get the bitmap of an image
     *
     * @param path
     * @return
     */
    private Bitmap getFileBitmap(String path) {
        // Any failure while opening or decoding yields null. The displayer then shows the default
        // drawable, if one was given.
        InputStream inputStream = null;
        try {
            inputStream = InputStreamFactory.getInstance().createInputStream(path);
            Bitmap bitmap = BitmapUtils.getOptimizedBitmap(path, inputStream, 2048);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Get the instance
     *
     * @return instance
     */
    public static ImageFileManager getInstance() {
        if (_instance == null) {
            _instance = new ImageFileManager();
        }
        return _instance;
    }

    /**
     * Reference an image into the stack
     *
     * @param url
     * @param imageView
     */
    private void queueImage(String url, ImageView imageView, int defDrawableId) {
        // Earlier pending requests for the same view are dropped first, so a reused view only
        // loads its latest url.
        _imageQueue.Clean(imageView);
        ImageRef p = new ImageRef(url, imageView, defDrawableId);

        synchronized (_imageQueue.imageRefs) {
            // The stack is LIFO, so the most recent request is decoded first. notifyAll wakes the
            // loader if it is blocked in wait.
            _imageQueue.imageRefs.push(p);
            _imageQueue.imageRefs.notifyAll();
        }

        // start thread if it's not started yet
        if (_imageLoaderThread.getState() == Thread.State.NEW) {
            _imageLoaderThread.start();
        }
    }

    public void displayImage(String url, ImageView imageView) {
        displayImage(url, imageView, -1);
    }

    /**
     * Display a file into an image view of specific file path
     *
     * @param url
     * @param imageView image view
     */
    public void displayImage(String url, ImageView imageView, int defDrawableId) {
        // The tag must be set before queueing. The loader compares it with the url and discards
        // results for views that have since been given another url.
        imageView.setTag(url);
        queueImage(url, imageView, defDrawableId);
        // -1 means no default drawable. Otherwise it is shown right away while the file loads.
        if (defDrawableId != -1) {
            imageView.setImageResource(defDrawableId);
        }
    }

    /**
     * Image reference plain class
     */
    private class ImageRef {
        public String url;
        public ImageView imageView;
        public int defDrawableId;

        public ImageRef(String url, ImageView imageView, int defDrawableId) {
            this.url = url;
            this.imageView = imageView;
            this.defDrawableId = defDrawableId;
        }
    }

    /**
     * Image queue plain class
     */
    private class ImageQueue {
        private Stack<ImageRef> imageRefs = new Stack<>();

        /**
         * Removes all instances of this image view, to prevent an old image from overwriting one that is newer
         *
         * @param imageView
         */
        public void Clean(ImageView imageView) {
            synchronized (imageRefs) {
                // The index advances only when nothing was removed, because remove shifts the
                // following elements down.
                for (int i = 0; i < imageRefs.size(); ) {
                    if (imageRefs.get(i).imageView == imageView) {
                        imageRefs.remove(i);
                    } else {
                        i++;
                    }
                }
            }
        }
    }

    /**
     * Runnable class used to
     * wait lifo for a bitmap extraction
     * The imageview referencing need to be fill
     *
     */
    private class ImageQueueManager implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    // Got nothing to queue, wait
                    synchronized (_imageQueue.imageRefs) {
                        if (_imageQueue.imageRefs.size() == 0) {
                            _imageQueue.imageRefs.wait();
                        }
                    }
                    // There is one image to display
                    if (_imageQueue.imageRefs.size() != 0) {
                        ImageRef imageToLoad;
                        synchronized (_imageQueue.imageRefs) {
                            if (_imageQueue.imageRefs.isEmpty()) {
                                continue;
                            }
                            imageToLoad = _imageQueue.imageRefs.pop();
                        }

                        // Decoding runs outside the lock, so new requests can be pushed meanwhile.
                        Bitmap bmp = getFileBitmap(imageToLoad.url);

                        Object tag = imageToLoad.imageView.getTag();

                        if (tag != null && ((String) tag).equals(imageToLoad.url)) {
                            BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, imageToLoad.imageView, imageToLoad.defDrawableId);
                            // The view is updated through post, so the bitmap is set on the view's
                            // UI thread.
                            imageToLoad.imageView.post(bmpDisplayer);
                        }
                    }
                    // Thread.interrupted also clears the flag. An interrupt during wait ends the
                    // loop through the catch instead.
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // the loader thread stops
            }
        }
    }

    /**
     * Runnable class used to display the
     * related bitmap in the related image view provide.
     */
    private class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;
        int defDrawableId;

        public BitmapDisplayer(Bitmap b, ImageView i, int defDrawableId) {
            bitmap = b;
            imageView = i;
            this.defDrawableId = defDrawableId;
        }

        @Override
        public void run() {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else if (defDrawableId != -1) {
                imageView.setImageResource(defDrawableId);
            }
        }
    }
}
