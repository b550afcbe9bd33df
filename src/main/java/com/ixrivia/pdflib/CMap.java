package com.ixrivia.pdflib;

import com.ixrivia.fonts.CharMetrics;
import com.ixrivia.fonts.Encoding;
import com.ixrivia.fonts.FontDescriptor;
import com.ixrivia.util.Array;

import java.util.Map;
import java.util.TreeMap;

/**
 * A ToUnicode map: from the byte codes of an encoding, or (without one) from the two-byte glyph
 * codes of the glyphs used.
 */
public class CMap extends PDFObject {

    private final FontDescriptor descriptor;
    private final Encoding encoding;

    /** A subset and a whole font map the same codes: those the text used. */
    CMap(IndirectObject id, FontDescriptor descriptor, Encoding encoding, boolean subset) {
        super(id);
        this.descriptor = descriptor;
        this.encoding = encoding;
    }

    void writeBody(PDFOutputStream out) {
    }

    /** The glyph codes of the characters used, each with the first character that uses it. */
    static TreeMap<Integer, Integer> usedGlyphs(FontDescriptor fd) {
        TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();
        for (int hi = 0; hi < 256; hi++) {
            Array row = (Array)fd.record.getMetric().uniTable.ranges.get(hi);
            for (int lo = 0; row != null && lo < 256; lo++) {
                CharMetrics cm = (CharMetrics)row.get(lo);
                if (cm != null && fd.used.checkGlyph((char)(hi << 8 | lo))) map.putIfAbsent(cm.c, hi << 8 | lo);
            }
        }
        return map;
    }

    void writeTail(PDFOutputStream out) {
        TreeMap<Integer, Integer> map;
        if (encoding == null) map = usedGlyphs(descriptor);
        else {
            map = new TreeMap<Integer, Integer>();
            for (int i = 0; i < 256; i++)
                if (encoding.byte2uni[i] != 0) map.put(i, (int)encoding.byte2uni[i]);
        }
        String f = encoding != null ? "<%02X>" : "<%04X>";
        StringBuilder b = new StringBuilder("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n"
            + "/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n"
            + "/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n1 begincodespacerange\n"
            + String.format(f + " " + f, 0, encoding != null ? 0xFF : 0xFFFF) + "\nendcodespacerange\n");
        int n = 0;
        for (Map.Entry<Integer, Integer> e : map.entrySet()) {
            if (n % 100 == 0) b.append(n > 0 ? "endbfchar\n" : "").append(Math.min(100, map.size() - n)).append(" beginbfchar\n");
            b.append(String.format(f + " <%04X>\n", e.getKey(), e.getValue()));
            n++;
        }
        b.append(n > 0 ? "endbfchar\n" : "").append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
        out.printStream(PDFOutputStream.latin1(b.toString()));
    }
}
