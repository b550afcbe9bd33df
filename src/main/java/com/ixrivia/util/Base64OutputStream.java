package com.ixrivia.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Base64;

/**
 * An output stream that writes the base64 encoding of its bytes, in one line,
 * as characters to a Writer. Nothing is written before the first byte
 * arrives, so a caller may put a prefix into the Writer first. close() writes
 * the last group with its padding and closes the Writer.
 */
public class Base64OutputStream extends FilterOutputStream {

    public Base64OutputStream(Writer w) {
        super(Base64.getEncoder().wrap(new OutputStream() {
            public void write(int b) throws IOException { w.write(b); }
            public void close() throws IOException { w.close(); }
        }));
    }

    public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
}
