/*
 * Copies an input stream into a file in one of two ways: buffered streams with Commons IO, or NIO
 * channels with fastChannelCopy moving bytes through a direct buffer. Both create the output file
 * if absent and close the given stream when done.
 */
package com.ralvavan.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.apache.commons.io.IOUtils;

public class UnzipUtils {

    /**
     * Exceptions from the copy propagate, while failures on close are only printed; closing the
     * buffered wrapper also closes in.
     */
    public static void copyFileFromApacheMethod(InputStream in, File out) throws IOException {
        if (!out.exists()) {
            out.createNewFile();
        }

        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try
        {
            bufferedInputStream = new BufferedInputStream(in);
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(out));
            IOUtils.copy(bufferedInputStream, bufferedOutputStream);
            bufferedOutputStream.flush();
        }
        finally
        {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void copyFileFromNIOMethod(InputStream in, File out) throws IOException {
        if (!out.exists()) {
            out.createNewFile();
        }


        ReadableByteChannel inread = null;
        FileChannel outwrite = null;
        try
        {
            inread = Channels.newChannel(in);
            outwrite = new FileOutputStream(out).getChannel();

            // Close failures here propagate instead of being printed.
            fastChannelCopy(inread, outwrite);
        }
        finally
        {
            if (inread != null) {
                inread.close();
            }
            if (outwrite != null) {
                outwrite.close();
            }
        }
    }

    /**
     * Drains src into dest through a 4 KiB direct buffer without closing either channel. compact
     * keeps bytes a partial write left behind, e.g. if 4096 are read and only 1000 written, the
     * other 3096 move to the front and the next read fills the remaining 1000 slots. After end of
     * stream, flip exposes what is left and the last loop writes until nothing remains.
     */
    public static void fastChannelCopy(final ReadableByteChannel src, final WritableByteChannel dest) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(4 * 1024);
        while (src.read(buffer) != -1) {
            buffer.flip(); //prepare the buffer to be drained
            dest.write(buffer); //write to the channel, may block
            buffer.compact(); //If partial transfer, shift remaining elements down
        }
        buffer.flip(); //EOF will leave buffer in fill state
        while (buffer.hasRemaining()) {
            dest.write(buffer);
        }
    }
}
