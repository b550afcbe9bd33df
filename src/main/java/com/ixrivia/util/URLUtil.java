package com.ixrivia.util;

import java.nio.charset.StandardCharsets;

/**
 * String escapes for references written into PDF.
 */
public class URLUtil {

    /**
     * Escapes a string for use as a PDF name (without the leading slash): each
     * UTF-8 byte outside the printable ASCII range, and each delimiter or '#',
     * becomes #XX. "image/png" gives "image#2Fpng". A %XX escape would start a
     * PDF comment, so it is not used.
     */
    public static String urlEncode(String s) {
        StringBuilder r = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c > ' ' && c < 0x7f && "#%/()<>[]{}".indexOf(c) < 0) r.append((char) c);
            else r.append(String.format("#%02X", c));
        }
        return r.toString();
    }
}
