package com.ixrivia.pdflib;

import com.ixrivia.util.List;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.zip.DeflaterOutputStream;

/**
 * The PDF file being written. It counts the bytes that reach the file (for cross-reference
 * offsets and stream lengths), writes text as Latin-1 bytes, deflates streams when compression is
 * on, and keeps the text-object state of the content stream being written. With encryption on,
 * the strings and streams of every object written afterwards are encrypted on their way out (see
 * scan), so the objects themselves write plain PDF.
 */
public class PDFOutputStream extends OutputStream {

    /** Trace of the document structure, or null when off. */
    public static PrintStream dump;

    /** Shared, so it is never changed in place. */
    public static final double[] identity_matrix = {1, 0, 0, 1, 0, 0};

    public static void dumpprintln(String s) {
        if (dump != null) dump.println(s);
    }

    final PDFDocument doc;
    public PDFTrailer trailer;
    public int lastObjectNumber;
    boolean compression;
    /** Kept for the caller; output goes straight to the file, so nothing is spilled. */
    File tmpdir;
    boolean USE_TEMP_FILE;
    boolean unicodeAnnotations;
    float fontSize;
    /** True between BT and ET. */
    boolean printText;
    /** The transformation tracked by PDFDocument. */
    double[] matrix = identity_matrix;

    private final OutputStream sink;
    private int count;
    private OutputStream deflater;      // open while a compressed stream is written
    private IndirectObject streamId;    // the stream object opened by beginStream
    private int streamStart;
    private boolean linearize;
    private Encrypt encrypt;
    /** The security handler while strings and streams are encrypted; cleared for the trailer. */
    Encrypt crypt;
    private Encrypt.RC4 cipher;         // set inside an encrypted stream

    private final OutputStream raw = new OutputStream() {
        public void write(int b) throws IOException {
            out(new byte[] {(byte)b}, 0, 1);
        }
        public void write(byte[] b, int off, int len) throws IOException {
            out(b, off, len);
        }
    };

    /**
     * A stream over a byte array (form-field drawing) is written through unbuffered, because the
     * array is read while the stream is in use.
     */
    public PDFOutputStream(OutputStream out, PDFDocument doc) throws IOException {
        sink = out instanceof ByteArrayOutputStream ? out : new BufferedOutputStream(out, 65536);
        this.doc = doc;
        // A form field's drawing continues in the font size of the page.
        if (doc.out != null) fontSize = doc.out.fontSize;
    }

    /** Bytes that reached the file, after compression. */
    public int size() {
        return count;
    }

    public void write(int b) throws IOException {
        write(new byte[] {(byte)b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (deflater != null) deflater.write(b, off, len);
        else if (crypt != null && cipher == null) scan(b, off, len);
        else out(b, off, len);
    }

    private void out(byte[] b, int off, int len) throws IOException {
        if (cipher != null) {
            b = cipher.crypt(b, off, len);
            off = 0;
        }
        sink.write(b, off, len);
        count += len;
    }

    public void print(byte[] b, int off, int len) {
        try {
            write(b, off, len);
        } catch (IOException e) {
            throw new PDFException(e);
        }
    }

    public void print(byte[] b) {
        print(b, 0, b.length);
    }

    /** One raw byte. */
    public void print(int b) {
        print(new byte[] {(byte)b}, 0, 1);
    }

    /** Each char is one byte (chars are byte codes 0-255). */
    public void print(String s) {
        if (cipher != null) {
            int k = 0;
            while (k < s.length() && (s.charAt(k) == '\n' || s.charAt(k) == '\r')) k++;
            if (s.startsWith("endstream", k)) cipher = null;
        }
        print(latin1(s));
    }

    public void println(String s) {
        print(s + "\n");
    }

    public void println() {
        print("\n");
    }

    /** Bypasses encryption: for the strings of the encryption dictionary. */
    void printRaw(String s) {
        try {
            out(latin1(s), 0, s.length());
        } catch (IOException e) {
            throw new PDFException(e);
        }
    }

    static byte[] latin1(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte)s.charAt(i);
        return b;
    }

    // ---------------------------------------------------------------- numbers

    public static String pdf_float(float f) {
        return fmt(f, 1000);
    }

    /** At most three decimals, no trailing zeros, no exponent; -0 is "0". */
    public static String pdf_float(double d) {
        return fmt(d, 1000);
    }

    /** One decimal, for destination coordinates. */
    public static String pdf_float_coarse(float f) {
        return fmt(f, 10);
    }

    private static String fmt(double d, int scale) {
        long l = Math.round(d * scale), a = Math.abs(l);
        String s = Long.toString(a / scale);
        if (a % scale != 0) {
            String f = Long.toString(scale + a % scale).substring(1);
            int n = f.length();
            while (f.charAt(n - 1) == '0') n--;
            s += "." + f.substring(0, n);
        }
        return l < 0 ? "-" + s : s;
    }

    // ---------------------------------------------------------------- objects and streams

    /** Deflates what follows when compression is on, until finishStream. */
    public void startStream() {
        if (compression) deflater = new DeflaterOutputStream(raw);
    }

    public void finishStream() {
        if (deflater == null) return;
        try {
            deflater.close();
        } catch (IOException e) {
            throw new PDFException(e);
        }
        deflater = null;
    }

    /** Already encoded data is written as it is. */
    public void startCompressedStream() {
    }

    public void finishCompressedStream() {
    }

    /** Writes through it are counted (and deflated inside a compressed stream). */
    public OutputStream getCurrentOutputStream() {
        return this;
    }

    /**
     * Opens object id as a stream whose /Length is object id+1 (written by endStream) and
     * returns the next free number, id+2.
     */
    public IndirectObject beginStream(IndirectObject id) {
        streamId = id;
        trailer.xref.addObjectOffset(id, count);
        println(id + " obj");
        println("<< /Length " + (id.num + 1) + " 0 R" + (compression ? " /Filter /FlateDecode" : "") + " >>");
        println("stream");
        streamStart = count;
        startStream();
        return new IndirectObject(id.num + 2);
    }

    public void endStream() {
        finishStream();
        int length = count - streamStart;
        println("\nendstream");
        println("endobj");
        printLength(new IndirectObject(streamId.num + 1), length);
    }

    public void printLength(IndirectObject id, int length) {
        printObject(id, "" + length);
    }

    /** A whole object with the given body. */
    void printObject(IndirectObject id, String body) {
        trailer.xref.addObjectOffset(id, count);
        println(id + " obj");
        println(body);
        println("endobj");
    }

    /** The data deflated when compression is on. */
    byte[] flate(byte[] data) {
        if (!compression) return data;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(b)) {
            z.write(data);
        } catch (IOException e) {
            throw new PDFException(e);
        }
        return b.toByteArray();
    }

