package com.ralvavan.utils.media;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.InputStream;

/**
 * Decodes the frames of a GIF image, with Glide's GIF decoder.
 */
public class GifDecoder {

    private final StandardGifDecoder _decoder = new StandardGifDecoder(new com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider() {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    });

    /**
     * Reads the whole GIF.
     *
     * @return the status: 0 when the GIF was read, else an error status
     */
    public int read(InputStream inputStream) {
        return _decoder.read(inputStream, 0);
    }

    public int getWidth() {
        return _decoder.getWidth();
    }

    public int getHeight() {
        return _decoder.getHeight();
    }

    public int getFrameCount() {
        return _decoder.getFrameCount();
    }

    /**
     * @return a copy of the frame at index
     */
    public synchronized Bitmap getFrame(int index) {
        _decoder.resetFrameIndex();
        for (int i = 0; i <= index; i++) {
            _decoder.advance();
        }
        Bitmap frame = _decoder.getNextFrame();
        return frame == null ? null : frame.copy(frame.getConfig(), false);
    }
}
