package com.ralvavan.utils.crypto;

import com.ralvavan.utils.cache.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.NullCipher;
import javax.crypto.ShortBufferException;

import org.apache.commons.io.input.CountingInputStream;

/**
 * Wrapper that adds a cipher to an input stream.
 */
public class InputStreamAES extends CountingInputStream {
    private final Cipher _cipher;
    private int _offsetCrypted, _cryptedLength, _endOffsetCrypted, _endOffsetDecrypted;
    private int _offsetPadding, _offsetPosition;
    private static int I_BUFFER_SIZE = 16;

    /**
     * Input stream for reading and decrypting data.
     *
     * @param inputStream {@link InputStream}
     * @param offset      offset data.
     * @param cryptedLength ciphered data length.
     * @param cipher      {@link Cipher}
     */
    public InputStreamAES(InputStream inputStream, int offset, int cryptedLength, Cipher cipher) {
        super(inputStream);

        _inputBuffer = new byte[I_BUFFER_SIZE];
        this._cipher = cipher;

        _offsetCrypted = offset;
        _cryptedLength = cryptedLength;
        _endOffsetCrypted = offset + cryptedLength;
        _inputBuffer = new byte[cryptedLength];
        _offsetPadding = 0;
    }

    /**
     * Input stream for reading and decrypting data.
     * Output length = encrypted data length crypted with NULL algorithm = File length
     *
     * @param stream {@link InputStream}
     */
    protected InputStreamAES(InputStream stream) {
        this(stream, new NullCipher());
    }

    /**
     * Constructs an InputStreamAES from an InputStream and a
     * Cipher.
     * <br>Note: if the specified input stream or cipher is
     * null, a NullPointerException may be thrown later when
     * they are used.
     *
     * @param is the to-be-processed input stream
     * @param c  an initialized Cipher object
     */
    public InputStreamAES(InputStream is, Cipher c) {
        super(is);
        _inputBuffer = new byte[I_BUFFER_SIZE];
        _cipher = c;
        _inputBuffer = new byte[I_BUFFER_SIZE];
        _cryptedLength = -1;

    }

    /**
     * the buffer holding data read from the underlying stream.
     */
    private byte[] _inputBuffer;
    /**
     * the index of the next data byte in outBuffer.
     */
    private int _outputIndex;
    private byte[] _outputBuffer;

    /**
     * the number of the data bytes in outBuffer.
     */
    private int _outputLength;

    /**
     * the flag indicating whether the cipher has been finalized.
     */
    private boolean _finished;

    @Override
    public int available() {
        return 0;
    }

    /**
     * Closes this input stream and releases any system resources
     * associated with the stream.
     * <br>The <code>close</code> method of this stream
     * calls the <code>close</code> method of its underlying input
     * stream.
     *
     */
    @Override
    public void close() throws IOException {
        in.close();
        /*
         * Disregard result from doFinal(). If the underlying stream has
         * already been closed it might return with an error message.
         */
        try {
            _cipher.doFinal();
        } catch (GeneralSecurityException ignored) {
        }

    }

    /**
     * Returns {@code false}.
     */
    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        if (_finished) {
            return (_outputIndex < _outputLength) ? _outputBuffer[_outputIndex++] & 0xff : -1;
        }

        if (_outputIndex < _outputLength) {
            return _outputBuffer[_outputIndex++] & 0xff;
        }

        if ((_cryptedLength >= 0) && ((_offsetPosition < _offsetCrypted) || (_offsetPosition >= _offsetCrypted + _cryptedLength))) {
            _offsetPosition++;
            return in.read();
        }

        _outputIndex = 0;
        _outputLength = 0;

        while (_outputLength == 0) {
            int size = _cipher.getOutputSize(_inputBuffer.length);

            if ((_outputBuffer == null) || (_outputBuffer.length < size)) {
                _outputBuffer = new byte[size];
            }

            int read;
            read = in.read(_inputBuffer);
            _offsetPosition += read;

            if (read != -1) {
                try {
                    _outputLength = _cipher.update(_inputBuffer, 0, read, _outputBuffer, 0);
                } catch (ShortBufferException e) {
                    /* Should never happen */
                    throw new AssertionError(e);
                }
            } else {
                try {
                    _outputLength = _cipher.doFinal(_outputBuffer, 0);
                } catch (Exception e) {
                    throw new IOException(e.getMessage());
                }

                _finished = true;
                break;
            }
        }

        return read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        Objects.requireNonNull(in, "in == null");

        int count = 0;

        while (count < len) {
            int ch = read();

            if (ch == -1) {
                return (count == 0) ? -1 : count;
            } else if (b != null) {
                b[off + count] = (byte) ch;
            }

            count++;
        }

        return count;
    }

    @Override
    public long skip(long toSkip) throws IOException {
        return Streams.skipByReading(this, toSkip);
    }
}
