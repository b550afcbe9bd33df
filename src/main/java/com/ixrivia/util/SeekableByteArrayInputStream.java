package com.ixrivia.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A SeekableInput over a byte array. The DataInput methods are those of a
 * DataInputStream reading from this stream at its current position.
 */
public class SeekableByteArrayInputStream extends ByteArrayInputStream implements SeekableInput {

    private final DataInputStream in = new DataInputStream(this);

    public SeekableByteArrayInputStream(byte[] data) { super(data); }

    /** A position past the end is taken as the end. */
    public void seek(long p) { pos = (int) Math.min(p, count); }

    public long getFilePointer() { return pos; }

    public long length() { return count; }

    public void readFully(byte[] b) throws IOException { in.readFully(b); }

    public void readFully(byte[] b, int off, int len) throws IOException { in.readFully(b, off, len); }

    public int skipBytes(int n) throws IOException { return in.skipBytes(n); }

    public boolean readBoolean() throws IOException { return in.readBoolean(); }

    public byte readByte() throws IOException { return in.readByte(); }

    public int readUnsignedByte() throws IOException { return in.readUnsignedByte(); }

    public short readShort() throws IOException { return in.readShort(); }

    public int readUnsignedShort() throws IOException { return in.readUnsignedShort(); }

    public char readChar() throws IOException { return in.readChar(); }

    public int readInt() throws IOException { return in.readInt(); }

    public long readLong() throws IOException { return in.readLong(); }

    public float readFloat() throws IOException { return in.readFloat(); }

    public double readDouble() throws IOException { return in.readDouble(); }

    public String readUTF() throws IOException { return in.readUTF(); }

    /**
     * Reads bytes as Latin-1 characters up to CR, LF or CRLF. Written here
     * because DataInputStream.readLine keeps a byte of look-ahead that a
     * later seek would not see.
     */
    public String readLine() {
        if (pos >= count) return null;
        StringBuilder s = new StringBuilder();
        int c;
        while ((c = read()) >= 0 && c != '\n' && c != '\r') s.append((char) c);
        if (c == '\r' && pos < count && buf[pos] == '\n') pos++;
        return s.toString();
    }
}
