package com.ixrivia.util;

import java.io.ByteArrayOutputStream;

/**
 * Base32 encoding with the RFC 4648 alphabet (A-Z, 2-7) and no padding, so
 * the result is a safe token in XML names and PDF names.
 */
public class Base32 {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static String encode(byte[] data) {
        StringBuilder s = new StringBuilder();
        // Only the low bits of buf are ever read, so its overflow does no harm.
        int buf = 0, bits = 0;
        for (byte b : data) {
            buf = buf << 8 | b & 0xff;
            for (bits += 8; bits >= 5; ) s.append(ALPHABET.charAt(buf >> (bits -= 5) & 31));
        }
        if (bits > 0) s.append(ALPHABET.charAt(buf << 5 - bits & 31));
        return s.toString();
    }

    /** The bytes that encode gave this text as; trailing bits short of a byte are dropped. */
    public static byte[] decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            buf = buf << 5 | ALPHABET.indexOf(s.charAt(i));
            if ((bits += 5) >= 8) out.write(buf >> (bits -= 8));
        }
        return out.toByteArray();
    }
}
