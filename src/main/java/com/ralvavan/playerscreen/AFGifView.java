/*
 * Decodes a GIF from a stream and draws it on a canvas, choosing the frame from elapsed wall-clock
 * time. setGif stores the stream and runs decode at once. decode copies the bytes, reads them with
 * GifDecoder and keeps the size and the decoder; if that fails it falls back to a single still
 * Bitmap. draw then shows a loading text, the still bitmap, or the current animated frame. Status
 * codes go to the listener, which must be set before setGif to receive the decode statuses.
 */
package com.ralvavan.playerscreen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.ralvavan.utils.media.GifDecoder;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class AFGifView
{
    public interface GifListener
    {
        public static int NO_STREAM = -1;
        public static int STREAM_READY = 0;
        public static int START_DECODE = 1;
        public static int DECODE_SUCCESS = 2;
        public static int DECODE_ERROR = 3;
        public static int PLAY_END = 4;

        public void statusChanged(int statusCode);
    }

    /**
     * Default number of milliseconds each frame stays on screen.
     */
    private static final int DEFAULT_INTERVAL = 250;

    private Bitmap bitmap;
    private GifDecoder decoder;
    private boolean decoding = false;
    private InputStream _streamGif;

    private int decodeStatus;

    private int height;
    private int width;

    private int interval;
    private long startTime;

    private GifListener listener;

    public AFGifView()
    {
        init();
    }

    private void decode()
    {
        // Drops the previous GIF's decoder and bitmap before the new stream is read.
        release();
        decoding = true;

        decodeStatus = GifListener.START_DECODE;
        if (null != listener)
        {
            listener.statusChanged(decodeStatus);
        }

        try
        {
            // The decoder reads the stream to its end and closes it, so it gets a copy in memory
            // that the still-bitmap fallback below can read again.
            InputStream stream = getInputStream();
            _streamGif = new ByteArrayInputStream(IOUtils.toByteArray(stream));
            stream.close();
            GifDecoder gifDecoder = new GifDecoder();
            gifDecoder.read(getInputStream());

            width = gifDecoder.getWidth();
            height = gifDecoder.getHeight();
            // A zero width or height counts as a failed decode and goes to the catch below.
            if ((width == 0) || (height == 0))
                throw new Exception();

            decoder = gifDecoder;

            decodeStatus = GifListener.DECODE_SUCCESS;
            if (null != listener)
                listener.statusChanged(decodeStatus);
        }
        catch (Throwable e)
        {
            Log.e("GifView", e.getMessage(), e);
            // not a usable GIF: try to show the stream as a plain bitmap
            try
            {
            	// reset() rewinds the in-memory copy to its start so BitmapFactory reads all the
            	// bytes again. If decodeStream returns null, getWidth throws and bitmap stays
            	// null.
            	getInputStream().reset();
            	Bitmap fallbackBitmap = BitmapFactory.decodeStream(getInputStream());
                width = fallbackBitmap.getWidth();
                height = fallbackBitmap.getHeight();
                bitmap = fallbackBitmap;
            }
            catch (Exception ignored)
            {
            }

            // The status is DECODE_ERROR even when a still bitmap was decoded; draw will still
            // show that bitmap.
            decodeStatus = GifListener.DECODE_ERROR;
            if (null != listener){
            	listener.statusChanged(decodeStatus);
            }
        }
        finally
        {
            decoding = false;
        }
    }

    private InputStream getInputStream()
    {
        return _streamGif;
    }

    private void init()
    {
        this.interval = DEFAULT_INTERVAL;
        decodeStatus = GifListener.NO_STREAM;
    }

    public void draw(Canvas canvas, int x, int y, Paint paint)
    {
        if (decoding)
        {
            // Flag 1 is Paint.ANTI_ALIAS_FLAG.
            Paint loadingPaint = new Paint(1);
            loadingPaint.setColor(Color.rgb(180, 150, 150));
            canvas.drawText("Loading ...", 20.0F, 30.0F, loadingPaint);
            return;
        }

        if (null != bitmap)
        {
            canvas.drawBitmap(bitmap, x, y, paint);
            return;
        }

        long now = System.currentTimeMillis();
        // A startTime of 0 means no frame has been drawn yet for the current GIF, so the animation
        // clock starts at the first draw.
        if (startTime == 0L)
            startTime = now;

        int num = (int) (now - startTime);

        if (null == decoder)
            return;

        // The frame index is elapsed time divided by the interval. With the default 250 ms, 1100
        // ms after the first draw gives 1100 / 250 = 4.
        int i = num / interval;

        Bitmap frame = this.decoder.getFrame(i);
        if (null != frame){
            canvas.drawBitmap(frame, x, y, paint);
        }
        
        // PLAY_END is sent on every draw while the index equals the frame count, so a listener may
        // get it several times, or not at all if no draw falls in that window.
        if(i == this.decoder.getFrameCount()){
        	if(listener != null){
        		listener.statusChanged(GifListener.PLAY_END);
        	}
        }
    }

    public int height()
    {
        return height;
    }

    public int isDecoding()
    {
        return decodeStatus;
    }

    public void release()
    {
        decoder = null;
        if (bitmap != null)
            bitmap.recycle();
        bitmap = null;
    }

    public void setGif(InputStream stream)
    {
        _streamGif = stream;
        decodeStatus = GifListener.STREAM_READY;
        // The new GIF's clock starts again at its own first draw.
        startTime = 0L;

        decode();
    }

    public void setInterval(int interval)
    {
        // Values outside 20 to 10000 ms are ignored and the current interval stays; for example,
        // 10 leaves the default 250.
        if ((interval >= 20) && (interval <= 10000))
            this.interval = interval;
    }

    public void setListener(GifListener listener)
    {
        this.listener = listener;
    }

    public int width()
    {
        return width;
    }
}
