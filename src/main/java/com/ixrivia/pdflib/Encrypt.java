package com.ixrivia.pdflib;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The standard security handler, revision 3: RC4 with a 128-bit key. Its dictionary is the
 * /Encrypt entry of the trailer; PDFOutputStream encrypts the strings and streams of each object
 * with the key derived here for the object's number.
 */
class Encrypt extends PDFObject {

    private static final byte[] PAD = {
        (byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E, (byte)0x4E, (byte)0x75, (byte)0x8A, (byte)0x41,
        (byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, (byte)0xFF, (byte)0xFA, (byte)0x01, (byte)0x08,
        (byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80,
        (byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE, (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A};

    private final byte[] key, o, u = new byte[32];
    private final int p;

    /** Without an owner password the user password owns the document too. */
    Encrypt(IndirectObject id, String user, String owner, int flags, byte[] fileId) {
        super(id);
        // Bits 1-2 are zero and 7-8, 13-32 one in revision 3.
        p = (flags | 0xFFFFF0C0) & ~3;
        byte[] up = pad(user), k = pad(owner == null || owner.isEmpty() ? user : owner);
        for (int i = 0; i <= 50; i++) k = md5(k);
        o = rc4Rounds(k, up);
        k = md5(up, o, new byte[] {(byte)p, (byte)(p >> 8), (byte)(p >> 16), (byte)(p >>> 24)}, fileId);
        for (int i = 0; i < 50; i++) k = md5(k);
        key = k;
        System.arraycopy(rc4Rounds(key, md5(PAD, fileId)), 0, u, 0, 16);
    }

    private static byte[] pad(String pw) {
        byte[] b = new byte[32], s = PDFOutputStream.latin1(pw == null ? "" : pw);
        int n = Math.min(32, s.length);
        System.arraycopy(s, 0, b, 0, n);
        System.arraycopy(PAD, 0, b, n, 32 - n);
        return b;
    }

    static byte[] md5(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (byte[] b : parts) md.update(b);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new PDFException(e);
        }
    }

    /** RC4 with the key, then 19 times with the key's bytes XORed with 1..19. */
    private static byte[] rc4Rounds(byte[] k, byte[] data) {
        for (int i = 0; i < 20; i++) {
            byte[] ki = new byte[k.length];
            for (int j = 0; j < k.length; j++) ki[j] = (byte)(k[j] ^ i);
            data = new RC4(ki).crypt(data, 0, data.length);
        }
        return data;
    }

    RC4 cipher(int num) {
        return new RC4(md5(key, new byte[] {(byte)num, (byte)(num >> 8), (byte)(num >> 16), 0, 0}));
    }

    byte[] crypt(int num, byte[] data) {
        return cipher(num).crypt(data, 0, data.length);
    }

    void writeBody(PDFOutputStream out) {
        out.println("/Filter /Standard /V 2 /R 3 /Length 128 /P " + p);
        out.printRaw("/O <" + hex(o) + ">\n/U <" + hex(u) + ">\n");
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return s.toString();
    }

    /** The RC4 stream cipher; one instance runs through one string or stream. */
    static class RC4 {
        private final int[] s = new int[256];
        private int x, y;

        RC4(byte[] k) {
            for (int i = 0; i < 256; i++) s[i] = i;
            for (int i = 0, j = 0; i < 256; i++) {
                j = (j + s[i] + (k[i % k.length] & 0xff)) & 255;
                int t = s[i];
                s[i] = s[j];
                s[j] = t;
            }
        }

        byte[] crypt(byte[] b, int off, int len) {
            byte[] r = new byte[len];
            for (int n = 0; n < len; n++) {
                x = (x + 1) & 255;
                y = (y + s[x]) & 255;
                int t = s[x];
                s[x] = s[y];
                s[y] = t;
                r[n] = (byte)(b[off + n] ^ s[(s[x] + s[y]) & 255]);
            }
            return r;
        }
    }
}
