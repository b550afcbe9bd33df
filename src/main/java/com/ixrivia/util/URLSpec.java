package com.ixrivia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * A resolved resource location. The string forms accepted are:
 * <ul>
 * <li>data: URLs, with or without ;base64 (scheme 1, in-stream data; the
 * bytes are decoded at once, so bad data is a MalformedURLException);</li>
 * <li>resource:path, a resource bundled with the program, its path taken from
 * the classpath root without a leading slash, e.g.
 * resource:com/ixrivia/xep/brokenimage.png (scheme 2; the path is in
 * {@link #resource});</li>
 * <li>any URL the JDK opens, such as file: and http: (scheme 3);</li>
 * <li>a plain file name, made absolute (scheme 3, a file: URL).</li>
 * </ul>
 * toString() gives an absolute URL, usable as a SAX system id: a data: URL is
 * given back as it is, a found resource as its classpath URL. Two specs are
 * equal when their string forms are.
 */
public class URLSpec {

    /** 1 = data: URL, 2 = bundled resource, 3 = URL. */
    public int scheme;
    /** The classpath path of a bundled resource (scheme 2). */
    public String resource;

    private URLSpec base;
    private URL url;          // schemes 2 (null if the resource is missing) and 3
    private String data;      // scheme 1: the data: URL
    private byte[] bytes;     // scheme 1: its decoded content

    private static final Pattern ABSOLUTE = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]+:");

    public URLSpec(String spec) throws MalformedURLException { this(null, spec); }

    /**
     * Resolves ref against base (which may be null). Relative references in
     * data: URLs and missing resources resolve against their own base, or as
     * plain file names when there is none.
     */
    public URLSpec(URLSpec base, String ref) throws MalformedURLException {
        this.base = base;
        while (base != null && base.url == null) base = base.base;
        if (ref.regionMatches(true, 0, "data:", 0, 5)) {
            scheme = 1;
            data = ref;
            int comma = ref.indexOf(',');
            if (comma < 0) throw new MalformedURLException("No comma in data: URL");
            String body = ref.substring(comma + 1);
            try {
                bytes = ref.substring(0, comma).endsWith(";base64")
                    ? Base64.getMimeDecoder().decode(body) : unescape(body);
            } catch (IllegalArgumentException e) {
                throw new MalformedURLException("Bad data: URL content: " + e.getMessage());
            }
        } else if (ref.regionMatches(true, 0, "resource:", 0, 9)) {
            scheme = 2;
            resource = ref.substring(9);
            url = URLSpec.class.getClassLoader().getResource(resource);
        } else {
            scheme = 3;
            url = base != null || ABSOLUTE.matcher(ref).lookingAt()
                ? new URL(base == null ? null : base.url, ref)
                : new File(ref).getAbsoluteFile().toURI().toURL();
        }
    }

    /** Decodes %XX escapes into bytes; other characters give their UTF-8 bytes. */
    private static byte[] unescape(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '%' && i + 2 < b.length) {
                out.write(Integer.parseInt(new String(b, i + 1, 2, StandardCharsets.ISO_8859_1), 16));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return out.toByteArray();
    }

    /** The base this spec was resolved against, or null. */
    public URLSpec getBase() { return base; }

    public InputStream openStream() throws IOException {
        if (scheme == 1) return new ByteArrayInputStream(bytes);
        if (url == null) throw new FileNotFoundException("resource:" + resource);
        return url.openStream();
    }

    public String toString() {
        return scheme == 1 ? data : url != null ? url.toExternalForm() : "resource:" + resource;
    }

    public boolean equals(Object o) {
        return o instanceof URLSpec && toString().equals(o.toString());
    }

    public int hashCode() { return toString().hashCode(); }
}
