/*
 * Keeps one process-wide, thread-safe queue of square ARGB_8888 bitmaps that callers can take and
 * hand back. The single instance is built lazily by the holder class the first time getInstance
 * runs. init fills the queue in the background on the short-task executor. add, poll and release
 * act on that same queue from any thread.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;

import com.ralvavan.dp.reader.engine.Executors;
import com.ralvavan.utils.os.Task;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TileBitmapPool {


    //////////////////////////////////////////////////////////////////////////////
    //                                                                          //
    //                                   SINGLETON                              //
    //                                                                          //
    //////////////////////////////////////////////////////////////////////////////

    private final ConcurrentLinkedQueue<Bitmap> _bitmapPool = new ConcurrentLinkedQueue<>();

    /**
     * default ctor
     */
    private TileBitmapPool() {
        long maxMemory = Runtime.getRuntime().maxMemory();
    }

    /**
     * The JVM loads this holder only when getInstance first reads it, so the pool is created once,
     * on demand, without explicit locking.
     */
    private static class TileBitmapPoolHolder {
        private static TileBitmapPool sInstance = new TileBitmapPool();
    }

    public static TileBitmapPool getInstance() {
        return TileBitmapPoolHolder.sInstance;
    }

    public void add(Bitmap bitmap) {
        _bitmapPool.add(bitmap);
    }

    /**
     * Returns at once and fills the pool one bitmap at a time. For example, init(4, 320) queues
     * four 320×320 bitmaps about 10 ms apart, so poll can still return null shortly after this
     * call.
     */
    public void init(final int nbTiles, final int tileSize){
        new Task<Object, List<Bitmap>>(null) {
            @Override
            public List<Bitmap> doInBackground() {
                try {
                    for (int i = 0; i < nbTiles; i++) {
                        _bitmapPool.add(Bitmap.createBitmap(tileSize, tileSize,
                                Bitmap.Config.ARGB_8888));
                        Thread.sleep(10);
                    }
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void postExecute(List<Bitmap> result) {

            }

        }.executeOnExecutor(Executors.getShortTaskExecutor());
    }

    /**
     * Removes and returns the head bitmap, or null when the queue is empty.
     */
    public Bitmap poll() {
        return _bitmapPool.poll();
    }

    /**
     * Only drops the queued references; recycle is not called on any bitmap here.
     */
    public void release() {
        _bitmapPool.clear();
    }

}
