package com.ixrivia.util;

import java.io.Closeable;
import java.io.DataInput;
import java.io.IOException;

/**
 * Random-access binary input for the image, font and PDF parsers. The
 * DataInput methods read big-endian at the current position; readFully
 * throws EOFException when the data ends first.
 */
public interface SeekableInput extends DataInput, Closeable {

    void seek(long pos) throws IOException;

    long getFilePointer() throws IOException;

    long length() throws IOException;

    /** The next byte (0-255), or -1 at the end. */
    int read() throws IOException;

    /** Up to len bytes into b at off; the count read, or -1 at the end. */
    int read(byte[] b, int off, int len) throws IOException;
}
