package com.ixrivia.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads each source once and keeps its bytes; later requests for an equal
 * URLSpec are served from memory. The cache belongs to its instance, so a
 * new one sees files changed since. A source that cannot be read is not
 * kept, and the failure reaches the caller as an IOException; the error
 * handlers therefore receive nothing from here and are not kept.
 */
public class URLCache {

    private final Hashtable cache = new Hashtable();

    public URLCache() {}

    public URLCache(ErrorHandler errorHandler) {}

    public InputStream openStream(URLSpec url, ErrorHandler errorHandler) throws IOException {
        byte[] b = (byte[]) cache.get(url);
        if (b == null) {
            try (InputStream in = url.openStream()) { b = in.readAllBytes(); }
            cache.put(url, b);
        }
        return new ByteArrayInputStream(b);
    }
}
