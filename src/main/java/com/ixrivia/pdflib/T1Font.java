package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontDescriptor;

/**
 * A Type 1 font (or a one-byte CFF font) with one of its encodings.
 */
public class T1Font extends OneByteFont {

    T1Font(IndirectObject id, FontDescriptor descriptor, int encoding) {
        super(id, descriptor, encoding);
    }

    String getSubType() {
        return "Type1";
    }
}
