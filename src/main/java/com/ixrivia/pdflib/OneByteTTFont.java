package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontDescriptor;

/**
 * A TrueType font that is not embedded, written with one-byte codes.
 */
public class OneByteTTFont extends OneByteFont {

    OneByteTTFont(IndirectObject id, FontDescriptor descriptor, int encoding) {
        super(id, descriptor, encoding);
    }

    String getSubType() {
        return "TrueType";
    }
}