    /** Ends a stream object's dictionary with /Filter and a direct /Length, then writes the stream. */
    void printStream(byte[] data) {
        data = flate(data);
        if (compression) println("/Filter /FlateDecode");
        println("/Length " + data.length);
        printStreamData(data);
    }

    /** Closes the dictionary and writes the data as the object's stream. */
    void printStreamData(byte[] data) {
        println(">>");
        println("stream");
        print(data);
        println("\nendstream");
        println("endobj");
    }

    /** "/key [a 0 R b 0 R]" */
    public void printVector(String key, List ids) {
        print("/" + key + " " + refs(ids));
    }

    /** An array of references for IndirectObjects and of text strings for the other items. */
    static String refs(List ids) {
        StringBuilder b = new StringBuilder("[");
        for (Enumeration e = ids.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            b.append(o instanceof IndirectObject ? ((IndirectObject)o).toStringR() : text(o.toString(), true));
            if (e.hasMoreElements()) b.append(' ');
        }
        return b.append("]").toString();
    }

    // ---------------------------------------------------------------- strings

    /** PDFDocEncoding codes 0x80-0x9E. */
    private static final String DOC = "\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203a\u2212"
        + "\u2030\u201e\u201c\u201d\u2018\u2019\u201a\u2122\ufb01\ufb02\u0141\u0152\u0160\u0178\u017d"
        + "\u0131\u0142\u0153\u0161\u017e";

