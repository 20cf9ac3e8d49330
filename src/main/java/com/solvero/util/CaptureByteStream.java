package com.solvero.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * An extension of ByteArrayOutputStream that can create
 * a ByteArrayInputStream buffer that does not have to be
 * copied.
 */
public class CaptureByteStream extends ByteArrayOutputStream {

    /**
     * Construct the CBOS
     */
    public CaptureByteStream() {
        super();
    }

    /**
     * Construct this CBOS with an initial buffer size of {@code initialBufferSize}
     *
     * @param initialBufferSize the initial size of the buffer.
     */
    public CaptureByteStream(int initialBufferSize) {

        super(initialBufferSize);
    }

    /**
     * Get an input stream that is constructed over this
     * buffer.  If the buffer is updated after a call to
     * this method the values may not be stable.  If you want
     * a {@code ByteArrayInputStream} completely independent
     * from the buffer contents, then construct one from the
     * return of {@link #toByteArray() }.
     *
     * @see ByteArrayInputStream#ByteArrayInputStream(byte[], int, int) 
     *
     * @return an input stream
     */
    public ByteArrayInputStream toInputStream() {

        // Wrap the written part of the buffer without copying
        return new ByteArrayInputStream(buf, 0, count);
    }

    /**
     * Get the direct buffer and not a copy
     *
     * @see ByteArrayOutputStream#toByteArray()
     *
     * @return the buffer
     */
    public byte[] getBuffer() {
        return buf;
    }
}
