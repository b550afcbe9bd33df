package com.ixrivia.pdflib;

import com.ixrivia.fonts.FontDescriptor;

import java.io.IOException;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * An embedded CFF program (FontFile3), whole: the 'CFF ' table of an OpenType font as Type1C
 * (one-byte fonts) or CIDFontType0C (CID-keyed), or else the whole OpenType font (PDF 1.6).
 */
public class CFFFontFile extends PDFFontFile {

    private byte[] font = new byte[0];

    CFFFontFile(IndirectObject id, FontDescriptor descriptor, boolean enableSubset) {
        super(id, descriptor, enableSubset);
    }

    public String pdfFontType() {
        return "FontFile3";
    }

    void writeBody(PDFOutputStream out) {
        String subtype = "Type1C";
        try {
            byte[] otf = descriptor.record.readFontFile();
            font = cff(otf);
            if (descriptor.record.datatype == 4 && !(new CFFParser().parse(new RandomAccessReadBuffer(font)).get(0) instanceof CFFCIDFont)) {
                subtype = "OpenType";
                font = otf;
            } else if (descriptor.record.datatype == 4) subtype = "CIDFontType0C";
        } catch (IOException e) {
            out.exception("Cannot embed font '" + descriptor.record.fontfile + "'", e);
        }
        out.println("/Subtype /" + subtype);
        writeBaseData(out);
    }

    /** The 'CFF ' table of an OpenType font; a bare CFF program as it is. */
    private static byte[] cff(byte[] f) {
        if (f.length < 12 || f[0] != 'O' || f[1] != 'T' || f[2] != 'T' || f[3] != 'O') return f;
        for (int i = 0, n = u(f, 4, 2); i < n; i++) {
            int r = 12 + 16 * i;
            if (new String(f, r, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals("CFF "))
                return java.util.Arrays.copyOfRange(f, u(f, r + 8, 4), u(f, r + 8, 4) + u(f, r + 12, 4));
        }
        return f;
    }

    private static int u(byte[] b, int off, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) v = v << 8 | b[off + i] & 0xff;
        return v;
    }

    void writeTail(PDFOutputStream out) {
        writeProgram(out, font);
    }
}
