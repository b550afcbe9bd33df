package com.ixrivia.sax;

import com.ixrivia.util.URLSpec;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input source opened from a URLSpec or read from a stream.
 */
public class InputSource extends org.xml.sax.InputSource {

    /**
     * Opens the stream at once. The system id is the URL, so relative references in the
     * document (xsl:include, xsl:import) resolve against it.
     */
    public InputSource(URLSpec url) throws IOException {
        super(url.toString());
        setByteStream(url.openStream());
    }

    public InputSource(InputStream in) {
        super(in);
    }
}