    /** A literal string of byte codes, with its parentheses. */
    public static String literal(String s) {
        StringBuilder b = new StringBuilder(s.length() + 2).append('(');
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') b.append('\\');
            b.append(c == '\r' ? "\\r" : String.valueOf(c));
        }
        return b.append(')').toString();
    }

    /**
     * A text string: PDFDocEncoding when every character has a code there, else UTF-16BE with its
     * byte-order mark if unicode is allowed, else PDFDocEncoding with '?' for the others.
     */
    static String text(String s, boolean unicode) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            int k = DOC.indexOf(c);
            if (k >= 0) b.append((char)(0x80 + k));
            else if (c == '\u20ac') b.append('\u00a0');
            else if (c < 0x80 || c > 0xa0 && c < 0x100) b.append(c);
            else if (unicode) {
                b.setLength(0);
                b.append("\u00fe\u00ff");
                for (char u : s.toCharArray()) b.append((char)(u >> 8)).append((char)(u & 0xff));
                break;
            } else b.append('?');
        }
        return literal(b.toString());
    }

    /** A Tj operand; the chars are already the font's byte codes. Opens a text object if needed. */
    public void printString(String s) {
        startText();
        print(literal(s));
    }

    /** A text string, in UTF-16 only when Unicode annotations are on. */
    public void print_annotation(String s) {
        print(text(s, unicodeAnnotations));
    }

    public void printStringPDFEncoding(String s) {
        print(text(s, true));
    }

    // ---------------------------------------------------------------- text objects

    public void startText() {
        if (printText) return;
        println("BT");
        printText = true;
    }

    public void endText() {
        if (!printText) return;
        println("ET");
        printText = false;
    }

    public void setTextMatrix(float hscale, float tanSkew, float x, float y) {
        startText();
        println(pdf_float(hscale) + " 0 " + pdf_float(tanSkew) + " 1 " + pdf_float(x) + " " + pdf_float(y) + " Tm");
    }

    public void startMarkedText() {
        println("/Tx BMC");
    }

    public void endMarkedText() {
        println("EMC");
    }

    // ---------------------------------------------------------------- messages

    public void error(String s) {
        doc.errorHandler.error(s);
    }

    public void warning(String s) {
        doc.errorHandler.warning(s);
    }

    public void exception(String s, Exception e) {
        doc.errorHandler.exception(s, e);
    }

    // ---------------------------------------------------------------- features

    public void setLinearize(boolean b) {
        linearize = b;
        if (b) warning("Linearization is not supported; the PDF is written without it.");
    }

    public boolean getLinearize() {
        return linearize;
    }

    /**
     * Encrypts everything written from now on with the standard security handler (RC4, 128 bits).
     * flags are the permission bits of /P (4 print, 8 modify, 16 copy, 32 annotate ...).
     */
    public void setUseEncryption(String user, String owner, int flags) {
        crypt = encrypt = new Encrypt(new IndirectObject(lastObjectNumber++), user, owner, flags, trailer.id);
    }

    public boolean getUseEncryption() {
        return encrypt != null;
    }

    public PDFObject getEncryptObject() {
        return encrypt;
    }

    public void finish() {
        try {
            sink.close();
        } catch (IOException e) {
            throw new PDFException(e);
        }
    }

    // ---------------------------------------------------------------- encryption

    private int st;                 // 0 text, 1 literal string, 2 hex string, 3 comment, 4 after '<'
    private int depth, half, oct, octn;
    private boolean esc;
    private final StringBuilder tok = new StringBuilder();
    private final ByteArrayOutputStream str = new ByteArrayOutputStream();

    /**
     * Object text on its way out under encryption: every string (literal or hex) becomes an
     * encrypted hex string, and after the keyword "stream" the bytes are encrypted until a print
     * of "endstream". The key is that of the object last registered in the cross-reference table.
     */
    private void scan(byte[] b, int off, int len) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream(len + 16);
        for (int i = off; i < off + len; i++) {
            int c = b[i] & 0xff;
            if (st == 4 && c == '<') {
                st = 0;
                o.write(c);
                continue;
            }
            if (st == 4) {
                st = 2;
                str.reset();
                half = -1;
            }
            if (st == 0) {
                if (c == '(') {
                    st = 1;
                    depth = 1;
                    str.reset();
                    continue;
                }
                if (c == '\n' && "stream".contentEquals(tok)) {
                    o.write(c);
                    out(o.toByteArray(), 0, o.size());
                    tok.setLength(0);
                    cipher = crypt.cipher(trailer.xref.current);
                    out(b, i + 1, off + len - i - 1);
                    return;
                }
                if (c == '%') st = 3;
                else if (c == '<') st = 4;
                if (c > ' ' && "()<>[]{}/%".indexOf(c) < 0) {
                    if (tok.length() < 8) tok.append((char)c);
                } else if (c != '\r') {
                    tok.setLength(0);
                    if (c == '/') tok.append('/');
                }
                o.write(c);
            } else if (st == 3) {
                if (c == '\n' || c == '\r') st = 0;
                o.write(c);
            } else if (st == 2) {
                int v = Character.digit(c, 16);
                if (c == '>') {
                    if (half >= 0) str.write(half << 4);
                    hex(o);
                    o.write('>');
                } else if (v >= 0 && half < 0) half = v;
                else if (v >= 0) {
                    str.write(half << 4 | v);
                    half = -1;
                }
            } else {
                if (octn > 0) {
                    if (c >= '0' && c <= '7' && octn < 3) {
                        oct = oct * 8 + c - '0';
                        octn++;
                        continue;
                    }
                    str.write(oct);
                    octn = 0;
                }
                if (esc) {
                    esc = false;
                    int k = "nrtbf".indexOf(c);
                    if (k >= 0) str.write("\n\r\t\b\f".charAt(k));
                    else if (c >= '0' && c <= '7') {
                        oct = c - '0';
                        octn = 1;
                    } else if (c != '\n' && c != '\r') str.write(c);
                } else if (c == '\\') esc = true;
                else if (c == ')' && --depth == 0) {
                    o.write('<');
                    hex(o);
                    o.write('>');
                } else {
                    if (c == '(') depth++;
                    str.write(c);
                }
            }
        }
        out(o.toByteArray(), 0, o.size());
    }

    /** The collected string, encrypted, as hex digits; back to object text. */
    private void hex(ByteArrayOutputStream o) {
        o.writeBytes(latin1(Encrypt.hex(crypt.crypt(trailer.xref.current, str.toByteArray()))));
        st = 0;
    }
}
